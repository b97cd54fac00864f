/*
 * Software-renders textured triangle meshes into a frame buffer 128 pixels wide that covers screen
 * rows 60 to 159, then draws it with drawRGB. render transforms a model's vertices and orders each
 * triangle's vertices by z. It clips each triangle against z = 1, projects it around screen point
 * (64.5, 80.5) and passes the screen-space vertices to rasterize. rasterize fills horizontal spans
 * with perspective-corrected texels from a 128 by 128 texture. minRow records the topmost row
 * written since the last clear, so clear and paint touch only rows from there down. A frame is one
 * clear, any number of render calls, then paint; clear relies on rows above minRow already being
 * zero.
 */
import javax.microedition.lcdui.Graphics;

public final class g {
    /**
     * Supplies the x and y projection scales read by render and is passed to proj.Code; render
     * dereferences it, so it must be set first.
     */
    public f viewport = null;
    /**
     * 100 rows of 128 pixels; buffer row r is screen row r + 60.
     */
    private int[] frameBuffer = null;
    /**
     * Four vertex records of x, y, z, u, v reused for every triangle; being static, they are
     * shared by all instances. Projection overwrites z with 1/z in place.
     */
    private static float[][] scratch = new float[4][5];
    /**
     * Topmost screen row written since the last clear, from 60 to 160, where 160 means nothing
     * drawn; buffer rows above it are zero.
     */
    private int minRow = 0;

    public g() {
        this.frameBuffer = new int[12800];
        // Starting at 60 makes the first clear wipe the whole buffer.
        this.minRow = 60;
    }

