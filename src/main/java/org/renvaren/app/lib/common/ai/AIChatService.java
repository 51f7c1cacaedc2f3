package org.renvaren.app.lib.common.ai;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * A chat request whose reply is streamed as server-sent events; the path is relative to the
 * provider's base URL.
 */
public interface AIChatService {

    @Streaming
    @POST
    Call<ResponseBody> sendChat(@Url String path, @HeaderMap Map<String, String> headers, @Body RequestBody body);
}
