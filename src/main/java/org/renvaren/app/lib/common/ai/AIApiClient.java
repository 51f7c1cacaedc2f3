package org.renvaren.app.lib.common.ai;

import app.annotations.FieldNameStrategy;

import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for an AI provider, on the provider's base URL.
 */
public class AIApiClient {

    /**
     * A new Retrofit client is built on every call, on the provider's base URL as it stands at
     * that moment.
     */
    public static Retrofit getAIServiceRetrofit(AIProvider aiProvider) {
        String baseUrl = aiProvider.getBaseUrl();
        // Retrofit needs a base URL that ends in a slash.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        // Gson names fields through FieldNameStrategy, so typed request and reply classes follow
        // that strategy rather than their Java field names.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setFieldNamingStrategy(new FieldNameStrategy()).create()))
                .build();
    }
}
