package game.ai;

public final class ActorFactory {

    /**
     * Builds an Enemy of the given type with the follow flag.
     */
    public static Enemy create(int type, boolean ownsImage) {
        return new Enemy(type, ownsImage);
    }       
	
}
