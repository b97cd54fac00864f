/** A texture: 128 x 128 ARGB texels, row by row (index v x 128 + u). */
public final class e {
    public int[] Code = new int[16384];
}
