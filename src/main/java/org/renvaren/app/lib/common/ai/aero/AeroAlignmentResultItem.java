/*
 * Holds one aligned segment from a finished job and renders it as a timing-file line of start
 * time, end time and a filename-derived label, separated by tabs.
 */
package org.renvaren.app.lib.common.ai.aero;

import app.annotations.FieldName;

import app.html.StringUtils;

public class AeroAlignmentResultItem {

  @FieldName("asr_transcription")
  private String mAsrTranscription;

  @FieldName("end")
  private double mEnd;

  @FieldName("filename")
  private String mFilename;

  @FieldName("match_score")
  private int mMatchScore;

  @FieldName("source_file")
  private String mSourceFile;

  @FieldName("start")
  private double mStart;

  @FieldName("text")
  private String mText;

  public String getAsrTranscription() {
    return mAsrTranscription;
  }

  public double getEnd() {
    return mEnd;
  }

  public String getFilename() {
    return mFilename;
  }

  /**
   * The label comes from the filename field through StringUtils.labelFromFilename, not from the
   * text field.
   */
  public String getLabel() {
    return StringUtils.labelFromFilename(mFilename);
  }

  /**
   * Start and end each pass through StringUtils.formatDecimal with the argument 3, giving start,
   * end and label in that order.
   */
  public String getLineForTimingFile() {
    return StringUtils.formatDecimal(getStart(), 3) + "\t"
            + StringUtils.formatDecimal(getEnd(), 3) + "\t"
            + getLabel();
  }

  public int getMatchScore() {
    return mMatchScore;
  }

  public String getSourceFile() {
    return mSourceFile;
  }

  public double getStart() {
    return mStart;
  }

  public String getText() {
    return mText;
  }
}
