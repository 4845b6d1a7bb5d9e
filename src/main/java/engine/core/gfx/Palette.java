package engine.core.gfx;

/**
 * A colour replacement: each colour of from becomes the colour at the same place in to. A
 * palette built from one colour turns every colour into that colour.
 */
public class Palette {
    public final int[] from;
    public final int[] to;

    public Palette(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    public Palette(int rgb) {
        // A null from marks the one-colour form; to then holds only that colour.
        this.from = null;
        this.to = new int[]{rgb};
    }
}
