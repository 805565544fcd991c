// Stand-in for the plugin SDK (not the real SDK): gateway requests on behalf of the running build.
package com.tencent.bk.devops.atom.api;

import com.tencent.bk.devops.atom.exception.AtomException;
import com.tencent.bk.devops.atom.utils.http.OkHttpUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BaseApi {

    protected Request buildGet(String path) {
        return builder(path, Collections.emptyMap()).get().build();
    }

    protected Request buildPost(String path, RequestBody requestBody, Map<String, String> headers) {
        return builder(path, headers).post(requestBody).build();
    }

    /**
     * Sends the request and returns the body; a failed call throws with the caller's message.
     */
    protected String request(Request request, String errorMessage) {
        try (Response response = OkHttpUtils.getClient().newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new AtomException(errorMessage);
            }
            return body;
        } catch (IOException e) {
            throw new AtomException(errorMessage);
        }
    }

    private Request.Builder builder(String path, Map<String, String> headers) {
        String url = path.startsWith("http://") || path.startsWith("https://") ? path : SdkEnv.genUrl(path);
        Request.Builder builder = new Request.Builder().url(url)
                .header("X-DEVOPS-PROJECT-ID", SdkEnv.getProjectId())
                .header("X-DEVOPS-BUILD-ID", SdkEnv.getBuildId());
        headers.forEach(builder::header);
        return builder;
    }
}
