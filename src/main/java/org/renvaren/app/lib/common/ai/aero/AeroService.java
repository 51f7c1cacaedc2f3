package org.renvaren.app.lib.common.ai.aero;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/**
 * Aero audio-segment alignment (forced alignment) API.
 *
 * Purpose:
 * - Provide Retrofit bindings for the Aero endpoints used to submit audio + reference phrases
 *   for forced alignment and to check job status.
 *
 * Implementation notes:
 * - The force-alignment endpoint accepts multipart form data (audio file + phrase metadata).
 * - The status endpoint is polled by the caller until the job completes.
 * - Header maps carry authentication.
 */
public interface AeroService {
  /**
   * Token exchange endpoint.
   *
   * @param username user credentials (form field)
   * @param password user credentials (form field)
   * @return token response with access key
   */
  @FormUrlEncoded
  @POST("token")
  Call<AeroTokenResponse> getToken(@Field("username") String username, @Field("password") String password);

  /**
   * Request a forced alignment job for the provided audio and segment metadata.
   *
   * @param headers authentication headers
   * @param parts   multipart form fields describing the reference segments
   * @param filePart audio file to align against the phrases
   * @return task response containing the job identifier
   */
  @Multipart
  @POST("force_alignment")
  Call<AeroTaskResponse> forceAlignment(@HeaderMap Map<String, String> headers, @PartMap Map<String, RequestBody> parts, @Part MultipartBody.Part filePart);

  /**
   * Get job status and results for a forced alignment request.
   *
   * @param headers authentication headers
   * @param taskId  job identifier returned by {@link #forceAlignment}
   * @return alignment status and (when complete) aligned segments
   */
  @GET("force_alignment_status/{taskId}")
  Call<AeroAlignmentResponse> getAlignmentStatus(@HeaderMap Map<String, String> headers, @Path("taskId") String taskId);

  /**
   * Languages list; each entry says whether MMS ASR is supported.
   */
  @GET("languages")
  Call<List<AeroLanguage>> getLanguages(@HeaderMap Map<String, String> headers);
}
