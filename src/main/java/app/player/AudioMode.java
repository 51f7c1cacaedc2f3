package app.player;

/**
 * Whether the audio of the reading screen is switched on.
 */
public enum AudioMode {
    /**
     * Ordinals follow this order, OFF 0 and ON 1; reordering the constants changes them.
     */
    OFF,
    ON
}
