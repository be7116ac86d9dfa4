/*
 * A BaseRequest with no behaviour of its own; it hands the URL, JSON body and both listeners
 * straight to the parent constructor.
 */
package com.selsaren.oneshotpadlib.net.req;

import com.android.volley.Response;

import org.json.JSONObject;

public class SimpleRequest extends BaseRequest {

    public SimpleRequest(String url, JSONObject jsonRequest,
                         Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }
}
