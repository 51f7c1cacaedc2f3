package app.landatro;

import app.annotations.FieldNameStrategy;
import app.html.StringUtils;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class ApiClient {

    private static final String API_URL = "https://api.landatro.com/v1/";
    private static Retrofit retrofit = null;
    private static String baseUrl = API_URL;

    /**
     * The catalogue's "base-url" feature points later requests at another server, e.g. one on
     * this machine; an empty value keeps the API's own address. A changed address builds the
     * client again on the next call.
     */
    public static void setBaseUrl(String url) {
        String value = StringUtils.isNotEmpty(url) ? url : API_URL;
        if (!value.equals(baseUrl)) {
            baseUrl = value;
            retrofit = null;
        }
    }

    /**
     * Read and connect waits are both capped at 60 seconds.
     */
    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.connectTimeout(60, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Built on first call and reused afterwards, so every BibleApi shares this HTTP client and
     * base URL.
     */
    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            OkHttpClient httpClient = createHttpClient();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setFieldNamingStrategy(new FieldNameStrategy()).create()))
                    .client(httpClient)
                    .build();
        }
        return retrofit;
    }

    public static BibleApi getBibleApi() {
        return getRetrofit().create(BibleApi.class);
    }
}