    /**
     * Draws every triangle of model, three index entries per triangle, read from the end of
     * model.Code_2 backward. z = 1 acts as the near plane: a triangle wholly below it is skipped,
     * and vertices below it are moved along their edges onto it.
     */
    public final void render(o model, af matrix) {
        float sx = this.viewport.Code;
        float sy = this.viewport.Exceptions;
        af proj = new af();
        proj.Code(this.viewport);
        matrix.V(proj);

        // Vertex data is copied to floats for proj.Code_2, whose result xf is read as x, y, z
        // triples.
        float[] src = new float[model.Code.length];
        int n = model.Code.length;
        while (n-- > 0) {
            src[n] = model.Code[n];
        }
        float[] xf = proj.Code_2(src);

        int triIdx = model.Code_2.length - 1;
        byte[] xyzIdx = model.Code_2;
        byte[] uvIdx = model.Exceptions;
        short[] uvs = model.Exceptions_2;

        int remaining = model.Code_2.length / 3;
        while (remaining-- > 0) {
            float[] a = scratch[0];
            // xyzIdx entries are offsets of x into xf, with y and z at the next two slots. Masking
            // with 0xFF gives 0..255.
            int p0 = xyzIdx[triIdx] & 0xFF;
            a[0] = xf[p0++];
            a[1] = xf[p0++];
            a[2] = xf[p0];
            // uvIdx entries are offsets of u into uvs, with v right after.
            int s0 = uvIdx[triIdx] & 0xFF;
            a[3] = uvs[s0++];
            a[4] = uvs[s0];
            triIdx--;

            float[] b = scratch[1];
            int p1 = xyzIdx[triIdx] & 0xFF;
            b[0] = xf[p1++];
            b[1] = xf[p1++];
            b[2] = xf[p1];
            int s1 = uvIdx[triIdx] & 0xFF;
            b[3] = uvs[s1++];
            b[4] = uvs[s1];
            triIdx--;

            float[] c = scratch[2];
            int p2 = xyzIdx[triIdx] & 0xFF;
            c[0] = xf[p2++];
            c[1] = xf[p2++];
            c[2] = xf[p2];
            int s2 = uvIdx[triIdx] & 0xFF;
            c[3] = uvs[s2++];
            c[4] = uvs[s2];
            triIdx--;

            float[] tmpT; // temp for swaps

            // Three compare-swaps leave a with the smallest z and c with the largest, so the clip
            // cases below need only test a, then b.
            if (a[2] > b[2]) { tmpT = a; a = b; b = tmpT; }
            if (a[2] > c[2]) { tmpT = a; a = c; c = tmpT; }
            if (b[2] > c[2]) { tmpT = b; b = c; c = tmpT; }

            // entirely behind the near plane (depth 1)
            if (c[2] < 1.0F) continue;

            if (a[2] > 1.0F) {
                // entirely in front: project and draw
                a[2] = 1.0F / a[2];
                a[1] = 80.5F + a[1] * sy * a[2];
                a[0] = 64.5F + a[0] * sx * a[2];
                b[2] = 1.0F / b[2];
                b[1] = 80.5F + b[1] * sy * b[2];
                b[0] = 64.5F + b[0] * sx * b[2];
                c[2] = 1.0F / c[2];
                c[1] = 80.5F + c[1] * sy * c[2];
                c[0] = 64.5F + c[0] * sx * c[2];
                // rasterize sorts its vertices by y itself, so the argument order does not matter.
                rasterize(c, b, a, model);
            } else if (b[2] < 1.0F) {
                // two vertices behind: pull both onto the near plane
                float t = (c[2] - 1.0F) / (c[2] - b[2]);
                // t is the fraction of the way from c toward b where z reaches 1: with c.z = 3 and
                // b.z = 0, t = 2/3 and 3 + (0 - 3) * 2/3 = 1. x, y, u and v use the same t.
                b[2] = 1.0F;
                b[0] = c[0] + (b[0] - c[0]) * t;
                b[1] = c[1] + (b[1] - c[1]) * t;
                b[3] = c[3] + (b[3] - c[3]) * t;
                b[4] = c[4] + (b[4] - c[4]) * t;
                // a is moved the same way along edge c-a, so both clipped vertices lie on z = 1
                // and c is unchanged.
                t = (c[2] - 1.0F) / (c[2] - a[2]);
                a[2] = 1.0F;
                a[0] = c[0] + (a[0] - c[0]) * t;
                a[1] = c[1] + (a[1] - c[1]) * t;
                a[3] = c[3] + (a[3] - c[3]) * t;
                a[4] = c[4] + (a[4] - c[4]) * t;
                a[2] = 1.0F / a[2];
                a[1] = 80.5F + a[1] * sy * a[2];
                a[0] = 64.5F + a[0] * sx * a[2];
                b[2] = 1.0F / b[2];
                b[1] = 80.5F + b[1] * sy * b[2];
                b[0] = 64.5F + b[0] * sx * b[2];
                c[2] = 1.0F / c[2];
                c[1] = 80.5F + c[1] * sy * c[2];
                c[0] = 64.5F + c[0] * sx * c[2];
                rasterize(c, b, a, model);
            } else {
                // one vertex behind: clipping yields a quad, drawn as two triangles
                float[] d = scratch[3];
                // d, where edge b-a crosses z = 1, must be found before a is moved, since both use
                // a's original values. The visible part is the quad b, c, a, d, split along the
                // diagonal c-d.
                float t = (b[2] - 1.0F) / (b[2] - a[2]);
                d[2] = 1.0F;
                d[0] = b[0] + (a[0] - b[0]) * t;
                d[1] = b[1] + (a[1] - b[1]) * t;
                d[3] = b[3] + (a[3] - b[3]) * t;
                d[4] = b[4] + (a[4] - b[4]) * t;
                t = (c[2] - 1.0F) / (c[2] - a[2]);
                a[2] = 1.0F;
                a[0] = c[0] + (a[0] - c[0]) * t;
                a[1] = c[1] + (a[1] - c[1]) * t;
                a[3] = c[3] + (a[3] - c[3]) * t;
                a[4] = c[4] + (a[4] - c[4]) * t;
                a[2] = 1.0F / a[2];
                a[1] = 80.5F + a[1] * sy * a[2];
                a[0] = 64.5F + a[0] * sx * a[2];
                b[2] = 1.0F / b[2];
                b[1] = 80.5F + b[1] * sy * b[2];
                b[0] = 64.5F + b[0] * sx * b[2];
                c[2] = 1.0F / c[2];
                c[1] = 80.5F + c[1] * sy * c[2];
                c[0] = 64.5F + c[0] * sx * c[2];
                d[2] = 1.0F / d[2];
                d[1] = 80.5F + d[1] * sy * d[2];
                d[0] = 64.5F + d[0] * sx * d[2];
                rasterize(c, b, d, model);
                rasterize(c, a, d, model);
            }
        }
    }

