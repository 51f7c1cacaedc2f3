package app.extras;

/**
 * Extra data a keyboard event carries beside its own settings; TextEvent creates one per event.
 */
public class ExtraData {
}
