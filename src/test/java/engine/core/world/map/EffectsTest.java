package engine.core.world.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.core.gfx.map.TileMap;
import engine.core.gfx.map.TileMapTest;
import game.sprite.Sprite;

import org.junit.Test;

public class EffectsTest {

    @Test
    public void fallingActorLandsOnTheFloorRow() {
        TileMap map = TileMapTest.testMap();
        Sprite actor = new Sprite();
        // From far above the map's top row, past its empty cells: gravity (3 a frame) would pass
        // 20 before the floor, and the fall is capped.
        actor.setPosition(12, -200);
        int fastest = 0;
        // At most 40 frames, so a missed landing fails instead of looping on.
        for (int i = 0; i < 40 && !actor.onGround; i++) {
            Effects.apply(actor, map);
            // The largest fall speed seen shows the cap of 20.
            fastest = Math.max(fastest, actor.getVelocityY());
        }
        assertEquals(20, fastest);
        // Row 4 is flat floor: the feet rest 12 pixels into it.
        assertEquals(4 * 24 + 12, actor.getY());
        assertEquals(0, actor.getVelocityY());
        assertTrue(actor.onGround);
        assertEquals(1, actor.tileId);
    }
}
