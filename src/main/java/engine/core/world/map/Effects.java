package engine.core.world.map;

import engine.core.gfx.map.TileMap;
import game.GameConfig;
import game.sprite.Sprite;

/**
 * The per-frame map physics of an actor whose position is its feet: it moves by its velocity,
 * no further than the map's ends, lands on floor cells and otherwise falls with gravity.
 * <p>
 * The feet of an actor standing on a floor cell are inside that cell's row: 12 pixels down for
 * the flat tiles 0..4 and 16..21 and the door tiles 50..53; on the slope tiles 8..15 the height
 * follows the slope, as Sprite.placeOnMap measures it.
 */
public final class Effects {

    /** How far the feet may step up or down a slope while walking. */
    private static final int STEP = 12;

    private Effects() {
    }

    public static void apply(Sprite actor, TileMap map) {
        // Inactive actors are neither moved nor pulled by gravity.
        if (!actor.active) {
            return;
        }
        int oldY = actor.getY();
        actor.moveByVelocity();
        // The map's ends are walls: the feet stay half a cell inside them.
        int x = Math.max(TileMap.CELL >> 1, Math.min(actor.getX(), map.getWidth() - (TileMap.CELL >> 1)));
        actor.setX(x);
        int y = actor.getY();
        int vy = actor.getVelocityY();
        // A rising actor passes up through floors.
        if (vy >= 0) {
            // The window spans the whole path from the old y to the new y, so a fast fall cannot
            // skip a floor. The extra STEP above lets a walker climb a slope, and the STEP below
            // (only when vy is 0) keeps a walker on a falling slope.
            int top = Math.min(oldY, y) - STEP;
            int bottom = vy == 0 ? y + STEP : y;
            int col = x / TileMap.CELL;
            // Rows are scanned from the top down, so the highest floor in the window wins. A top
            // above the map starts at row 0.
            for (int row = Math.max(0, top / TileMap.CELL - 1); row <= bottom / TileMap.CELL; row++) {
                int floor = surface(map.cells.tileAt(row, col), row, x - col * TileMap.CELL);
                if (floor >= 0 && floor >= top && floor <= bottom) {
                    actor.setY(floor);
                    actor.setVelocityY(0);
                    // The landing is what gives the actor its jump back.
                    actor.onGround = true;
                    actor.placeOnMap(map);
                    return;
                }
            }
        }
        // With no floor found, gravity adds to the fall every frame; onGround is left as it is.
        actor.setVelocityY(vy + GameConfig.gravity);
        actor.placeOnMap(map);
    }

    /** World y of the floor of tile in row at dx pixels into its cell, -1 when it has none there. */
    private static int surface(int tile, int row, int dx) {
        int half = TileMap.CELL >> 1;
        int offset;
        if (tile >= 0 && tile <= 4 || tile >= 16 && tile <= 21 || tile >= 50 && tile <= 53) {
            offset = half;
        } else if ((tile == 9 || tile == 10) && dx >= half) {
            // Offsets are measured from the top of the cell's row, and dx from the cell's left
            // edge. Example: tile 12 at dx 4 lies 17 pixels down.
            offset = TileMap.CELL - (dx - half) + 1;
        } else if ((tile == 8 || tile == 11) && dx <= half) {
            offset = 13 - dx;
        } else if ((tile == 13 || tile == 14) && dx >= half) {
            offset = 22 - dx;
        } else if ((tile == 12 || tile == 15) && dx <= half) {
            offset = 13 + dx;
        } else {
            return -1;
        }
        return row * TileMap.CELL + offset;
    }
}
