package com.pelnomex.messagingapp.utils.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * GET request that hands the raw reply body to the listener.
 */
public class ByteArrayRequest extends Request<byte[]> {
    private static final String TAG = "ByteArrayRequest";

    private final Response.Listener<byte[]> mListener;
    private final Map<String, String> mHeaders;

    /**
     * headers may be null, in which case none are added.
     */
    public ByteArrayRequest(String url, Response.Listener<byte[]> listener,
                            Response.ErrorListener errorListener, Map<String, String> headers) {
        super(Method.GET, url, errorListener);
        mListener = listener;
        mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
