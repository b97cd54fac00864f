import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/** Renders models through g and paints them into a Graphics that keeps what drawRGB is given. */
public class gTest {
    /** The 128 x 160 screen as painted; 0 where nothing was drawn. */
    static final class Screen extends Graphics {
        final int[] pixels = new int[128 * 160];
        int rows;

        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
            rows += height;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int p = rgb[offset + j * scan + i];
                    if (!alpha || p >>> 24 != 0) {
                        pixels[(y + j) * 128 + x + i] = p;
                    }
                }
            }
        }

        int at(int x, int y) {
            return pixels[y * 128 + x];
        }

        /** The drawn pixels' bounds: left, top, right, bottom (inclusive), or null. */
        int[] bounds() {
            int[] b = null;
            for (int n = 0; n < pixels.length; n++) {
                if (pixels[n] != 0) {
                    int x = n % 128, y = n / 128;
                    if (b == null) b = new int[] {x, y, x, y};
                    b[0] = Math.min(b[0], x);
                    b[2] = Math.max(b[2], x);
                    b[3] = y;
                }
            }
            return b;
        }
    }

    /** One triangle a call, corners given as x, y, z, u, v; each texel's colour names its u and v. */
    static o model(float[][] corners) {
        o m = new o();
        m.Code_3 = new e();
        for (int i = 0; i < 16384; i++) {
            m.Code_3.Code[i] = 0xFF000000 | 0x10000 | i;
        }
        m.Code = new float[corners.length * 3];
        m.Exceptions_2 = new short[corners.length * 2];
        m.Code_2 = new byte[corners.length];
        m.Exceptions = new byte[corners.length];
        for (int n = 0; n < corners.length; n++) {
            System.arraycopy(corners[n], 0, m.Code, n * 3, 3);
            m.Exceptions_2[n * 2] = (short) corners[n][3];
            m.Exceptions_2[n * 2 + 1] = (short) corners[n][4];
            m.Code_2[n] = (byte) (n * 3);
            m.Exceptions[n] = (byte) (n * 2);
        }
        return m;
    }

    /** A quad at depth 2 from x -1 to 1 and y 0 to 1, texels 0..64 across and 0..32 down. */
    static o quad() {
        float[] a = {-1, 0, 2, 0, 0}, b = {1, 0, 2, 64, 0}, c = {1, 1, 2, 64, 32}, d = {-1, 1, 2, 0, 32};
        return model(new float[][] {a, b, c, a, c, d});
    }

    static f viewport(float x, float y, float z) {
        f v = new f();
        v.Code_2 = new float[] {x, y, z};
        return v;
    }

    static Screen draw(o model, f camera, af matrix) {
        g renderer = new g();
        renderer.viewport = camera;
        renderer.clear();
        renderer.render(model, matrix);
        Screen screen = new Screen();
        renderer.paint(screen);
        return screen;
    }

    @Test
    public void quadShowsItsTexelsWhereTheProjectionPutsIt() {
        Screen s = draw(quad(), viewport(0, 0, 0), new af());
        // x -1..1 at depth 2 spans 64.5 -+ 32, y 0..1 spans 80.5 + 0..32.
        for (int y = 60; y < 160; y++) {
            for (int x = 0; x < 128; x++) {
                int p = s.at(x, y);
                if (x < 32 || x > 95 || y < 80 || y > 111) {
                    assertEquals("outside at " + x + "," + y, 0, p);
                    continue;
                }
                assertTrue("hole at " + x + "," + y, p != 0);
                int u = p & 127, v = p >> 7 & 127;
                assertTrue("u " + u + " at " + x + "," + y, Math.abs(u - (x - 32)) <= 3);
                assertTrue("v " + v + " at " + x + "," + y, Math.abs(v - (y - 80)) <= 1);
            }
        }
        // Moved 48 columns left, past column 0: where column 0 cuts the quad's left edge (left
        // of its diagonal, at column 24 and on from row 100), the pixels keep their texels.
        af left = new af();
        left.Code(viewport(1.5F, 0, 0));
        Screen c = draw(quad(), viewport(0, 0, 0), left);
        for (int y = 100; y < 112; y++) {
            for (int x = 0; x < 20; x++) {
                assertEquals("clipped at " + x + "," + y, s.at(x + 48, y), c.at(x, y));
            }
        }
    }

    @Test
    public void cameraPositionAndModelMatrixBothMoveIt() {
        // The camera half a unit to the right and the model two units further away: x -1.5..0.5
        // at depth 4 spans 64.5 - 24 .. 64.5 + 8, y 0..1 spans 80.5 + 0..16.
        af matrix = new af();
        matrix.Code(viewport(0, 0, -2));
        Screen s = draw(quad(), viewport(0.5F, 0, 0), matrix);
        assertEquals("[40, 80, 71, 95]", java.util.Arrays.toString(s.bounds()));
    }

    @Test
    public void nearPlaneDropsATriangleBehindTheCamera() {
        Screen s = draw(model(new float[][] {{-1, 1, 0.5F, 0, 0}, {1, 1, 0.5F, 0, 0}, {0, 1, -3, 0, 0}}),
                viewport(0, 0, 0), new af());
        assertEquals(null, s.bounds());
        assertEquals(0, s.rows);
    }

    @Test
    public void nearPlaneCutsTrianglesWithOneOrTwoCornersBehind() {
        // Floor triangles one unit below the eye; depth 1 projects to row 144.5 and depth 3 to
        // 101.8. With two corners at depth 0.5 behind, the cut runs from x -0.8 to 0.8, columns
        // 13.3 to 115.7; each row's edges are taken at its lower border.
        Screen two = draw(model(new float[][] {{-1, 1, 0.5F, 0, 0}, {1, 1, 0.5F, 64, 0}, {0, 1, 3, 32, 64}}),
                viewport(0, 0, 0), new af());
        assertEquals("[13, 102, 114, 143]", java.util.Arrays.toString(two.bounds()));
        // One corner behind: the cuts run from x -0.2 to 0.2, columns 51.7 to 77.3.
        Screen one = draw(model(new float[][] {{0, 1, 0.5F, 32, 0}, {-1, 1, 3, 0, 64}, {1, 1, 3, 64, 64}}),
                viewport(0, 0, 0), new af());
        assertEquals("[43, 101, 84, 143]", java.util.Arrays.toString(one.bounds()));
        assertTrue(one.at(50, 143) == 0 && one.at(51, 143) != 0 && one.at(76, 143) != 0 && one.at(77, 143) == 0);
    }

    @Test
    public void clearEmptiesTheFrame() {
        g renderer = new g();
        renderer.viewport = viewport(0, 0, 0);
        renderer.clear();
        renderer.render(quad(), new af());
        renderer.clear();
        Screen empty = new Screen();
        renderer.paint(empty);
        assertEquals(0, empty.rows);
        // The quad lower down and to the right: none of the first quad's pixels stay.
        af matrix = new af();
        matrix.Code(viewport(-1, -0.5F, 0));
        renderer.render(quad(), matrix);
        Screen s = new Screen();
        renderer.paint(s);
        assertEquals("[64, 96, 127, 127]", java.util.Arrays.toString(s.bounds()));
    }
}
