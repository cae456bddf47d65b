/*
 * Stand-in for Fast Android Networking's request and its builders (see com.androidnetworking.AndroidNetworking):
 * the call runs on OkHttp's threads and its answer is delivered on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private final Request request;

    ANRequest(Request request) {
        this.request = request;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(new ANError(e.toString(), "connectionError", null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    deliverError(new ANError("responseFromServerError", "responseFromServerError", body));
                    return;
                }
                try {
                    final JSONObject json = new JSONObject(body);
                    main.post(() -> listener.onResponse(json));
                } catch (JSONException e) {
                    deliverError(new ANError(e.toString(), "parseError", body));
                }
            }

            private void deliverError(final ANError error) {
                main.post(() -> listener.onError(error));
            }
        });
    }

    public static class PostRequestBuilder {
        private final Request.Builder request;
        private final FormBody.Builder body = new FormBody.Builder();

        public PostRequestBuilder(String url) {
            request = new Request.Builder().url(url);
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            if (value != null) body.add(key, value);
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /**
         * The priority is dropped in this stub; in Fast Android Networking it decides the
         * request's place in the library's executor queue.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(request.post(body.build()).build());
        }
    }

    public static class MultiPartBuilder {
        private final Request.Builder request;
        private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            request = new Request.Builder().url(url);
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            if (value != null) body.addFormDataPart(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            body.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
            return this;
        }

        public MultiPartBuilder addHeaders(String key, String value) {
            request.addHeader(key, value);
            return this;
        }

        public MultiPartBuilder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /**
         * As in the form builder, the priority is ignored, unlike the library, which queues
         * requests by it.
         */
        public MultiPartBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(request.post(body.build()).build());
        }
    }
}
