/*
 * Load outcomes; AudioService resets its status to NONE when adding an asset, file or URI.
 */
package app.media.compose;

public enum PrepareResult {

    NONE,

    FILE_NOT_FOUND,

    IO_ERROR
}
