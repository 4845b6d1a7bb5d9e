package game;

public final class PollLoop implements Runnable {
    /**
     * running and label are set but never read in this class.
     */
    private boolean running;
    private String label;
    private boolean looping;

    public PollLoop() {
        running = false;
        looping = true;
        label = "";
    }

    @Override
    public final void run() {
        // Sleeps in 100 ms steps as long as looping stays true. An interrupt is the owner's request
        // to stop: it ends the loop.
        while (looping) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                looping = false;
            }
        }
    }
}
