/*
 * Three compression modes as plain constants, with no text value or lookup attached.
 */
package app.audio;

public enum CompressionType {
    NONE,
    SIMPLE,
    COMPRESS
}
