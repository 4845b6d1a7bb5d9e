package engine.core.gfx.map;

import engine.core.io.BinReader;
import engine.core.ui.Canvas;
import game.GameConfig;

import javax.microedition.lcdui.Graphics;

/**
 * The map of the current stage and the camera over it.
 * <p>
 * A stage's map is the text entry GameConfig.stage of the pack given to load: first line
 * "cols rows tileset bg", then rows lines of cols tile ids (-1 empty), then rows lines of cols type
 * ids, then one line "type x y" per map object. Cells are 24 x 24 pixels; tile t is drawn with image
 * t (modulo the image count) of the tile set pack GameConfig.mapNames[tileset].
 */
public class TileMap {

    public static final int CELL = 24;

    /** World position of the view's top-left corner. */
    public static int cameraX;
    public static int cameraY;
    /** The view (screen) size. */
    public static int viewWidth = Canvas.WIDTH;
    public static int screenWidth = Canvas.WIDTH;
    public static int viewHeight = Canvas.HEIGHT;

    /** Set by the game; the map is painted whole every frame, so none of them is read here. */
    public static boolean dirty;
    public static boolean frozen;
    public static boolean needsRefresh;
    public static boolean refreshAll;
    public static boolean spawnRequested;

    public Grid cells;

    private final int frameDelay;
    private String packName;
    private int cacheSize;
    private BinReader tiles;
    private int ticks;

