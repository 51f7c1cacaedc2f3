/*
 * Lists the shift modes, each with a lowercase label that a static block maps back to its
 * constant; ExportSettings starts with PERCENT_50 and a rate of 50.0.
 */
package app.export.phrase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ShiftMode {
  NONE("none"),
  PERCENT("percent"),
  PERCENT_50("percent50"),
  AFTER_CURRENT("aftercurrent"),
  BEFORE_NEXT("beforenext"),
  RATE("rate");

  private static final Map lookup = new HashMap();
  static {
    for (ShiftMode s : EnumSet.allOf(ShiftMode.class))
      lookup.put(s.getLabel(), s);
  }

  private final String label;

  ShiftMode(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
