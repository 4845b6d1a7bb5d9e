package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** First run: the sound question, the cover, then the main menu. */
    @Test
    public void startLeadsThroughSoundPromptAndCoverToMenu() {
        Play.boot();
        ActivationScreen.setState(4);
        assertTrue(Play.until(4, 5));
        Play.frames(3);
        Play.press(-6);
        assertTrue(Play.until(0, 50));
        Play.frames(5);
        Play.press(53);
        assertTrue(Play.until(2, 200));
    }
}
