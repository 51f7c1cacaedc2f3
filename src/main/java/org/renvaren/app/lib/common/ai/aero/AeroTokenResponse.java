package org.renvaren.app.lib.common.ai.aero;

import app.annotations.FieldName;

import app.html.StringUtils;

/**
 * SPEC: Represents the authentication token returned by the Aero API.
 * MISC: Retrofit maps the JSON response body into this POJO.
 */
public class AeroTokenResponse {

  /**
   * Stored by the manager as the provider's API key, which then feeds the auth headers.
   */
  @FieldName("access_token")
  private String mAccessToken;

  /** Access token string. */
  public String getAccessToken() {
    return mAccessToken;
  }

  /** True if the token is present. */
  public boolean hasAccessToken() {
    // An empty token counts as missing, so the token request is reported as failed.
    return StringUtils.isNotEmpty(mAccessToken);
  }
}
