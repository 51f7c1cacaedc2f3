package app.html2;

/**
 * Enumerates the output formats
 */
public enum OutputFormat  {
  /**
   * Reordering these constants changes their ordinal values and comparison results.
   */
  APP,
  EPUB,
  HTML,
  PARTIAL_HTML
}
