package unnamed;

/** Shared layout values. */
public class Layout {
    public static int[] bounds;
    public static int defaultMode = 2;
}
