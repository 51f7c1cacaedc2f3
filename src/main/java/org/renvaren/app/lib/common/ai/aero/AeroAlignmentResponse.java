/*
 * Holds one job-status reply, mapped from its "state" and "result" fields: the job state and, once
 * finished, the aligned segments.
 */
package org.renvaren.app.lib.common.ai.aero;

import app.annotations.FieldName;

import java.util.List;

public class AeroAlignmentResponse {

  @FieldName("result")
  private List<AeroAlignmentResultItem> mResults;

  @FieldName("state")
  private String mState;

  public List<AeroAlignmentResultItem> getResults() {
    return mResults;
  }

  public String getState() {
    return mState;
  }

  /**
   * An empty list still counts as results, giving a reported success with no timing lines.
   */
  public boolean hasResults() {
    return mResults != null;
  }
}
