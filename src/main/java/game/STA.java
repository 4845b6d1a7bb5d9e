package game;

import engine.core.ui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It builds the engine canvas and the core, runs the core's loading
 * step, sets the first state (4, the sound question) and runs the frame loop: each frame applies
 * the pending state and paints; key releases go to ActivationScreen.releaseKey.
 */
public final class STA extends MIDlet {
    /**
     * Set by the constructor, so it holds the MIDlet last built.
     */
    public static STA instance;
    ActivationScreen core;
    Canvas canvas;

    public STA() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again on every resume after pauseApp. The null check builds the canvas and
        // core only once, so a resume keeps the running game.
        if (core == null) {
            canvas = new Canvas() {
                protected void keyReleased(int code) {
                    super.keyReleased(code);
                    // The canvas's own release handling runs before the core hears of the key.
                    ActivationScreen.releaseKey(code);
                }
            };
            core = new ActivationScreen(canvas);
            core.loadResources(0);
            // Only queued; the frame loop applies it through applyPendingState.
            ActivationScreen.setState(4);
            canvas.frame = new Runnable() {
                public void run() {
                    core.applyPendingState();
                    core.paint(Canvas.graphics);
                }
            };
            Display.getDisplay(this).setCurrent(canvas);
        }
        // Runs on the first start and on every resume.
        Canvas.setActive(true);
    }

    protected void pauseApp() {
        // pauseApp and destroyApp do the same two steps.
        Canvas.setActive(false);
        ActivationScreen.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        Canvas.setActive(false);
        ActivationScreen.stopMusic();
    }
}
