/*
 * Holds one entry of the languages reply; AeroAIManager keeps entries whose is_mms_asr flag is
 * true and lists each by iso code and name.
 */
package org.renvaren.app.lib.common.ai.aero;

import app.annotations.FieldName;

/**
 * Represents a language available for ASR.
 */
public class AeroLanguage {

  @FieldName("iso")
  private String mIso;

  @FieldName("is_mms_asr")
  private boolean mMmsAsr;

  @FieldName("mms_asr_code")
  private String mMmsAsrCode;

  @FieldName("name")
  private String mName;

  public String getIsoCode() {
    return mIso;
  }

  public String getMmsAsrCode() {
    return mMmsAsrCode;
  }

  public String getName() {
    return mName;
  }

  /**
   * Reads the is_mms_asr field, which decides whether the language reaches the list.
   */
  public boolean isAsrSupported() {
    return mMmsAsr;
  }
}
