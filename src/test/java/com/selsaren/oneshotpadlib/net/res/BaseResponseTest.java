/*
 * Covers how responses read the server's JSON envelope and how Volley failures become codes.
 * parseResponse prefers the result object over error, fills a missing code or message with an
 * empty string, and throws JSONException when neither object is present. parseVolleyError maps
 * each case to a distinct code: a timeout, a JSON error body, a JSON body without an error object,
 * a non-JSON body, and null.
 */
package com.selsaren.oneshotpadlib.net.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseResponseTest {

    @Test
    public void parseResponseReadsResultFirstThenError() throws Exception {
        // With both objects present only result is read, so both code and the extra app_id come
        // from it.
        ServerResponse both = new ServerResponse();
        both.parseResponse(new JSONObject("{\"result\":{\"code\":\"0000\",\"message\":\"ok\",\"app_id\":\"A1\"},"
                + "\"error\":{\"code\":\"9999\",\"message\":\"bad\"}}"));
        assertEquals("0000", both.code);
        assertEquals("A1", both.app_id);

        SimpleResponse error = new SimpleResponse();
        error.parseResponse(new JSONObject("{\"error\":{\"code\":\"5000\",\"message\":\"param\"}}"));
        assertEquals("5000", error.code);
        assertEquals("param", error.message);

        SimpleResponse empty = new SimpleResponse();
        empty.parseResponse(new JSONObject("{\"result\":{}}"));
        assertEquals("", empty.code);
        assertEquals("", empty.message);

        try {
            new SimpleResponse().parseResponse(new JSONObject("{\"data\":{}}"));
            fail("a reply with neither result nor error throws");
        } catch (JSONException expected) {
        }
    }

    private static VolleyError errorWithBody(int status, String body) {
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0,
                Collections.singletonList(new Header("Content-Type", "application/json"))));
    }

    @Test
    public void parseVolleyErrorMapsEachKindOfFailure() {
        assertEquals(BaseResponse.CD_TIMEOUT, BaseResponse.parseVolleyError(new TimeoutError()).code);

        // A failed HTTP status with an error object in the body keeps the server's own code and
        // message.
        BaseResponse own = BaseResponse.parseVolleyError(errorWithBody(400, "{\"error\":{\"code\":\"5006\",\"message\":\"json\"}}"));
        assertEquals("5006", own.code);
        assertEquals("json", own.message);

        // A JSON body with no error object gives CD_DATA_PARSE, while a body that is not JSON
        // falls back to the HTTP status as the code, "503" here.
        assertEquals(BaseResponse.CD_DATA_PARSE, BaseResponse.parseVolleyError(errorWithBody(500, "{\"other\":1}")).code);
        assertEquals("503", BaseResponse.parseVolleyError(errorWithBody(503, "Service Unavailable")).code);
        // A null error gives CD_LIB_UNKNOWN instead of throwing.
        assertEquals(BaseResponse.CD_LIB_UNKNOWN, BaseResponse.parseVolleyError(null).code);
    }
}
