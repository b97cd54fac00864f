/** An affine 3D transform: a 3x3 matrix, row by row, then a translation. */
public final class af {
    private final float[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};

    /** Makes this the world-to-camera transform of the viewport's camera. */
    public final void Code(f viewport) {
        float[] pos = viewport.Code_2;
        for (int i = 0; i < 9; i++) {
            m[i] = i % 4 == 0 ? 1.0F : 0.0F;
        }
        m[9] = -pos[0];
        m[10] = -pos[1];
        m[11] = -pos[2];
    }

    /** Afterwards target maps a point through this first, then through its former transform. */
    public final void V(af target) {
        float[] t = target.m;
        float[] r = new float[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 3 + col] = t[row * 3] * m[col] + t[row * 3 + 1] * m[3 + col]
                        + t[row * 3 + 2] * m[6 + col];
            }
            r[9 + row] = t[row * 3] * m[9] + t[row * 3 + 1] * m[10] + t[row * 3 + 2] * m[11]
                    + t[9 + row];
        }
        System.arraycopy(r, 0, t, 0, 12);
    }

    /** Transforms every x, y, z triple of xyz in place and returns it. */
    public final float[] Code_2(float[] xyz) {
        for (int i = 0; i + 2 < xyz.length; i += 3) {
            float x = xyz[i], y = xyz[i + 1], z = xyz[i + 2];
            xyz[i] = m[0] * x + m[1] * y + m[2] * z + m[9];
            xyz[i + 1] = m[3] * x + m[4] * y + m[5] * z + m[10];
            xyz[i + 2] = m[6] * x + m[7] * y + m[8] * z + m[11];
        }
        return xyz;
    }
}
