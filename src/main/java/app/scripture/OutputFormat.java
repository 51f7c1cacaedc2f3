/*
 * Names the two output formats; the constants carry no other data.
 */
package app.scripture;

public enum OutputFormat {
   SFM, HTML;
}
