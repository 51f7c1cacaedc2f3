package app.player;

/**
 * Codes passed to a PositionListener.
 */
public abstract class PositionMode {
    /**
     * The class is abstract and holds only constants, so it is never instantiated.
     */
    public static final int PLAY = 0;
}
