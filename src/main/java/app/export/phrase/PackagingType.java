/*
 * Offers two packaging choices, app data and other, each with a text label that a static block
 * maps back to its constant at class initialization.
 */
package app.export.phrase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PackagingType {
  APP_DATA("app-data"),
  OTHER("other");

  private static final Map lookup = new HashMap();
  static {
    for (PackagingType s : EnumSet.allOf(PackagingType.class))
      lookup.put(s.getLabel(), s);
  }

  private final String label;

  PackagingType(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
