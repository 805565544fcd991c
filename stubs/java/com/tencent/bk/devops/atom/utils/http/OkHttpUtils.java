// Stand-in for the plugin SDK (not the real SDK): plain HTTP calls that return the body text.
package com.tencent.bk.devops.atom.utils.http;

import com.tencent.bk.devops.atom.exception.AtomException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    private OkHttpUtils() {
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }

    public static String doGet(String url) {
        return doGet(url, Collections.emptyMap());
    }

    public static String doGet(String url, Map<String, String> headers) {
        return execute(builder(url, headers).get().build());
    }

    public static String doPost(String url, String jsonBody) {
        return execute(builder(url, Collections.emptyMap()).post(RequestBody.create(jsonBody, JSON)).build());
    }

    public static String doDelete(String url, Map<String, String> headers) {
        return execute(builder(url, headers).delete().build());
    }

    private static Request.Builder builder(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        headers.forEach(builder::header);
        return builder;
    }

    private static String execute(Request request) {
        try (Response response = CLIENT.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new AtomException("http request failed: " + request.method() + " " + request.url()
                        + " answered " + response.code() + " " + body);
            }
            return body;
        } catch (IOException e) {
            throw new AtomException("http request failed: " + request.method() + " " + request.url() + ": " + e.getMessage());
        }
    }
}
