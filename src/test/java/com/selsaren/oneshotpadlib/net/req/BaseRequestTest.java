/*
 * Feeds hand-built Volley NetworkResponses to parseNetworkResponse to fix which replies count as
 * success. Only a Content-Type that is just application/json, with a body that parses as JSON,
 * succeeds.
 */
package com.selsaren.oneshotpadlib.net.req;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {
    /**
     * The listeners can be null because parsing never calls them.
     */
    private final SimpleRequest request = new SimpleRequest("http://127.0.0.1/spin/reqCheckJoin", null, null, null);

    private Response<JSONObject> parse(String contentType, String body) {
        List<Header> headers = contentType == null ? Collections.emptyList()
                : Collections.singletonList(new Header("Content-Type", contentType));
        return request.parseNetworkResponse(new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8), false, 0, headers));
    }

    @Test
    public void onlyAJsonTypedJsonReplySucceeds() throws Exception {
        Response<JSONObject> json = parse("application/json; charset=utf-8", "{\"result\":{\"code\":\"0000\"}}");
        assertTrue(json.isSuccess());
        assertEquals("0000", json.result.getJSONObject("result").getString("code"));

        // These three all fail: a header listing several media types, a missing header, and an
        // HTML body sent under a JSON type.
        assertFalse(parse("text/plain, application/json", "{\"result\":{}}").isSuccess());
        assertFalse(parse(null, "{\"result\":{}}").isSuccess());
        assertFalse(parse("application/json", "<html>busy</html>").isSuccess());
        // Without a charset parameter the body is decoded as UTF-8, so the Hangul message comes
        // back intact.
        assertEquals("UTF-8 unless named", "인증 실패", parse("application/json", "{\"message\":\"인증 실패\"}").result.getString("message"));
    }
}
