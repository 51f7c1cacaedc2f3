/*
 * Chooses how declarations and rules are laid out when serialized: on one line, on several lines,
 * or on one line with var() references.
 */
package app.css;

public enum OutputFormat {
    SINGLE_LINE,
    MULTI_LINE,
    CSS_VARS;
}
