/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves:
 * only the members Meldalin calls, doing the HTTP for real through OkHttp.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {

    private static OkHttpClient client;

    // a failed call is reported to the app, not sent again (a second signup would send a second code)
    public static void initialize(Context context) {
        client = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
