/*
 * Builds Retrofit clients for ServiceAPI, with every call creating a new OkHttpClient and Retrofit
 * instance that uses a Gson converter. The variants differ in base URL, timeouts and headers. They
 * are a plain client, one that adds a bearer token plus fixed channel and key headers, one aimed
 * at Constant.resquestUrl instead of Constant.getBaseUrl(), and one with only the channel and key
 * headers. Nothing is cached between calls, so each caller gets its own client.
 */
package com.talvirix.mealtemple.api;

import android.content.Context;

import com.talvirix.mealtemple.util.Util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitGenerator {

    /**
     * No interceptor, so requests carry no auth or extra headers; read and connect timeouts are 30
     * seconds and the write timeout keeps OkHttp's default.
     */
    public static ServiceAPI createService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS);
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constant.getBaseUrl());
        retrofitBuilder.client(builder.build());
        return retrofitBuilder.build().create(ServiceAPI.class);
    }
    public static ServiceAPI createServiceWithAuth(Context context) {
        // The token is read once here and captured, so a token stored later takes effect only
        // through a new service from this method.
        final String authToken = "Bearer " + Util.getString("token", context);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // header() replaces any existing value of the same name, and copying the method
                // and body lets POST and PUT bodies pass through unchanged.
                Request.Builder request = original.newBuilder()
                        .header("Content-Type", "application/json")
                        .header("Authorization", authToken)
                        .header("channel", "Kiwi-go Taxi")
                        .header("key", "YOUR_API_KEY")
                        .method(original.method(), original.body());

                Request newRequest = request.build();
                return chain.proceed(newRequest);
            }
        });
        // Twice the timeouts used by the other variants.
        builder.readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS);
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constant.getBaseUrl());
        retrofitBuilder.client(builder.build());
        return retrofitBuilder.build().create(ServiceAPI.class);
    }
    /**
     * Same as createService but against Constant.resquestUrl; Retrofit rejects a base URL whose
     * path does not end in a slash.
     */
    public static ServiceAPI createBaseUrl() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS);
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constant.resquestUrl);
        retrofitBuilder.client(builder.build());
        return retrofitBuilder.build().create(ServiceAPI.class);
    }
    /**
     * Adds only the channel and key headers, with no Authorization or Content-Type.
     */
    public static ServiceAPI createServiceWithHeader() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder request = original.newBuilder()
                        .header("channel", "Kiwi-go Taxi")
                        .header("key", "YOUR_API_KEY")
                        .method(original.method(), original.body());
                Request newRequest = request.build();
                return chain.proceed(newRequest);
            }
        });
        builder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS);
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Constant.getBaseUrl());
        retrofitBuilder.client(builder.build());
        return retrofitBuilder.build().create(ServiceAPI.class);
    }

}
