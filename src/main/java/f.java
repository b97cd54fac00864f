/** The viewport that g renders through: its projection scales and its camera. */
public final class f {
    /** Screen pixels per unit of x at depth 1; 64 spans 90 degrees over the 128 columns. */
    public float Code = 64.0F;
    /** Screen pixels per unit of y at depth 1. */
    public float Exceptions = 64.0F;
    /** The camera's position in the world: x, y (down), z (depth). */
    public float[] Code_2 = new float[3];
}
