/** A textured triangle mesh, as g.render reads it. */
public final class o {
    /** Vertex x, y, z triples. */
    public float[] Code;
    /** Three a triangle: each corner's offset of x in Code (3 x vertex index). */
    public byte[] Code_2;
    /** Three a triangle: each corner's offset of u in Exceptions_2 (2 x index). */
    public byte[] Exceptions;
    /** u, v pairs in texels; the texture repeats every 128. */
    public short[] Exceptions_2;
    /** The texture. */
    public e Code_3;
}
