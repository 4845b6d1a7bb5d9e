/*
 * Reads each resource pack with the engine loaders the game uses and asserts on its shape: image
 * widths, table row counts and numeric fields, story record layouts, stage tile contents and
 * sprite frames. Only Host.start and an off-screen graphics are set up before the checks. The one
 * test calls the checks in order and then enters the script blocks; the stage check leaves the
 * static GameConfig.stage at 83.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.core.gfx.map.TileMap;
import engine.core.io.BinReader;
import engine.core.ui.Canvas;
import engine.core.ui.RecordReader;
import engine.lib.script.ScriptRunner;
import game.core.FrameSource;
import game.sprite.SpriteCache;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loads every pack of src/main/resources through the engine, the way the game reads it. */
public class ResourcePacksTest {

    /**
     * The raw pack is shared by the table, story and script checks.
     */
    private static final BinReader RAW = new BinReader("raw", 1, 1);

    @BeforeClass
    public static void host() {
        Host.start();
        // The draw calls in the frame check need a target; a 240 by 320 image gives
        // Canvas.graphics one.
        Canvas.graphics = Image.createImage(240, 320).getGraphics();
    }

    /**
     * A zero-width image fails with the pack name and index in the message, such as ui 71.
     */
    private static void images(String name, int count) {
        BinReader pack = new BinReader(name, count, 0);
        for (int i = 0; i < count; i++) {
            assertTrue(name + " " + i, pack.getImage(i).getWidth() > 0);
        }
    }

    @Test
    public void everyPackKindLoadsAsTheGameReadsIt() {
        imagePacksDecode();
        tablesHaveTheRowsAndIntegersLoadTableReads();
        storyRecordsSplitIntoTheirFields();
        everyStageHasFloorDoorsAndBuildableObjects();
        everyFrameIdDrawsFromItsPack();
        // the script program (raw 1): parsed by the runner, every block can be entered
        ScriptRunner scripts = new ScriptRunner(null, RAW);
        for (int n = 0; n <= 42; n++) {
            scripts.setScript(n);
        }
    }

    private static void imagePacksDecode() {
        String[] names = {"raw", "ui", "dj", "story", "cover", "map", "bg"};
        int[] counts = {1, 77, 37, 38, 18, 55, 10};
        for (int i = 0; i < names.length; i++) {
            images(names[i], counts[i]);
        }
        for (int i = 0; i < 7; i++) {
            images(GameConfig.spriteNames[i], GameConfig.spriteFrames[i]);
            images(GameConfig.mapNames[i], GameConfig.mapImageCounts[i]);
        }
        // the widest region the HUD cuts: frame 10 of the quick-slot strip at x 360
        assertEquals(396, new BinReader("ui", 77, 0).getImage(71).getWidth());
    }

    private static void tablesHaveTheRowsAndIntegersLoadTableReads() {
        // Tables come from raw entries 4 to 8; rows gives each expected count and ints the fields
        // that must parse, so t = 1 reads raw 5 with 9 rows and numeric fields 1, 3 and 4.
        int[] rows = {7, 9, 9, 6, 6};
        int[][] ints = {{1}, {1, 3, 4}, {1, 3}, {1, 3}, {1, 3}};
        int enabled = 0;
        for (int t = 0; t < 5; t++) {
            RecordReader reader = new RecordReader();
            reader.load(RAW.read(t + 4));
            assertEquals(rows[t], reader.count);
            for (int r = 0; r < reader.count; r++) {
                String[] parts = RecordReader.split(reader.line(r), "|");
                for (int k = 0; k < ints[t].length; k++) {
                    Integer.parseInt(parts[ints[t][k]]);
                }
                // In table 1, the rows whose field 4 is 1 are counted; at most six may be.
                if (t == 1 && Integer.parseInt(parts[4]) == 1) {
                    enabled++;
                }
            }
        }
        assertTrue(enabled <= 6);
    }

    private static void storyRecordsSplitIntoTheirFields() {
        RecordReader intro = new RecordReader();
        // Records 160 to 167 must each split into two lines, the first a number of at most 12.
        for (int n = 160; n <= 167; n++) {
            intro.setText(RAW.readRecord(n));
            assertEquals(2, intro.count);
            assertTrue(Integer.parseInt(intro.line(0)) <= 12);
        }
        // Dialogue records run from 9 up to the first number with no /raw/n.txt resource, so a gap
        // ends the scan.
        for (int n = 9; exists(n); n++) {
            RecordReader talk = new RecordReader();
            talk.setText(RAW.readRecord(n));
            assertEquals(0, talk.count % 3);
            for (int k = 0; k < talk.count; k += 3) {
                assertTrue(Integer.parseInt(talk.line(k)) <= 13);
                // Only the last digit of the second line is bounded: 21 passes, 23 fails.
                assertTrue(Integer.parseInt(talk.line(k + 1)) % 10 <= 2);
            }
        }
    }

    private static boolean exists(int entry) {
        return ResourcePacksTest.class.getResourceAsStream("/raw/" + entry + ".txt") != null;
    }

    private static void everyStageHasFloorDoorsAndBuildableObjects() {
        for (int s = 0; s <= 83; s++) {
            GameConfig.stage = s;
            TileMap map = new TileMap(7);
            map.load("mapdata", 336, 5);
            map.build();
            boolean floor = false;
            for (int r = 0; r < map.cells.rows; r++) {
                // A stage has floor when any row holds tile 0 in column 1.
                floor |= map.cells.tileAt(r, 1) == 0;
            }
            assertTrue("floor " + s, floor);
            // A negative first element from findTile is taken as the tile being absent.
            assertTrue("door 52 " + s, map.cells.findTile(52, 0)[0] >= 0);
            assertTrue("door 53 " + s, map.cells.findTile(53, 1)[0] >= 0);
            int[][] objects = map.cells.getObjects();
            for (int i = 0; i < objects.length; i++) {
                int t = objects[i][0];
                assertTrue("object " + t + " on " + s, t >= 54 && t <= 67 || t >= 100 && t <= 114);
            }
        }
    }

    private static void everyFrameIdDrawsFromItsPack() {
        final BinReader[] sprites = new BinReader[7];
        for (int i = 0; i < 7; i++) {
            sprites[i] = new BinReader(GameConfig.spriteNames[i], GameConfig.spriteFrames[i], 0);
        }
        // The source hands out the pack at the index the cache asks for, so each frame id draws
        // from its own sprite pack.
        SpriteCache actors = new SpriteCache(new FrameSource() {
            public BinReader getBin(int index) {
                return sprites[index];
            }
        }, "enemydata", 15);
        for (int id = 0; id <= 720; id++) {
            actors.selectFrame(id);
            assertTrue("frame " + id, actors.getWidth() > 0);
            // Every third id draws with flag 2 and the rest with 0, so both values reach drawAt.
            actors.drawAt(120, 160, id % 3 == 0 ? 2 : 0);
        }
        final BinReader cover = new BinReader("cover", 18, 0);
        // The index is ignored: all 24 intro frames draw from the cover pack.
        SpriteCache intro = new SpriteCache(new FrameSource() {
            public BinReader getBin(int index) {
                return cover;
            }
        }, "coverdata", 24);
        for (int id = 0; id < 24; id++) {
            intro.selectFrame(id);
            intro.drawAt(0, 0, 0);
        }
    }
}
