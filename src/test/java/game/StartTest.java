package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.ui.Canvas;
import game.ai.EnemyAi;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    /** First run: the sound question (yes: sound on), the cover, then the main menu. */
    @Test
    public void startLeadsThroughSoundPromptAndCoverToMenu() {
        // All tests share one booted app; state 4 restarts each one from the sound prompt.
        ActivationScreen.setState(4);
        assertTrue(Play.until(4, 5));
        Play.frames(3);
        Play.press(-6);
        assertTrue(EnemyAi.autoMove);
        assertEquals(50, Canvas.volume);
        // The cover comes within 50 frames; after a key, the menu comes within 200.
        assertTrue(Play.until(0, 50));
        Play.frames(5);
        Play.press(53);
        assertTrue(Play.until(2, 200));
    }

    /** "No" (right flips the choice) leaves the sound off; the cover waits for a key. */
    @Test
    public void noSoundAndTheCoverWaitsForAKey() {
        ActivationScreen.setState(4);
        assertTrue(Play.until(4, 5));
        Play.press(-4);
        Play.press(-5);
        assertFalse(EnemyAi.autoMove);
        assertEquals(0, Canvas.volume);
        // 300 frames with no key: the cover must still be waiting in state 0.
        assertFalse(Play.until(2, 300));
        assertEquals(0, ActivationScreen.state);
    }
}
