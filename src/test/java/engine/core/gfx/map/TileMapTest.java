/*
 * Tests the tile map on a small test map: finding the n-th cell that holds a tile, replacing a
 * tile in every cell, and keeping the camera inside the map. testMap starts the headless host,
 * sets stage 0, then loads and builds a new map, so each test gets its own fresh map.
 */
package engine.core.gfx.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameConfig;
import game.Host;

import org.junit.Test;

public class TileMapTest {

    /** The test map /tmap/0.txt: 11 x 5 cells, doors (53) at row 3, columns 5 and 7. */
    public static TileMap testMap() {
        // The host has to be running before the map loads its file.
        Host.start();
        GameConfig.stage = 0;
        TileMap map = new TileMap(7);
        map.load("tmap", 336, 5);
        map.build();
        return map;
    }

    @Test
    public void findsAndReplacesTiles() {
        TileMap.Grid cells = testMap().cells;
        // findTile returns {row, column} of the occurrence counted from 0, so the two doors come
        // back as 0 and 1.
        assertArrayEquals(new int[]{3, 5}, cells.findTile(53, 0));
        assertArrayEquals(new int[]{3, 7}, cells.findTile(53, 1));
        // Fewer occurrences than asked give the last one; none gives {-1, -1}.
        assertArrayEquals(new int[]{3, 7}, cells.findTile(53, 2));
        assertArrayEquals(new int[]{-1, -1}, cells.findTile(52, 0));
        assertArrayEquals(new int[]{60, 200, 96}, cells.getObjects()[1]);
    }

    @Test
    public void replaceTileChangesEveryCell() {
        TileMap map = testMap();
        // After the replace, the second 51 sits where the second door was, and no 53 is left.
        map.replaceTile(53, 51);
        assertArrayEquals(new int[]{3, 7}, map.cells.findTile(51, 1));
        assertEquals(-1, map.cells.findTile(53, 0)[0]);
    }

    @Test
    public void cameraStaysInsideTheMap() {
        TileMap map = testMap();
        map.scrollTo(1000, 1000);
        // The 11 columns of 24 pixels make 264, so the 240-pixel view stops at x 24. The 5 rows do
        // not give the camera room to scroll, so y stays 0.
        assertEquals(264 - 240, TileMap.cameraX);
        assertEquals(0, TileMap.cameraY);
        // With the camera at 24, a 5-wide box at x 20 reaches into the view. At x 15 it ends at
        // 20, and at x 300 it lies past 264.
        assertTrue(TileMap.isVisible(20, 50, 5, 5));
        assertFalse(TileMap.isVisible(15, 50, 5, 5));
        assertFalse(TileMap.isVisible(300, 50, 10, 10));
    }
}
