package game.ai;

public final class ActorFactory {

    /**
     * Builds an Enemy of the given type; ownsImage gives it its own ground-shadow image.
     */
    public static Enemy create(int type, boolean ownsImage) {
        return new Enemy(type, ownsImage);
    }       
	
}
