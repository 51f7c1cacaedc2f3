/*
 * Builds one shared Retrofit instance lazily on first use and creates AudioDownloadService proxies
 * from it. The OkHttp client waits up to 60 seconds both to connect and to read, and responses can
 * be converted with Gson. Streamed downloads pass absolute URLs, which take the place of the base
 * URL.
 */
package app.media.compose;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class RetrofitClient {

    private static Retrofit retrofit = null;

    public static AudioDownloadService createAudioService() {
        return buildRetrofit().create(AudioDownloadService.class);
    }


    private static Retrofit buildRetrofit() {
        if (retrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://example.com/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
        }
        return retrofit;
    }
}
