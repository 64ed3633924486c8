/*
 * Volley request that hands the raw response body to its listener as a byte array without
 * decoding. It sends the caller-supplied headers and has response caching turned off.
 */
package ir.welveto.app.helpers;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private Map<String, String> headers;
    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener,
                            Response.ErrorListener errorListener, HashMap<String, String> headers) {
        super(method, url, errorListener);
        setShouldCache(false);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        Map<String, String> responseHeaders = response.headers;
        // The body is passed through as is. Cache headers are still parsed into the result's cache
        // entry even though caching is off for this request.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the map given to the constructor, so the same headers go out on every attempt.
        return headers;
    }
}
