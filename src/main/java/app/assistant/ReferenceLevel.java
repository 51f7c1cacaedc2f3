/*
 * Three levels of reference detail, each with a string key. fromKey looks keys up in a map filled
 * once by the static block and returns null for null or unknown keys.
 */
package app.assistant;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReferenceLevel {
  CHAPTER("chapter"),
  VERSE("verse"),
  VERSES("verses");

  private final String key;
  private final static Map keyMap;

  ReferenceLevel(String value) {
    this.key = value;
  }

  public String getKey() {
    return key;
  }

  public static ReferenceLevel fromKey(String key) {
    if (key != null) {
      return (ReferenceLevel) keyMap.get(key);
    }
    else {
      return null;
    }
  }

  static {
    keyMap = new HashMap();
    for (var value : EnumSet.allOf(ReferenceLevel.class)) {
      keyMap.put(value.getKey(), value);
    }
  }
}
