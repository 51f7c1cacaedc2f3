package org.renvaren.app.lib.common.ai.aero;

import app.annotations.FieldName;

import app.html.StringUtils;

/**
 * Response returned when Aero accepts a forced alignment job.
 * SPEC: Holds the task identifier callers poll via {@link AeroService#getAlignmentStatus}.
 * MISC: The {@code task_id} field is mapped to this POJO; missing ids are invalid.
 */
public class AeroTaskResponse {

  /**
   * Task id that the status endpoint takes as a path segment.
   */
  @FieldName("task_id")
  private String mTaskId;

  public String getTaskId() {
    return mTaskId;
  }

  /**
   * Null and empty ids are both treated as invalid.
   */
  public boolean hasTaskId() {
    return StringUtils.isNotEmpty(mTaskId);
  }
}
