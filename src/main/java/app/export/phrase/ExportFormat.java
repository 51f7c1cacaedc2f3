/*
 * Lists the export formats with their text labels and maps each label back to its constant; TAB's
 * label is "phrases", so a label need not match the constant name.
 */
package app.export.phrase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExportFormat {
  NONE("none"),
  DOCX("docx"),
  AENEAS("aeneas"),
  CSV("csv"),
  TAB("phrases");

  private static final Map lookup = new HashMap();
  static {
    for (ExportFormat s : EnumSet.allOf(ExportFormat.class))
      lookup.put(s.getLabel(), s);
  }

  private final String label;

  ExportFormat(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
