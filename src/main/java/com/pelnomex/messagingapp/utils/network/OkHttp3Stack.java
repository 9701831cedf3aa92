/*
 * Adapts Volley requests to OkHttp calls. executeRequest derives a client with the request's
 * timeout from the shared one, copies the request's headers and then Volley's extra ones, and lets
 * setMethodAndBody pick the verb and body. It then runs the call synchronously and turns the
 * status, headers and body into Volley's HttpResponse. createBody supplies the body for POST, PUT
 * and PATCH.
 */
package com.pelnomex.messagingapp.utils.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley network stack that sends each request through OkHttp. TLS uses the platform's default
 * SSL socket factory and trust store.
 */
public class OkHttp3Stack extends BaseHttpStack {
    private static final String TAG = "OkHttp3Stack";

    private final OkHttpClient mClient;

    public OkHttp3Stack(Context context) {
        mClient = new OkHttpClient();
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Volley's per-request timeout applies to connect, read and write alike.
        int timeoutMs = request.getTimeoutMs();
        // newBuilder shares the base client's connection pool and dispatcher, so a client per
        // request costs little and mClient keeps its defaults; a 2500 ms timeout gives 2500 ms to
        // each of the three phases.
        OkHttpClient client = mClient.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // addHeader appends instead of replacing, so a name found in both maps is sent with both
        // values, the request's own first.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        // The call blocks the calling thread; an IOException, such as a timeout, goes up to Volley
        // unchanged.
        Response response = client.newCall(builder.build()).execute();
        List<Header> headers = new ArrayList<>();
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        // The body is read whole here, which also releases the connection.
        ResponseBody body = response.body();
        byte[] content = body != null ? body.bytes() : new byte[0];
        return new HttpResponse(response.code(), headers, content);
    }

    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            // The legacy code chooses by body: non-null bytes are POSTed with the request's
            // content type, and null falls back to GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                // Some callers hand an empty JSON body to a GET. It is never sent.
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(createBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OkHttp's builder has no shortcut for these two verbs, so they are set by name,
                // with no body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createBody(request));
                break;
            // A method code outside Volley's constants fails the request before any network call.
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * OkHttp requires a body for POST, PUT and PATCH, so a null one becomes zero bytes instead of
     * an error.
     */
    private static RequestBody createBody(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        // MediaType.parse yields null for a content type it cannot read, and the body then goes
        // without a type.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }
}
