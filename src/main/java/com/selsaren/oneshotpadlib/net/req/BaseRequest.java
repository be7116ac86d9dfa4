/*
 * Sends a JSON body by HTTP POST through Volley, with a 20-second timeout and no retries, and
 * turns a reply into a JSONObject only when its content type names application/json. Volley calls
 * getUrl, getHeaders and getBody while it builds the request, and each of them logs what it
 * returns. Volley then calls parseNetworkResponse on a worker thread. A failed network call or a
 * failed parse reaches deliverError, which logs the status and passes the error on to the error
 * listener.
 */
package com.selsaren.oneshotpadlib.net.req;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selsaren.oneshotpadlib.util.MLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseRequest extends JsonObjectRequest {
    /**
     * Socket timeout in milliseconds given to DefaultRetryPolicy, so each attempt waits up to 20
     * seconds.
     */
    private static final int TIMEOUT = 20000;
    /**
     * Zero extra attempts, so a timed-out request fails at once and the backoff multiplier never
     * comes into play.
     */
    private static final int RETRY = 0;

    public BaseRequest(String url, JSONObject jsonRequest,
                       Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        // Every subclass sends POST, whatever body it passes.
        super(Method.POST, url, jsonRequest, listener, errorListener);

        setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT,
                RETRY,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Anything other than a JSON response is reported as an error
        Response<JSONObject> res = Response.error(new VolleyError(response));

        try {
            // Decodes with the charset named in the Content-Type header, and uses UTF-8 when the
            // header names none.
            String responseData = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            MLog.d("response data : " + responseData);

            String contentType = response.headers.get("content-type");
            // A missing header, text/plain, application/xml or any other type leaves res as the
            // error set above.
            if (contentType != null && !contentType.contains("text/plain")) {
                if (contentType.contains("application/json")) {
                    // The JSONObject constructor throws on malformed text, which the catch turns
                    // into an error; the parsed cache headers let Volley cache the result.
                    res = Response.success(new JSONObject(responseData), HttpHeaderParser.parseCacheHeaders(response));
                } else if (contentType.contains("application/xml")) {
                }
            }
        } catch (Exception e) {
            if (MLog.PRINT_LOG) {
                e.printStackTrace();
                MLog.e(e.getMessage());
            }

            // Charset and JSON failures both reach the listener as a VolleyError with no
            // networkResponse.
            return Response.error(new VolleyError(e));
        }

        return res;
    }

    @Override
    public void deliverError(VolleyError error) {
        // A null error skips logging but is still forwarded.
        if (error != null) {
            MLog.e("error message : " + error.getMessage());

            if (error.networkResponse != null) {
                MLog.e("error networkResponse statusCode : " + error.networkResponse.statusCode);
            } else {
                MLog.d("error networkResponse is null.");
            }
        }

        super.deliverError(error);
    }

    @Override
    public byte[] getBody() {
        // JsonObjectRequest gives the request JSON as UTF-8 bytes, or null when the constructor
        // got no JSON object.
        final byte[] body = super.getBody();

        if (body != null) {
            try {
                // Re-parses only to pretty-print with an indent of 4; the returned bytes are
                // unchanged.
                JSONObject jsonObj = new JSONObject(new String(body));
                MLog.d(jsonObj.toString(4));
            } catch (Exception e) {
                if (MLog.PRINT_LOG) {
                    e.printStackTrace();
                    MLog.w(e.getMessage());
                }
                // A body that is not a JSON object is logged as raw text instead.
                MLog.d(new String(body));
            }
        } else {
            MLog.e("body is null.");
        }

        return body;
    }

    @Override
    public String getUrl() {
        final String url = super.getUrl();

        if (url != null) {
            MLog.d(url);
        } else {
            MLog.e("url is null.");
        }
        return url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Replaces any headers from the superclass with this one Accept header; the body's
        // Content-Type comes separately from JsonObjectRequest.
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Accept", "application/json");
        MLog.d("HeaderMap : " + headerMap.toString());
        return headerMap;
    }
}
