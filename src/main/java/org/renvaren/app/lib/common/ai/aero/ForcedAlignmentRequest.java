package org.renvaren.app.lib.common.ai.aero;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.renvaren.app.lib.common.ai.AIParts;

/**
 * Payload for requesting Aero forced alignment.
 * SPEC: Carries romanization/s3_upload flags, the MMS language code, and reference phrase segments.
 * MISC: Converted to multipart form data by {@link #toPartMap()} for the Retrofit multipart call.
 */
public class ForcedAlignmentRequest {

  /**
   * All fields are final; an instance is built once per alignment job.
   */
  private final boolean mRomanize;
  private final boolean mS3Upload;
  private final String mMmsLang;
  /**
   * Nested shape: an outer list of segments, each a list of {key, text} maps.
   */
  private final List<List<Map<String, String>>> mRefTexts;

  public ForcedAlignmentRequest(boolean romanize, boolean s3Upload, String mmsLang, List<List<Map<String, String>>> refTexts) {
    mRomanize = romanize;
    mS3Upload = s3Upload;
    mMmsLang = mmsLang;
    mRefTexts = refTexts;
  }

  /**
   * Convert this request object into Retrofit multipart form parts.
   * MISC: ref_texts is JSON-encoded under a single part key.
   *
   * @return multipart map for use with Retrofit PartMap
   */
  public Map<String, RequestBody> toPartMap() {
    // A HashMap means part order is not fixed; each field goes by name, so order does not matter.
    Map<String, RequestBody> parts = new HashMap<>();
    Gson gson = new Gson();
    AIParts.put(parts, "romanize", mRomanize);
    AIParts.put(parts, "s3_upload", mS3Upload);
    AIParts.put(parts, "mms_lang", mMmsLang);
    // ref_texts is sent as one JSON string part instead of one part per phrase, which keeps the
    // nested list shape.
    AIParts.putJson(parts, "ref_texts", mRefTexts, gson);

    return parts;
  }
}