    /**
     * Fills the triangle row by row. Vertices are sorted by screen y, and the triangle is split at
     * v1's row into an upper and a lower half that share the long edge v0-v2. w, u*w and v*w vary
     * linearly on screen, so their constant x and y gradients are taken from the plane through the
     * three vertices.
     */
    private void rasterize(float[] v0, float[] v1, float[] v2, o model) {
        float[] tmp;
        float lx = 0, rx = 0, lW = 0, lU = 0, lV = 0;
        float dlx = 0, drx = 0, dlW = 0, dlU = 0, dlV = 0;

        if (v0[1] > v1[1]) { tmp = v0; v0 = v1; v1 = tmp; }
        if (v0[1] > v2[1]) { tmp = v0; v0 = v2; v2 = tmp; }
        if (v1[1] > v2[1]) { tmp = v1; v1 = v2; v2 = tmp; }

        float v0w = v0[2];
        float v0y = v0[1];
        float v0x = v0[0];
        // u and v are premultiplied by w so the span loop can recover them as (u*w)/w.
        float v0u = v0[3] * v0w;
        float v0v = v0[4] * v0w;

        float v1w = v1[2];
        float v1y = v1[1];
        float v1x = v1[0];
        float v1u = v1[3] * v1w;
        float v1v = v1[4] * v1w;

        float v2w = v2[2];
        float v2y = v2[1];
        float v2x = v2[0];
        float v2u = v2[3] * v2w;
        float v2v = v2[4] * v2w;

        int y0 = (int)v0y;
        int y1 = (int)v1y;
        int y2 = (int)v2y;
        // Triangles on a single integer row or a single integer column are dropped before any
        // division.
        if (y0 == y1 && y0 == y2 || (int)v0x == (int)v1x && (int)v0x == (int)v2x) {
            return;
        }

        // Twice the signed area, from the cross product of v0->v1 and v0->v2; zero means the
        // vertices are collinear and no gradient exists.
        float area = (v1y - v0y) * (v2x - v0x) - (v2y - v0y) * (v1x - v0x);
        if (area == 0.0F) {
            return;
        }
        float inv = 1.0F / area;
        // dA/dx = ((y1-y0)(A2-A0) - (y2-y0)(A1-A0)) / area for A = w, u*w, v*w; dA/dy uses the x
        // differences with indices 1 and 2 swapped.
        float dWdx = inv * ((v1y - v0y) * (v2w - v0w) - (v2y - v0y) * (v1w - v0w));
        float dUdx = inv * ((v1y - v0y) * (v2u - v0u) - (v2y - v0y) * (v1u - v0u));
        float dVdx = inv * ((v1y - v0y) * (v2v - v0v) - (v2y - v0y) * (v1v - v0v));
        float dWdy = inv * ((v2x - v0x) * (v1w - v0w) - (v1x - v0x) * (v2w - v0w));
        float dUdy = inv * ((v2x - v0x) * (v1u - v0u) - (v1x - v0x) * (v2u - v0u));
        float dVdy = inv * ((v2x - v0x) * (v1v - v0v) - (v1x - v0x) * (v2v - v0v));

        // Slopes are x change per row; a horizontal edge keeps slope 0, which avoids dividing by
        // zero.
        float sdx01 = 0.0F, sdx12 = 0.0F, sdx02 = 0.0F;
        if (v1y > v0y) sdx01 = (v1x - v0x) / (v1y - v0y);
        if (v2y > v0y) sdx02 = (v2x - v0x) / (v2y - v0y);
        if (v2y > v1y) sdx12 = (v2x - v1x) / (v2y - v1y);

        // true when the long edge v0-v2 lies on the right
        boolean longEdgeRight = sdx02 > sdx01;
        // A flat edge has slope 0, so side is decided by x instead: with v0 and v1 on one row, the
        // long edge v0-v2 is on the right when v0 is right of v1.
        if (v0y == v1y) longEdgeRight = v0x > v1x;
        if (v1y == v2y) longEdgeRight = v2x > v1x;

        // The left edge carries x plus w, u*w and v*w, stepping each by dA/dx*slope + dA/dy per
        // row, since one row down the edge also moves slope columns; the right edge carries x
        // only. The long edge is set up once here and keeps stepping through both halves.
        if (!longEdgeRight) {
            dlx = sdx02;
            dlW = dWdx * sdx02 + dWdy;
            dlU = dUdx * sdx02 + dUdy;
            dlV = dVdx * sdx02 + dVdy;
            // f moves from the vertex's y to the next whole row: for v0y = 10.25 and y0 = 10, f =
            // 0.75.
            float f = 1.0F - (v0y - y0);
            lx = v0x + dlx * f;
            lW = v0w + dlW * f;
            lU = v0u + dlU * f;
            lV = v0v + dlV * f;
        } else {
            drx = sdx02;
            float f = 1.0F - (v0y - y0);
            rx = v0x + drx * f;
        }

        int topRow = 0;
        int endRow = 0;
        int[] pixels = this.frameBuffer;
        int[] tex = model.Code_3.Code;

        // upper part (v0-v1), then lower part (v1-v2)
        for (int outer = 2; outer-- > 0;) {
            // outer is 1 for the upper half v0-v1 and 0 for the lower half v1-v2; a half without
            // whole rows is skipped, and the short edge of the lower half restarts from v1.
            boolean found = false;
            if (outer > 0) {
                if (y0 < y1) {
                    if (!longEdgeRight) {
                        drx = sdx01;
                        rx = v0x + drx * (1.0F - (v0y - y0));
                    } else {
                        dlx = sdx01;
                        dlW = dWdx * sdx01 + dWdy;
                        dlU = dUdx * sdx01 + dUdy;
                        dlV = dVdx * sdx01 + dVdy;
                        float f = 1.0F - (v0y - y0);
                        lx = v0x + dlx * f;
                        lW = v0w + dlW * f;
                        lU = v0u + dlU * f;
                        lV = v0v + dlV * f;
                    }
                    found = true;
                    topRow = y0;
                    endRow = y1;
                }
            } else if (y1 < y2) {
                if (!longEdgeRight) {
                    drx = sdx12;
                    rx = v1x + drx * (1.0F - (v1y - y1));
                } else {
                    dlx = sdx12;
                    dlW = dWdx * sdx12 + dWdy;
                    dlU = dUdx * sdx12 + dUdy;
                    dlV = dVdx * sdx12 + dVdy;
                    float f = 1.0F - (v1y - y1);
                    lx = v1x + dlx * f;
                    lW = v1w + dlW * f;
                    lU = v1u + dlU * f;
                    lV = v1v + dlV * f;
                }
                found = true;
                topRow = y1;
                endRow = y2;
            }

            // A half starting below row 160 draws nothing.
            if (found && topRow <= 160) {
                // A half wholly above row 60 still advances the edge values by its row count, so
                // the lower half starts from the correct place.
                if (endRow < 60) {
                    float f = endRow - topRow;
                    lx += dlx * f;
                    rx += drx * f;
                    lW += dlW * f;
                    lU += dlU * f;
                    lV += dlV * f;
                } else {
                    if (endRow > 160) {
                        endRow = 160;
                    }
                    if (topRow < 60) {
                        // f is negative, so subtracting steps down: for topRow = 50, every edge
                        // value moves 10 rows.
                        float f = topRow - 60;
                        lx -= dlx * f;
                        rx -= drx * f;
                        lW -= dlW * f;
                        lU -= dlU * f;
                        lV -= dlV * f;
                        topRow = 60;
                    }
                    // clear and paint cover only rows from minRow down.
                    if (topRow < this.minRow) {
                        this.minRow = topRow;
                    }
                    // One row before topRow, because start gains 128 before each row is written.
                    int start = (topRow - 60 - 1) * 128;
                    // edge positions in 20.12 fixed point
                    int fixedLx = (int)(lx * 4096.0F);
                    int fixedRx = (int)(rx * 4096.0F);
                    int fixedDlx = (int)(dlx * 4096.0F);
                    int fixedDrx = (int)(drx * 4096.0F);
                    float rows = endRow - topRow;
                    // The float edges jump past this half at once, ready for the lower half; the
                    // row loop steps the fixed-point copies and lW, lU, lV.
                    lx += dlx * rows;
                    rx += drx * rows;

                    while (rows-- > 0.0F) {
                        float cW = lW;
                        float cU = lU;
                        float cV = lV;
                        int screenL = 0;
                        int screenR = 0;
                        if (fixedLx < 0) {
                            // The interpolants, which an unclipped span takes at column
                            // fixedLx >> 12, are moved to column 0. For lx = -2.5, fixedLx >> 12
                            // is -3, so skip is 3.
                            int skip = -(fixedLx >> 12);
                            cW += skip * dWdx;
                            cU += skip * dUdx;
                            cV += skip * dVdx;
                        } else {
                            screenL = fixedLx >> 12;
                        }
                        // 524288 is 128 << 12, the right buffer edge; screenR is exclusive, so a
                        // span covers columns screenL to screenR - 1.
                        if (fixedRx > 524288) {
                            screenR = 128;
                        } else {
                            screenR = fixedRx >> 12;
                        }

                        start += 128;
                        // wr is the buffer index of the span's first pixel.
                        int wr = start + screenL;
                        // near spans are drawn per pixel, others with doubled pixels
                        boolean doubleResX = false;
                        // f = 128 / w turns u*w into u*128, giving u and v 7 fraction bits. f
                        // exceeds 46000 only when cW is below 128/46000, about 0.0028; only those
                        // spans write one texel per pixel, and all others write one texel per
                        // pixel pair.
                        float f = 128.0F / cW;
                        if (f > 46000.0F) {
                            doubleResX = true;
                        }
                        int uScrL = (int)(cU * f);
                        int vScrL = (int)(cV * f);

                        // perspective-correct every 64 pixels, linear in between
                        int lenRem1 = screenR - screenL;
                        while (lenRem1 >= 64) {
                            cW += dWdx * 64.0F;
                            cU += dUdx * 64.0F;
                            cV += dVdx * 64.0F;
                            int u = uScrL;
                            int v = vScrL;
                            f = 128.0F / cW;
                            uScrL = (int)(cU * f);
                            vScrL = (int)(cV * f);
                            if (doubleResX) {
                                // >> 6 divides the 64-pixel change into 64 steps; in pair mode >>
                                // 5 gives 32 steps, each written to two pixels.
                                int du = (uScrL - u) >> 6;
                                int dv = (vScrL - v) >> 6;
                                for (int p = 64; p-- > 0;) {
                                    u += du;
                                    v += dv;
                                    // Masking with 16256 (127 << 7) keeps bits 7 to 13: for u,
                                    // shifted right by 7, that is the column 0..127, and for v it
                                    // is already row * 128, so the texture wraps every 128 texels
                                    // both ways.
                                    pixels[wr++] = tex[(u & 16256) >> 7 | v & 16256];
                                }
                            } else {
                                int du = (uScrL - u) >> 5;
                                int dv = (vScrL - v) >> 5;
                                for (int p = 32; p-- > 0;) {
                                    u += du;
                                    v += dv;
                                    pixels[wr++] = tex[(u & 16256) >> 7 | v & 16256];
                                    // The index wr is taken and incremented before the right side
                                    // is read, so with wr = 10 pixels[10] is written, then
                                    // pixels[11] = pixels[10].
                                    pixels[wr++] = pixels[wr - 2];
                                }
                            }
                            lenRem1 -= 64;
                        }

                        // The tail shorter than 64 pixels gets one more exact endpoint and is
                        // split into lenRem1 steps, or lenRem1 / 2 pairs.
                        if (lenRem1 > 0) {
                            cW += dWdx * lenRem1;
                            cU += dUdx * lenRem1;
                            cV += dVdx * lenRem1;
                            int u = uScrL;
                            int v = vScrL;
                            f = 128.0F / cW;
                            uScrL = (int)(cU * f);
                            vScrL = (int)(cV * f);
                            if (doubleResX) {
                                int du = (uScrL - u) / lenRem1;
                                int dv = (vScrL - v) / lenRem1;
                                for (int p = lenRem1; p-- > 0;) {
                                    u += du;
                                    v += dv;
                                    pixels[wr++] = tex[(u & 16256) >> 7 | v & 16256];
                                }
                            } else if (lenRem1 > 1) {
                                // For lenRem1 = 5 there are 2 pairs covering 4 pixels; the odd
                                // check below writes the fifth.
                                int du = (uScrL - u) / (lenRem1 >> 1);
                                int dv = (vScrL - v) / (lenRem1 >> 1);
                                for (int p = lenRem1 >> 1; p-- > 0;) {
                                    u += du;
                                    v += dv;
                                    pixels[wr++] = tex[(u & 16256) >> 7 | v & 16256];
                                    pixels[wr++] = pixels[wr - 2];
                                }
                            }
                            // Pairs leave the last pixel of an odd span; it takes the span's end
                            // texel.
                            if (!doubleResX && (lenRem1 & 1) != 0) {
                                pixels[wr] = tex[(uScrL & 16256) >> 7 | vScrL & 16256];
                            }
                        }

                        // The next row starts from the stepped edges; the right edge has no
                        // interpolants to step.
                        fixedLx += fixedDlx;
                        fixedRx += fixedDrx;
                        lW += dlW;
                        lU += dlU;
                        lV += dlV;
                    }
                }
            }
        }
    }

    /**
     * Zeroes buffer rows from minRow down, which hold every pixel written since the last clear,
     * then sets minRow to 160 to mark the buffer empty.
     */
    public final void clear() {
        int clearStart = (this.minRow - 60) * 128;
        int n = this.frameBuffer.length;
        while (n-- > clearStart) {
            this.frameBuffer[n] = 0;
        }
        this.minRow = 160;
    }

    /**
     * Draws buffer rows minRow - 60 to 99 at screen rows minRow to 159, 128 wide at x 0; with
     * alpha processing on, zero pixels are transparent, and after an empty frame the height is 0.
     */
    public final void paint(Graphics g) {
        int startY = (this.minRow - 60) * 128;
        g.drawRGB(this.frameBuffer, startY, 128, 0, this.minRow, 128, 160 - this.minRow, true);
    }
}
