package game.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.core.gfx.map.TileMap;
import engine.core.gfx.map.TileMapTest;
import engine.core.io.BinReader;
import engine.core.ui.Canvas;
import game.Host;
import game.core.FrameSource;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uses the test packs: tpack.bin holds frame 0 (8 x 4, a 2 x 2 red part at (0, 0) and a mirrored
 * blue-green-green part at (4, 2)) and part-less frames 1..7 that are 10 + id wide; timg holds the
 * two part images.
 */
public class SpriteTest {

    /** typeFrameRanges row 72 is {5, 3}: frames 5, 6 and 7. */
    private static final int TYPE_5_3 = 72;

    private static final FrameSource OWNER = new FrameSource() {
        // getBin ignores its index: every index gets this one reader of the two part images.
        private final BinReader parts = new BinReader("timg", 2, 2);

        public BinReader getBin(int index) {
            return parts;
        }
    };

    @BeforeClass
    public static void host() {
        Host.start();
        // With the camera at 0, the coordinates passed to drawAt are canvas pixels.
        TileMap.cameraX = 0;
        TileMap.cameraY = 0;
    }

    private static Image canvas(int w, int h) {
        Image img = Image.createImage(w, h);
        Canvas.graphics = img.getGraphics();
        return img;
    }

    private static int rgb(Image img, int x, int y) {
        int[] argb = new int[1];
        img.getRGB(argb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so colours compare as plain RGB.
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void frameFromPackIsDrawnFromItsParts() {
        SpriteCache cache = new SpriteCache(OWNER, "tpack", 2);
        cache.selectFrame(0);
        Image img = canvas(30, 20);
        cache.drawAt(10, 10, 0);
        // Drawn at (10, 10), the 2 x 2 red part at (0, 0) covers pixel (11, 11).
        assertEquals(0xFF0000, rgb(img, 11, 11));
        assertEquals(0x00FF00, rgb(img, 14, 12));
        assertEquals(0x0000FF, rgb(img, 16, 12));

        // Mirrored, every part moves to the other side of the 8-wide frame and the second part's
        // own mirror is undone.
        img = canvas(30, 20);
        cache.drawAt(10, 10, 2);
        // Mirrored, the red part starts at 8 - 0 - 2 = 6, so it lands at x 16.
        assertEquals(0xFF0000, rgb(img, 16, 10));
        // The 3-wide part starts at 8 - 4 - 3 = 1, so it lands at x 11, blue first.
        assertEquals(0x0000FF, rgb(img, 11, 12));
        assertEquals(0x00FF00, rgb(img, 13, 12));
    }

    @Test
    public void cacheReusesFramesAndReplacesSlotsInTurn() {
        SpriteCache cache = new SpriteCache(OWNER, "tpack", 2);
        Frame one = cache.selectFrame(1);
        Frame two = cache.selectFrame(2);
        assertSame(one, cache.selectFrame(1));
        // Part-less frames are 10 + id wide: 10 + 1 = 11.
        assertEquals(11, one.width);
        cache.selectFrame(3);
        // Frame 3 took slot 0 (frame 1); the next miss takes slot 1 (frame 2).
        assertSame(two, cache.selectFrame(2));
        assertNotSame(one, cache.selectFrame(1));
        assertNotSame(two, cache.selectFrame(2));
    }

    @Test
    public void typeChangeBuildsFrameIdsFromSpawnTable() {
        Sprite s = new Sprite();
        s.bindFrames("tpack", 3);
        s.changeType(TYPE_5_3);
        s.render();
        // Frame 5 is 10 + 5 = 15 wide.
        assertEquals(15, s.getFrameWidth());
        // The same type again steps to the next id, wrapping after the row's count.
        s.changeType(TYPE_5_3);
        s.render();
        assertEquals(16, s.getFrameWidth());
        s.changeType(TYPE_5_3);
        s.changeType(TYPE_5_3);
        s.render();
        assertEquals(15, s.getFrameWidth());
        s.changeType(71);
        assertEquals(0, s.getFrame());
        assertEquals(5, s.getFrameCount());
    }

    @Test
    public void shadowThatPlaysOnceEndsOnItsLastFrame() {
        Sprite s = new Sprite();
        s.bindFrames("tpack", 3);
        s.changeType(TYPE_5_3);
        s.createShadow(-1);
        s.shadow.bindFrames("tpack", 3);
        s.shadow.changeType(TYPE_5_3);
        canvas(60, 60);
        s.render();
        assertTrue(s.shadow.isEnabled());
        s.render();
        assertFalse(s.shadow.isEnabled());
        assertTrue(s.shadowFinished);
    }

    @Test
    public void placeOnMapFindsFloorAndSlopeRows() {
        TileMap map = TileMapTest.testMap();
        // Flat tile 0 at row 2: the 20 x 6 mark sits 4 pixels into the row.
        assertEquals(2 * 24 + 4, markTop(map, 36));
        // Slope tile 9 at row 3, 18 pixels into the cell: 24 - (18 - 12) - 7 = 11 pixels in.
        assertEquals(3 * 24 + 11, markTop(map, 66));
        // Slope tile 8 at row 1 only counts in the left half of its cell, so row 3 is found.
        assertEquals(3 * 24 + 4, markTop(map, 90));
    }

    /** Top row of the mark a shadow-owning sprite at (x, 0) draws after placeOnMap. */
    private static int markTop(TileMap map, int x) {
        Sprite s = new Sprite(11, true);
        s.bindFrames("tpack", 1);
        s.changeType(TYPE_5_3);
        s.setPosition(x, 0);
        s.placeOnMap(map);
        Image img = canvas(120, 120);
        // A white background makes the first non-white pixel in the column the top of the mark.
        Canvas.graphics.setColor(0xFFFFFF);
        Canvas.graphics.fillRect(0, 0, 120, 120);
        s.render();
        for (int y = 0; y < 120; y++) {
            if (rgb(img, x, y) != 0xFFFFFF) {
                return y;
            }
        }
        // -1 means nothing was drawn in column x.
        return -1;
    }
}
