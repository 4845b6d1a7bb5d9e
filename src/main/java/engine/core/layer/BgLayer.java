package engine.core.layer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A background picture drawn as a water ripple: the picture is cut into horizontal bands and each
 * band is shifted sideways along a wave that moves on by the given step on every advance call.
 */
public class BgLayer {

    /** One period of the wave, in steps of the amplitude. */
    private static final int[] WAVE = {0, 1, 2, 1, 0, -1, -2, -1};

    private Image image;
    private int amplitude;
    private int bandHeight;
    private int waveStep;
    private int phase;

    public BgLayer() {
    }

    /**
     * @param img the picture
     * @param amplitude pixels of sideways shift per wave step
     * @param bandHeight rows of one band
     * @param waveStep wave steps between one band and the next
     */
    public void init(Image img, int amplitude, int bandHeight, int waveStep) {
        image = img;
        this.amplitude = amplitude;
        this.bandHeight = bandHeight;
        this.waveStep = waveStep;
        phase = 0;
    }

    /** Draws the rippled picture at (x, y) with the anchor. */
    public void paint(Graphics g, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // The anchor is resolved here, because each band is drawn from its own top-left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int band = 0, top = 0; top < h; band++, top += bandHeight) {
            // The last band is shorter when the height is not a multiple of bandHeight.
            int rows = Math.min(bandHeight, h - top);
            // & 7 keeps the index in 0..7 even when phase is negative. Example: phase 3, band 2,
            // waveStep 1 give index 5, a shift of -amplitude.
            int shift = amplitude * WAVE[(phase + band * waveStep) & 7];
            g.drawRegion(image, 0, top, w, rows, Sprite.TRANS_NONE, x + shift, y + top, Graphics.TOP | Graphics.LEFT);
            // The band wraps round, so no gap opens at the edge it moves away from.
            if (shift != 0) {
                // Example: w 100 and shift 4 put the main copy at x + 4 and this copy at x - 96,
                // which fills x .. x + 3 with the band's right edge.
                g.drawRegion(image, 0, top, w, rows, Sprite.TRANS_NONE, x + shift + (shift > 0 ? -w : w), y + top,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Moves the wave on by step. */
    public void advance(int step) {
        phase += step;
    }

    public void release() {
        image = null;
    }
}
