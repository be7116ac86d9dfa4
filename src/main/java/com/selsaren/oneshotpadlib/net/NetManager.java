/*
 * Sends JSON requests to the server's endpoints through one shared Volley RequestQueue, then turns
 * each reply or network error into a response object for a OneShotPadListener. The nested URL
 * class maps integer endpoint types to paths and prepends a base URL that can be changed at
 * runtime. A request call resolves the URL, checks its inputs, then queues a SimpleRequest. Its
 * success callback parses the JSON into a SimpleResponse or ServerResponse, and its error callback
 * builds one from the VolleyError. Once a request is queued, the listener is called once, by one
 * path or the other.
 */
package com.selsaren.oneshotpadlib.net;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.selsaren.oneshotpadlib.net.req.SimpleRequest;
import com.selsaren.oneshotpadlib.net.res.BaseResponse;
import com.selsaren.oneshotpadlib.net.res.ServerResponse;
import com.selsaren.oneshotpadlib.net.res.SimpleResponse;
import com.selsaren.oneshotpadlib.util.MLog;

import org.json.JSONObject;

public class NetManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static NetManager mInstance;

    private RequestQueue mQueue;

    private NetManager(Context ctx) {
        mQueue = Volley.newRequestQueue(ctx);
    }

    /**
     * Only the first Context passed is used to build the queue; Contexts passed on later calls are
     * ignored.
     */
    public static NetManager getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new NetManager(ctx);
        }

        return mInstance;
    }

    public static class URL {
        /**
         * Shared by every request. A change made through setBaseUrl applies to all URLs built
         * afterwards, whoever built them.
         */
        private static String mBaseUrl = "http://192.168.1.123";

        /**
         * Stored exactly as given. Every path starts with "/", so a base URL ending in "/" would
         * produce "//" in the joined URL.
         */
        public static void setBaseUrl(String url) {
            MLog.i("setBaseUrl(" + url + ")");
            mBaseUrl = url;
        }

        public static String getBaseUrl() {
            MLog.i("getBaseUrl() return : " + mBaseUrl);
            return mBaseUrl;
        }

        /**
         * The position in this array is the value of the matching TYPE_ constant. A new endpoint
         * must be appended here and given the next number below. Reordering the array would send
         * requests to the wrong paths.
         */
        private static final String[] ADDRESS = {
                "/spin/reqCheckJoin",
                "/spin/reqProcJoinEx",
                "/spin/updProcJoin",
                "/spin/login/reqPushEx",
                "/spin/login/reqAuthPinPadEx",
                "/spin/login/reqChangePwdEx",
                "/spin/login/updChangePwdStat",
                "/spin/reqUpdatePushToken",
                "/spin/insertSysLog",
                "/spin/login/getPushData",
                "/spin/login/reqAuthBioPadEx",
                "/spin/login/verify",
                "/spin/login/bioAuthTermination"
        };

        public static final int TYPE_REQ_CHECK_JOIN = 0;
        public static final int TYPE_REQ_PROC_JOIN_EX = 1;
        public static final int TYPE_UPD_PROC_JOIN = 2;
        public static final int TYPE_REQ_PUSH_EX = 3;
        public static final int TYPE_REQ_AUTH_PINPAD_EX = 4;
        public static final int TYPE_REQ_CHANGE_PWD_EX = 5;
        public static final int TYPE_UPD_CHANGE_PWD_STAT = 6;
        public static final int TYPE_REQ_UPDATE_PUSH_TOKEN = 7;
        public static final int TYPE_INSERT_SYS_LOG = 8;
        public static final int TYPE_GET_PUSH_DATA = 9;
        public static final int TYPE_REQ_AUTH_BIO_PAD_EX = 10;
        public static final int TYPE_SIGN_VERIFY = 11;
        public static final int TYPE_BIO_AUTH_TERMINATION = 12;

        /**
         * Types outside 0-12 yield "", for example type 13. Type 3 yields mBaseUrl +
         * "/spin/login/reqPushEx".
         */
        private static String getNetUrl(int type) {
            String url = "";
            if (type >= 0 && type < ADDRESS.length) {
                url = mBaseUrl + ADDRESS[type];
            }

            MLog.i("getNetUrl(" + type + ") return : " + url);
            return url;
        }
    }

    public void requestSimple(int url_type,
                              JSONObject jsonObject,
                              final OneShotPadListener<SimpleResponse> listener) {
        String url = URL.getNetUrl(url_type);
        // An unknown type ends the call here, before anything is queued and without notifying the
        // listener.
        if (TextUtils.isEmpty(url)) {
            MLog.e("Empty url.");
            return;
        }

        // A null body is only logged; the request is still built and sent with it.
        if (jsonObject == null) {
            MLog.w("jsonObject is null.");
        }

        // Checked before queueing, so the callbacks below can call listener without a null check.
        if (listener == null) {
            MLog.e("OneShotPadListener is null.");
            return;
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                MLog.i("onResponse(" + response + ")");
                SimpleResponse res = new SimpleResponse();
                try {
                    // If parsing throws, the partly filled response is kept, but its code and
                    // message are overwritten with the parse-error values, so the listener still
                    // gets a result.
                    res.parseResponse(response);
                } catch (Exception e) {
                    if (MLog.PRINT_LOG) {
                        e.printStackTrace();
                        MLog.e(e.getMessage());
                    }
                    res.code = BaseResponse.CD_DATA_PARSE;
                    res.message = "\ub370\uc774\ud130 \ud30c\uc2f1 \uc624\ub958";
                    MLog.e(res.message);
                }

                SimpleResponse.printLog(res);

                listener.onResult(res);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.e("onErrorResponse(" + error + ")");
                // Relies on parseVolleyError returning a SimpleResponse for this cast. Both
                // network failures and HTTP error statuses reported by Volley arrive here.
                SimpleResponse res = (SimpleResponse) BaseResponse.parseVolleyError(error);
                SimpleResponse.printLog(res);
                listener.onResult(res);
            }
        };

        SimpleRequest req = new SimpleRequest(
                url,
                jsonObject,
                responseListener,
                errorListener
        );
        mQueue.add(req);
    }

    public void requestServer(int url_type,
                              JSONObject jsonObject,
                              final OneShotPadListener<ServerResponse> listener) {
        String url = URL.getNetUrl(url_type);
        if (TextUtils.isEmpty(url)) {
            MLog.e("Empty url.");
            return;
        }

        if (jsonObject == null) {
            MLog.w("jsonObject is null.");
        }

        if (listener == null) {
            MLog.e("OneShotPadListener is null.");
            return;
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                MLog.i("onResponse(" + response + ")");
                ServerResponse res = new ServerResponse();
                try {
                    res.parseResponse(response);
                } catch (Exception e) {
                    if (MLog.PRINT_LOG) {
                        e.printStackTrace();
                        MLog.e(e.getMessage());
                    }
                    res.code = BaseResponse.CD_DATA_PARSE;
                    res.message = "\ub370\uc774\ud130 \ud30c\uc2f1 \uc624\ub958";
                    MLog.e(res.message);
                }

                ServerResponse.printLog(res);

                listener.onResult(res);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.e("onErrorResponse(" + error + ")");
                // The error is parsed as a SimpleResponse, and only its code and message are
                // copied into a new ServerResponse, so the listener receives its declared type.
                // Other fields stay as a new ServerResponse has them.
                SimpleResponse res = (SimpleResponse) BaseResponse.parseVolleyError(error);
                ServerResponse sres = new ServerResponse();
                sres.code = res.code;
                sres.message = res.message;
                SimpleResponse.printLog(res);
                listener.onResult(sres);
            }
        };

        SimpleRequest req = new SimpleRequest(
                url,
                jsonObject,
                responseListener,
                errorListener
        );
        mQueue.add(req);
    }

}
