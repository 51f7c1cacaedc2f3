/*
 * Names three timing modes, none, fixed and auto, each labelled for lookup; ExportSettings uses
 * AUTO_DETECT for its long and short profiles and NONE for alignment and slicing.
 */
package app.export.phrase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TimingMode {
  NONE("none"),
  FIXED_LENGTH("fixed"),
  AUTO_DETECT("auto");

  private static final Map lookup = new HashMap();
  static {
    for (TimingMode s : EnumSet.allOf(TimingMode.class))
      lookup.put(s.getLabel(), s);
  }

  private final String label;

  TimingMode(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
