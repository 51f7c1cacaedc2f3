package app.audio;

/**
 * Marker interface for processing context
 */
public interface ProcessContext {
}
