package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game and its story screens, the map screen, stage loading, and the doors between stages. */
public class StoryMapDoorsTest {
    @BeforeClass
    public static void boot() {
        Play.boot();
        // the start as a user sees it (the menu draws what the prompt and the cover load)
        ActivationScreen.setState(4);
        Play.frames(3);
        Play.press(-6);
        Play.until(0, 50);
        Play.press(53);
        Play.until(2, 200);
    }

    private static void newGameFromMenu() {
        // Any script left running is stopped before the menu state is set.
        Play.core.stopScript();
        ActivationScreen.setState(2);
        // 15 frames let the menu show; fire on its first row starts a new game.
        Play.frames(15);
        Play.press(-5);
    }

    /** Loads the stage as the map or a door does; returns the loading steps seen, one a frame. */
    private static String load(int stage) {
        Play.core.stopScript();
        Strings.questId = 7;
        Strings.questStep = 3;
        GameConfig.stage = stage;
        Play.core.gameScene.loadStep = 0;
        Play.core.gameScene.setPendingState(5);
        ActivationScreen.setState(6);
        StringBuffer steps = new StringBuffer();
        // Twelve frames record the switch, steps 1..10 and the first frame of play, one value
        // each.
        for (int i = 0; i < 12; i++) {
            Play.frame();
            steps.append(Play.core.gameScene.loadStep).append(' ');
        }
        return steps.toString();
    }

    /** The map screen over the stage, map points 0..2 open, the cursor on the point. */
    private static void openMap(int stage, int point) {
        GameScreen screen = Play.core.subScreen;
        for (int i = 0; i < 20; i++) {
            // Points 0..2 are cleared and the rest are not, so point 3 stays locked.
            screen.cleared[i] = i < 3;
        }
        load(stage);
        // State 14 is the map screen.
        ActivationScreen.setState(14);
        Play.frames(3);
        screen.setSelected(point);
    }

    /**
     * Holds right, 10 frames at a time, until the stage or the app state changes; a stage it
     * enters loads whole, so that no later load starts over a half-built one.
     */
    private static void walkRight() {
        int stage = GameConfig.stage;
        // At most 40 holds, ending early once the stage or the state changes; the 12 frames after
        // let a new stage finish loading.
        for (int i = 0; i < 40 && GameConfig.stage == stage && ActivationScreen.state == 6; i++) {
            Play.hold(-4, 10);
        }
        Play.frames(12);
    }

    @Test
    public void newGamePlaysDialogueAndStoryThenFirstStage() {
        newGameFromMenu();
        // The dialogue (state 17) must start within 3 frames.
        assertTrue(Play.until(17, 3));
        // three dialogue entries (raw 9), each turned with fire; then the fade starts script 0
        for (int i = 0; i < 20 && ActivationScreen.state == 17; i++) {
            Play.frames(5);
            Play.press(-5);
        }
        assertEquals(15, ActivationScreen.state);
        // the story (raw 161) shows its text, then a key ends it
        for (int i = 0; i < 30 && ActivationScreen.state == 15; i++) {
            Play.frames(5);
            Play.press(-5);
        }
        assertEquals(6, ActivationScreen.state);
        Play.frames(12);
        assertEquals(0, GameConfig.stage);
        assertEquals(0, Play.core.gameScene.loadStep);
    }

    @Test
    public void mapCursorFollowsLinksAndFireLoadsThePoint() {
        openMap(3, 0);
        // Up twice and down once from point 0; fire then loads stage 4.
        Play.press(-1);
        Play.press(-1);
        Play.press(-2);
        Play.press(-5);
        assertTrue(Play.until(6, 2));
        assertEquals(4, GameConfig.stage);
    }

    @Test
    public void loadingRunsOneStepAFrameThenPlay() {
        // the first frame switches the scene to loading; steps 0..10 follow, then play
        assertEquals("0 1 2 3 4 5 6 7 8 9 10 0 ", load(5));
        assertEquals(6, ActivationScreen.state);
        // the player walks in by itself, then follows the keys
        Play.frames(10);
        Play.hold(-4, 10);
        assertTrue(Play.core.gameScene.player.getX() > 100);
    }

    @Test
    public void doorOnLeadsToTheNextStage() {
        load(4);
        walkRight();
        assertEquals(5, GameConfig.stage);
        // returnStage keeps the stage the door was taken from.
        assertEquals(4, GameConfig.returnStage);
        assertEquals(6, ActivationScreen.state);
    }

    @Test
    public void lastStageOfAnAreaExitsToTheMapAndTheLastStageWraps() {
        load(10);
        walkRight();
        assertEquals(14, ActivationScreen.state);
        // Stage 83 is the last stage, and its door leads to stage 0.
        load(83);
        walkRight();
        assertEquals(0, GameConfig.stage);
    }

    @Test
    public void theDoorsBeforeTheBossStagesLeadThereOnlyWhileTheirQuestsRun() {
        // With no quest running there, stage 22's door exits to the map; with quest 22 at step 2,
        // stage 27's door leads on to 28.
        load(22);
        walkRight();
        assertEquals(14, ActivationScreen.state);
        Play.load(27, 22, 2);
        walkRight();
        assertEquals(28, GameConfig.stage);
    }

    @Test
    public void newGameAfterPlayLoadsTheFirstStageAgain() {
        load(5);
        newGameFromMenu();
        for (int i = 0; i < 60 && ActivationScreen.state != 6; i++) {
            Play.frames(5);
            // Alternating the two keys passes whatever each screen waits for, at most 60 rounds,
            // until play starts.
            Play.press(48);
            Play.press(-6);
        }
        Play.frames(12);
        assertEquals(0, GameConfig.stage);
    }

    @Test
    public void lockedMapPointIsPassedOver() {
        openMap(7, 2);
        // left leads to the port, map point 3, still locked: fire loads point 2's stage
        Play.press(-3);
        Play.press(-5);
        assertEquals(7, GameConfig.stage);
        // the boss of stage 10 opens it: TownBossTest
    }
}
