package game;

import engine.core.ui.ActivationInfo;
import engine.core.ui.Canvas;

/**
 * The core's own hooks: around every state change it stops the music of the state left and
 * starts the music of the state entered; once a frame it counts the state's ticks and polls the
 * activation request.
 */
final class StateHandler {
    private ActivationScreen host;

    StateHandler(ActivationScreen host) {
        this.host = host;
    }

    void onLeave() {
        ActivationScreen.stopMusic();
    }

    void onEnter() {
        host.playStateMusic();
    }

    void tick() {
        // Counted every frame, whatever the state.
        ActivationScreen.stateTicks++;
        // State 121 waits for the answer of the request sent on entering it. The answer moves
        // it on to 122, and the keys switched off for the request come back.
        if (ActivationScreen.state == 121 && ActivationInfo.getMessage() != null) {
            // Keys come back before the state changes, so 122 starts with them on.
            Canvas.setKeyEnabled(true);
            // Until the answer arrives, the state stays at 121 and keys stay off.
            ActivationScreen.setState(122);
        }
    }
}
