/*
 * Defines the aligner choices, each tied to a lowercase label, and a static block indexes every
 * constant by that label at class initialization.
 */
package app.export.phrase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AlignerType {
  AENEAS("aeneas"),
  AERO("aero");

  private static final Map lookup = new HashMap();
  static {
    for (AlignerType s : EnumSet.allOf(AlignerType.class))
      lookup.put(s.getLabel(), s);
  }

  private final String label;

  AlignerType(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
