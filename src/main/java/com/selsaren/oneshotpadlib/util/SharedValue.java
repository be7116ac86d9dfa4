/*
 * Keeps a few string settings in one private SharedPreferences file, with one fixed key per value.
 * Each setter opens the file, puts one string and writes it out, and each getter reads back one
 * key, using "" when the key is absent. All setters but one use commit and return its success
 * flag; setOnceToken uses apply and returns nothing. setPushToken stores a digest of the token in
 * place of the raw value. clearLocalData removes every key at once. Every call logs through MLog,
 * which prints only while MLog.PRINT_LOG is true.
 */
package com.selsaren.oneshotpadlib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selsaren.oneshotpadlib.crypto.MEncDec;

public class SharedValue {

    /**
     * This file name is shared by every method here, so clearLocalData also removes any other keys
     * that other code stores under the same name.
     */
    private static final String PREFS_NAME = "com.selsaren.oneshotpadlib";
    private static final String SP_APP_ID = "app_id";
    private static final String SP_CT_ID = "ct_id";
    private static final String SP_SUB_CT_ID = "sub_ct_id";
    private static final String SP_SECOND_CT = "second_ct";
    private static final String SP_PUSH_TOKEN = "push_token";
    private static final String SP_ONCE_TOKEN = "once_token";
    private static final String PUBLIC_KEY_NO = "public_key_no";

    /**
     * commit writes synchronously and returns true only if the change reached storage. On Android,
     * putString with a null value removes the key, so a later getAppId returns "".
     */
    public static boolean setAppId(Context ctx, String app_id) {
        MLog.i("setAppId(" + ctx + ", " + app_id + ")");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_APP_ID, app_id);
        return editor.commit();
    }

    public static String getAppId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The "" default means a key that was never set reads the same as one that was stored as
        // an empty string.
        String app_id = prefs.getString(SP_APP_ID, "");
        MLog.i("getAppId() return : " + app_id );
        return app_id;
    }

    public static boolean setCTId(Context ctx, String ct_id) {
        MLog.i("setCTId(" + ctx + ", " + ct_id + ")");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_CT_ID, ct_id);
        return editor.commit();
    }

    public static String getCTId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String ct_id = prefs.getString(SP_CT_ID, "");
        MLog.i("getCTId() return : " + ct_id );
        return ct_id;
    }

    public static boolean setSubCTId(Context ctx, String sub_ct_id) {
        MLog.i("setSubCTId(" + ctx + ", " + sub_ct_id + ")");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_SUB_CT_ID, sub_ct_id);
        return editor.commit();
    }

    public static String getSubCTId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String sub_ct_id = prefs.getString(SP_SUB_CT_ID, "");
        MLog.i("getSubCTId() return : " + sub_ct_id );
        return sub_ct_id;
    }

    public static boolean setSecCT(Context ctx, String sec_ct) {
        MLog.i("setSecCT(" + ctx + ", " + sec_ct + ")");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_SECOND_CT, sec_ct);
        return editor.commit();
    }

    public static String getSecCT(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String sec_ct = prefs.getString(SP_SECOND_CT, "");
        MLog.i("getSecCT() return : " + sec_ct );
        return sec_ct;
    }

    public static boolean setPushToken(Context ctx, String push_token) {
        MLog.i("setPushToken(" + ctx + ", " + push_token + ")");

        try {
            // A null or empty token skips hashing and is stored unchanged. A null token therefore
            // removes the key.
            if ( !TextUtils.isEmpty(push_token) ) {
                // Replaces the token with the output of MEncDec.makeHashToHexByteStr using
                // ALGORITHM_SHA256. getPushToken later returns this digest, not the token that was
                // passed in.
                push_token= MEncDec.makeHashToHexByteStr(MEncDec.ALGORITHM_SHA256, push_token );
                MLog.d( "push_token[SHA256 Hex] : " + push_token);
            }

        } catch (Exception e) {
            // If hashing throws, push_token still holds the raw value, and the lines below store
            // it. The error is printed only when logging is enabled.
            if (MLog.PRINT_LOG) {
                e.printStackTrace();
                MLog.e(e.getMessage());
            }
        }

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_PUSH_TOKEN, push_token);
        return editor.commit();
    }

    public static String getPushToken(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String push_token = prefs.getString(SP_PUSH_TOKEN, "");
        MLog.i("getPushToken() return : " + push_token );
        return push_token;
    }

    /**
     * apply updates the in-memory preferences at once, so getOnceToken sees the new value right
     * away. The disk write happens in the background, and no failure is reported to the caller.
     */
    public static void setOnceToken(Context ctx, String once_token) {
        MLog.i("setOnceToken(" + ctx + ", " + once_token + ")");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_ONCE_TOKEN, once_token);
        editor.apply();
    }

    public static String getOnceToken(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String once_token = prefs.getString(SP_ONCE_TOKEN, "");
        MLog.i("getOnceToken() return : " + once_token );
        return once_token;
    }

    public static boolean clearLocalData(Context ctx) {
        MLog.i("clearLocalData(" + ctx + ")");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Clears all keys in the file in a single synchronous commit, including app, CT, push,
        // once-token and public-key values.
        return prefs.edit().clear().commit();
    }


    public static boolean setPublicKeyNo(Context ctx, String publicKeyNo) {
        MLog.i("setPublicKeyNo(" + ctx + ", " + publicKeyNo + ")");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PUBLIC_KEY_NO, publicKeyNo);
        return editor.commit();
    }

    public static String getPublicKeyNo(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String publicKeyNo = prefs.getString(PUBLIC_KEY_NO, "");
        MLog.i("getPublicKeyNo() return : " + publicKeyNo );
        return publicKeyNo;
    }
}
