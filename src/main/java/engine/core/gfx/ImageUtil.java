package engine.core.gfx;

import engine.core.ui.Canvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers on Canvas.graphics: region blits, composite-frame parts, translucent fills and
 * RGB images. Transforms are the javax.microedition.lcdui.game.Sprite TRANS_* values, alpha
 * arguments are percentages 0..100.
 */
public final class ImageUtil {

    /**
     * The matrix {a, b, c, d} of each transform, mapping (x, y) to (a x + b y, c x + d y) with y
     * pointing down.
     */
    private static final int[][] MATRIX = {
            {1, 0, 0, 1},   // TRANS_NONE
            {1, 0, 0, -1},  // TRANS_MIRROR_ROT180
            {-1, 0, 0, 1},  // TRANS_MIRROR
            {-1, 0, 0, -1}, // TRANS_ROT180
            {0, 1, 1, 0},   // TRANS_MIRROR_ROT270
            {0, -1, 1, 0},  // TRANS_ROT90
            {0, 1, -1, 0},  // TRANS_ROT270
            {0, -1, -1, 0}, // TRANS_MIRROR_ROT90
    };

    private static Image fill;
    private static int fillArgb;

    private ImageUtil() {
    }

    /** Draws the w x h region at (srcX, srcY) of img at (x, y) with the anchor. */
    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        Canvas.graphics.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    /** Draws the w x h region at (srcX, srcY) of img with the transform, its top-left at (x, y). */
    public static void drawFrameFlipped(Image img, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        Canvas.graphics.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the whole image with the transform at (x, y) with the anchor. */
    public static void drawFrame(Image img, int x, int y, int anchor, int transform) {
        Canvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws one part of a composite frame. The part image, turned by partTransform, sits at
     * (partX, partY) inside the frameW x frameH box whose top-left is (frameX, frameY); then the
     * whole box is turned by frameTransform (2 mirrors it, 1 flips it upside down), so the part
     * moves to its mirrored place and both transforms apply to its pixels.
     */
    public static void drawPart(Image img, int partX, int partY, int frameX, int frameY, int frameW, int frameH,
            int partTransform, int frameTransform) {
        int w = img.getWidth();
        int h = img.getHeight();
        if (partTransform >= 4) {
            // The 90 and 270 degree transforms swap width and height.
            int t = w;
            w = h;
            h = t;
        }
        int[] m = MATRIX[frameTransform];
        // The part's box is the smaller of its two mapped corners, moved back inside the frame.
        // Example: frameTransform 2 {-1, 0, 0, 1}, partX 4, part width 10, frameW 30 gives min(-4,
        // -14) - min(0, -30) = 16, so the part moves from 4..14 to 16..26.
        int x = Math.min(m[0] * partX + m[1] * partY, m[0] * (partX + w) + m[1] * (partY + h))
                - Math.min(0, m[0] * frameW + m[1] * frameH);
        int y = Math.min(m[2] * partX + m[3] * partY, m[2] * (partX + w) + m[3] * (partY + h))
                - Math.min(0, m[2] * frameW + m[3] * frameH);
        // The whole image is drawn with the combined transform; x and y above only place it inside
        // the frame.
        Canvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), combine(frameTransform, partTransform),
                frameX + x, frameY + y, Graphics.TOP | Graphics.LEFT);
    }

    /** The transform that applies first then second. */
    private static int combine(int second, int first) {
        int[] a = MATRIX[second];
        int[] b = MATRIX[first];
        // This is the product second x first, so the first transform acts on the pixels before the
        // second. drawPart passes the frame transform as second and the part transform as first.
        int p = a[0] * b[0] + a[1] * b[2];
        int q = a[0] * b[1] + a[1] * b[3];
        int r = a[2] * b[0] + a[3] * b[2];
        int s = a[2] * b[1] + a[3] * b[3];
        for (int t = 0; t < MATRIX.length; t++) {
            if (MATRIX[t][0] == p && MATRIX[t][1] == q && MATRIX[t][2] == r && MATRIX[t][3] == s) {
                return t;
            }
        }
        return Sprite.TRANS_NONE;
    }

    /** Fills the rectangle with rgb at alphaPercent opacity (0 draws nothing, 100 is solid). */
    public static void fillRect(int x, int y, int w, int h, int rgb, int alphaPercent) {
        if (alphaPercent <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alphaPercent >= 100) {
            Canvas.graphics.setColor(rgb);
            Canvas.graphics.fillRect(x, y, w, h);
            return;
        }
        // Percent to an alpha byte: 50 gives 50 * 255 / 100 = 127 (0x7F); 99 gives 252.
        int argb = (alphaPercent * 255 / 100) << 24 | (rgb & 0xFFFFFF);
        // The last translucent image is kept and drawn clipped, so a fade repeated every frame
        // builds it once per colour and alpha.
        if (fill == null || fillArgb != argb || fill.getWidth() < w || fill.getHeight() < h) {
            // A rebuilt image keeps the larger of the old and the new sizes, so one colour used at
            // two sizes does not rebuild on every call.
            int fw = Math.max(w, fill == null ? 0 : fill.getWidth());
            int fh = Math.max(h, fill == null ? 0 : fill.getHeight());
            fill = createFromRgb(fw, fh, argb, true);
            fillArgb = argb;
        }
        // Only the top-left w x h of the kept image is drawn, because the image may be larger than
        // this rectangle.
        Canvas.graphics.drawRegion(fill, 0, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A copy of img whose every pixel keeps alphaPercent of its opacity. */
    public static Image withAlpha(Image img, int alphaPercent) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // The >>> shift keeps the alpha byte unsigned. Example: alpha 255 at 50 percent
            // becomes 127, and RGB is unchanged.
            rgb[i] = ((rgb[i] >>> 24) * alphaPercent / 100) << 24 | (rgb[i] & 0xFFFFFF);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** A w x h image of the one colour rgb (its alpha byte used when processAlpha is true). */
    public static Image createFromRgb(int w, int h, int rgb, boolean processAlpha) {
        // w and h must both be above 0, because createRGBImage rejects an empty image.
        int[] data = new int[w * h];
        for (int i = 0; i < data.length; i++) {
            data[i] = rgb;
        }
        return Image.createRGBImage(data, w, h, processAlpha);
    }

    /** Drops the kept translucent fill image. */
    public static void reset() {
        // The next translucent fillRect builds a new image.
        fill = null;
    }
}