    /** frameDelay is the animation delay of tiles animated with a delay of 0 or less. */
    public TileMap(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    /** Names the map pack; entries is its entry count, cacheSize its image cache. */
    public void load(String name, int entries, int cacheSize) {
        packName = name;
        this.cacheSize = cacheSize;
    }

    /** Reads the map of GameConfig.stage and opens its tile set. */
    public void build() {
        // parseInts takes every integer in the entry, so the layout is fixed: 4 header numbers
        // (the bg number, index 3, is not read here), then n tile ids, n type ids, then triples.
        int[] numbers = parseInts(new BinReader(packName, 0, cacheSize).readRecord(GameConfig.stage));
        Grid grid = new Grid();
        grid.cols = numbers[0];
        grid.rows = numbers[1];
        int n = grid.cols * grid.rows;
        grid.tiles = new int[n];
        grid.types = new int[n];
        System.arraycopy(numbers, 4, grid.tiles, 0, n);
        System.arraycopy(numbers, 4 + n, grid.types, 0, n);
        int p = 4 + 2 * n;
        // If the numbers left over are not a multiple of 3, the last partial triple is dropped; 7
        // left gives 2 objects.
        grid.objects = new int[(numbers.length - p) / 3][];
        for (int i = 0; i < grid.objects.length; i++, p += 3) {
            grid.objects[i] = new int[]{numbers[p], numbers[p + 1], numbers[p + 2]};
        }
        int set = numbers[2];
        tiles = new BinReader(GameConfig.mapNames[set], GameConfig.mapImageCounts[set], GameConfig.mapCacheSizes[set]);
        // The new Grid has no animations, so animateTile and flickerTile must be called after
        // build.
        cells = grid;
        // The tick count restarts, so every stage starts its animations at their phase.
        ticks = 0;
    }

    /** Advances the tile animations one tick and paints the cells in view on Canvas.graphics. */
    public void update() {
        ticks++;
        Graphics g = Canvas.graphics;
        // The last row and the last column are only partly in view and are still drawn. Example:
        // cameraY 10 and viewHeight 320 give rows 0 to 13, since 330 / 24 = 13.
        int firstRow = Math.max(0, cameraY / CELL);
        int lastRow = Math.min(cells.rows - 1, (cameraY + viewHeight) / CELL);
        int firstCol = Math.max(0, cameraX / CELL);
        int lastCol = Math.min(cells.cols - 1, (cameraX + viewWidth) / CELL);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                int image = imageFor(cells.tiles[r * cells.cols + c]);
                if (image >= 0) {
                    g.drawImage(tiles.getImage(image), c * CELL - cameraX, r * CELL - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** The tile set image to draw for tile t at the current tick, or -1 for none. */
    private int imageFor(int t) {
        if (t < 0) {
            return -1;
        }
        Grid grid = cells;
        for (int i = 0; i < grid.animCount; i++) {
            if (grid.animTile[i] != t) {
                continue;
            }
            // Zero frames marks a flicker entry: delay holds the period and phase holds the hidden
            // ticks. The period must be above 0, or the % throws.
            if (grid.animFrames[i] == 0) {
                // A flickering tile is hidden for the first ticks of every period.
                if (ticks % grid.animDelay[i] < grid.animPhase[i]) {
                    return -1;
                }
            } else {
                // Example: phase 1, 4 frames, delay 5, tick 12 gives (1 + 12 / 5) % 4 = 3, so
                // image t + 3.
                int delay = grid.animDelay[i] > 0 ? grid.animDelay[i] : frameDelay;
                t += (grid.animPhase[i] + ticks / delay) % grid.animFrames[i];
            }
            // Only the first entry for a tile applies.
            break;
        }
        // Ids past the tile set wrap round. The tile set must have at least one image, or this
        // divides by zero.
        return t % tiles.getImageCount();
    }

    public void dispose() {
        if (tiles != null) {
            tiles.release();
        }
        tiles = null;
        cells = null;
    }

    /** Map width in pixels. */
    public int getWidth() {
        return cells.cols * CELL;
    }

    /** Map height in pixels. */
    public int getHeight() {
        return cells.rows * CELL;
    }

    /** Centres the view on (x, y), kept inside the map and not left of GameConfig.leftLimit. */
    public void scrollTo(int x, int y) {
        // min runs before max, so when the map is narrower than the view, leftLimit wins over the
        // map edge. Example: a 200-pixel map in a 240 view gives -40 from min, then the max with
        // leftLimit.
        cameraX = Math.max(GameConfig.leftLimit, Math.min(x - (viewWidth >> 1), getWidth() - viewWidth));
        cameraY = Math.max(0, Math.min(y - (viewHeight >> 1), getHeight() - viewHeight));
    }

    public void setScrollX(int x) {
        cameraX = x;
    }

    public void setScrollY(int y) {
        cameraY = y;
    }

    /**
     * Every cell holding tile becomes replacement (-1 empties it), in the tile ids and in the type ids:
     * doors are tile ids, an NPC's talk trigger is a type id (64 times it is no trigger).
     */
    public void replaceTile(int tile, int replacement) {
        int[] t = cells.tiles;
        for (int i = 0; i < t.length; i++) {
            // The tile id and the type id of a cell are matched separately, so one call can change
            // either one or both.
            if (t[i] == tile) {
                t[i] = replacement;
            }
            if (cells.types[i] == tile) {
                cells.types[i] = replacement;
            }
        }
    }

    /** True when the box reaching w and h around (x, y) overlaps the view. */
    public static boolean isVisible(int x, int y, int w, int h) {
        return x + w > cameraX && x - w < cameraX + viewWidth && y + h > cameraY && y - h < cameraY + viewHeight;
    }

    private static int[] parseInts(String text) {
        int[] out = new int[64];
        int count = 0;
        int len = text.length();
        for (int i = 0; i < len; ) {
            char ch = text.charAt(i);
            // Every '-' must start a number: a '-' without digits after it makes parseInt throw.
            if (ch != '-' && (ch < '0' || ch > '9')) {
                i++;
                continue;
            }
            int start = i++;
            while (i < len && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                i++;
            }
            // Doubling keeps the copying linear however many numbers the entry holds.
            if (count == out.length) {
                int[] grown = new int[count * 2];
                System.arraycopy(out, 0, grown, 0, count);
                out = grown;
            }
            out[count++] = Integer.parseInt(text.substring(start, i));
        }
        int[] result = new int[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    /** The cells of a map: tile ids and type ids by row and column, and the map objects. */
    public static class Grid {
        public int rows;
        public int cols;
        int[] tiles;
        int[] types;
        int[][] objects;
        int animCount;
        /**
         * At most 32 animated or flickering tiles per grid; the 33rd add throws.
         */
        int[] animTile = new int[32];
        int[] animDelay = new int[32];
        int[] animPhase = new int[32];
        int[] animFrames = new int[32];

        /** Tile id of the cell, -1 outside the map. */
        public int tileAt(int row, int col) {
            if (row < 0 || col < 0 || row >= rows || col >= cols) {
                return -1;
            }
            return tiles[row * cols + col];
        }

        /** Type id of the cell, 0 outside the map. */
        public int typeAt(int row, int col) {
            if (row < 0 || col < 0 || row >= rows || col >= cols) {
                return 0;
            }
            return types[row * cols + col];
        }

        /**
         * Draws tile with the images tile .. tile + frames - 1 in turn, one every delay ticks,
         * starting phase images in.
         */
        public void animateTile(int tile, int delay, int phase, int frames) {
            if (frames > 0) {
                add(tile, delay, phase, frames);
            }
        }

        /** Hides tile for the first duration ticks of every period ticks. */
        public void flickerTile(int tile, int period, int duration) {
            add(tile, period, duration, 0);
        }

        private void add(int tile, int delay, int phase, int frames) {
            animTile[animCount] = tile;
            animDelay[animCount] = delay;
            animPhase[animCount] = phase;
            animFrames[animCount] = frames;
            animCount++;
        }

        /** The map objects, each {type, x, y} in pixels. */
        public int[][] getObjects() {
            return objects;
        }

        /**
         * {row, col} of the n-th cell (0 first, row by row) holding tile; the last one when there
         * are fewer, {-1, -1} when there is none.
         */
        public int[] findTile(int tile, int n) {
            int[] found = {-1, -1};
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] == tile) {
                    found[0] = i / cols;
                    found[1] = i % cols;
                    // n-- is tested before it drops, so n 0 stops at the first match. With fewer
                    // matches the last one found stays in found.
                    if (n-- == 0) {
                        break;
                    }
                }
            }
            return found;
        }
    }
}
