/*
 * Distinguishes several tasks ("tasks") from a single job ("job"); a static block indexes every
 * constant by its label when the class loads.
 */
package app.export.phrase;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum JobMode {
  MULTIPLE_TASKS("tasks"),
  SINGLE_JOB("job");

  private static final Map lookup = new HashMap();
  static {
    for (JobMode s : EnumSet.allOf(JobMode.class))
      lookup.put(s.getLabel(), s);
  }

  private final String label;

  JobMode(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
