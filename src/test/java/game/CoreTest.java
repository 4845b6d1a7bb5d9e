package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.vm.ScriptVm;
import engine.core.ui.Canvas;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The core as STA builds it: the script program's host calls (the activation flow: ActivationTest). */
public class CoreTest {
    private static ActivationScreen core;

    @BeforeClass
    public static void boot() {
        Host.start();
        core = new ActivationScreen(new Canvas());
        core.loadResources(0);
    }

    @After
    public void reset() {
        core.stopSound();
        core.subScreen.closePrompt();
    }

    @Test
    public void npcEventHandsInItsQuest() {
        Strings.questId = 7;
        Strings.questStep = 1;
        GameScreen.gold = 0;
        ScriptVm.sharedRegs[2] = 12;
        // GameScene's startEvent(5, true): the gadget seller, quest 7 done
        core.playSound(5, true);
        assertEquals(1, core.promptMode);
        assertFalse(core.pager.active);
        // the dialogue ends, then the reward prompt (GameScreen's nextStep each time)
        core.resumeSound();
        core.refreshSound();
        assertEquals(1000, GameScreen.gold);
        core.resumeSound();
        core.refreshSound();
        assertEquals(8, Strings.questId);
        assertEquals(3, Strings.questStep);
        assertEquals(4, core.promptMode);
        assertEquals(0, Strings.menuIndex);
    }
}
