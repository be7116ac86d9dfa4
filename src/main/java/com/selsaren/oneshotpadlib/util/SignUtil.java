/*
 * Builds the JSON text used for join and auth signing. It combines the caller's fields with the
 * current local time, formatted as yyyy-MM-dd HH:mm:ss. A single instance is reached through
 * getInstance.
 */
package com.selsaren.oneshotpadlib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUtil {

    /**
     * The holder class is initialized only on the first getInstance call. JVM class initialization
     * guarantees that INSTANCE is created exactly once.
     */
    private static class SignUtilHolder {
        static final SignUtil INSTANCE = new SignUtil();
    }

    public static SignUtil getInstance() {
        return SignUtilHolder.INSTANCE;
    }

    public String getSignTextForJoin(String cus_no, String used_type, String auth_token ) {
        // A new formatter is made on every call, so concurrent callers share no SimpleDateFormat.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject j = new JSONObject();
        try {
            // On Android, JSONObject.put with a null value removes the name, so any null argument
            // is simply left out of the returned text.
            j.put("cus_no", cus_no);
            j.put("date", dateFormat.format(new Date()));
            j.put("used_type", used_type);
            j.put("auth_token", auth_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }

    public String getSignTextForAuth(String app_id, String used_type, String auth_token, String sign_data ) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject j = new JSONObject();
        try {
            // "date" is taken when this method runs, so two calls with identical arguments can
            // return different text.
            j.put("date", dateFormat.format(new Date()));
            j.put("used_type", used_type);
            j.put("auth_token", auth_token);
            j.put("sign_data", sign_data);
            j.put("app_id", app_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }
}
