package game;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import engine.core.ui.Canvas;
import game.ai.Enemy;

/**
 * Starts the game as the host does (STA.startApp), stops its loop thread and runs the frames one
 * by one, with keys pressed and released through the canvas as the host delivers them.
 */
public final class Play {
    public static STA sta;
    public static ActivationScreen core;

    public static synchronized void boot() {
        // Booted once for the whole run: every test class shares this one app, so state carries
        // over between classes.
        if (sta != null) {
            return;
        }
        Host.start();
        sta = new STA();
        sta.startApp();
        // With the loop stopped, frames run only through step(), so each test decides exactly how
        // many run.
        Canvas.setActive(false);
        // Gives the loop thread time to stop before frames are stepped by hand; an interrupt only
        // cuts the wait short.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        core = sta.core;
    }

    public static void frame() {
        sta.canvas.step();
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses the key, runs one frame, releases it. */
    public static void press(int key) {
        // One frame between press and release, so the game sees the key down for exactly one step.
        key("keyPressed", key);
        frame();
        key("keyReleased", key);
    }

    /** Holds the key down for n frames, then releases it. */
    public static void hold(int key, int n) {
        key("keyPressed", key);
        frames(n);
        key("keyReleased", key);
    }

    /** Loads the stage as the map screen does, with the quest at id/step, and plays until it stands. */
    public static GameScene load(int stage, int id, int step) {
        core.stopScript();
        Strings.questId = id;
        Strings.questStep = step;
        GameConfig.stage = stage;
        // With loadStep -1 and pending state 5, the scene starts loading on the next frame; 30
        // frames cover the 12 that loading takes.
        core.gameScene.loadStep = -1;
        core.gameScene.setPendingState(5);
        ActivationScreen.setState(6);
        frames(30);
        return core.gameScene;
    }

    /** Fire, a frame at a time, while a script runs; the script has ended after it. */
    public static void playScript() {
        // At most 600 presses, so a script that never ends fails the assertion instead of hanging.
        for (int i = 0; i < 600 && core.scriptRunning; i++) {
            press(-5);
        }
        assertFalse(core.scriptRunning);
    }

    /** The slot of the first enemy of the type in the scene. */
    public static int slot(GameScene s, int type) {
        int i = 0;
        // The type must be in the scene, or the index runs past the array and throws.
        while (s.enemies[i] == null || s.enemies[i].type2 != type) {
            i++;
        }
        return i;
    }

    /** Puts the enemy back whole into slot k with 1 hp, dx in front of the player, and fires at it. */
    public static void fireAt(GameScene s, int k, Enemy e, int dx) {
        s.enemies[k] = e;
        e.setEnabled(true);
        e.boundsDisabled = false;
        e.setHitSize(35, 20);
        e.aiState = 0;
        e.hp = 1;
        // Direction 2 faces toward smaller x, so dx is taken off to stay in front; e.g. x 100 and
        // dx 30 give 70.
        e.setPosition(s.player.getX() + (s.player.getDirection() == 2 ? -dx : dx), s.player.getY());
        press(-5);
    }

    /** Runs frames until the core is in the state, at most max frames; returns whether it got there. */
    public static boolean until(int state, int max) {
        // The state is checked before each frame, so no frame runs if the core is already there.
        for (int i = 0; i < max && ActivationScreen.state != state; i++) {
            frame();
        }
        return ActivationScreen.state == state;
    }

    private static void key(String name, int code) {
        try {
            // invoke dispatches to STA's override of keyReleased as the host's call does
            Method m = Canvas.class.getDeclaredMethod(name, new Class[] {int.class});
            m.setAccessible(true);
            m.invoke(sta.canvas, new Object[] {new Integer(code)});
        } catch (Exception e) {
            // Wraps reflection failures so callers need not declare them.
            throw new RuntimeException(e);
        }
    }
}
