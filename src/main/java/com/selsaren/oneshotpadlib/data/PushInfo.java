/*
 * Holds the seven string parameters of a "spinpad" push payload, filled either from JSON or from a
 * Parcel. The three parsePushInfo overloads differ only in where the JSON text comes from: an
 * Intent extra, the data map of a Firebase RemoteMessage, or a raw string. Each returns null when
 * its source is null or the text cannot be parsed as a JSON object. Otherwise it returns a fully
 * populated object, after logging it with its secret fields masked. Parcelable support lets the
 * object travel inside Intents and Bundles.
 */
package com.selsaren.oneshotpadlib.data;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;
import com.selsaren.oneshotpadlib.util.MLog;

import org.json.JSONObject;

public class PushInfo implements Parcelable {

    /**
     * Public and mutable. After JSON parsing none of these fields is null, but after unparcelling
     * any of them may be null if it was null when written.
     */
    public String auth_token;
    public String app_type;
    public String used_type;
    public String ct_id_key;
    public String sub_ct_id_key;
    public String sp_enc_key;
    public String token;

    /**
     * Key of both the Intent extra and the RemoteMessage data entry that carries the JSON. The
     * other KEY_ constants name fields inside that JSON.
     */
    private static final String KEY_SPINPAD = "spinpad";

    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_APP_TYPE = "app_type";
    private static final String KEY_USED_TYPE = "used_type";
    private static final String KEY_CT_ID_KEY = "ct_id_key";
    private static final String KEY_SUB_CT_ID_KEY = "sub_ct_id_key";
    private static final String KEY_SP_ENC_KEY = "sp_enc_key";
    private static final String KEY_TOKEN = "token";

    public PushInfo() {
    }

    /**
     * Called by CREATOR to rebuild an instance from a Parcel produced by writeToParcel.
     */
    public PushInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly, because Parcel values are read back
        // by position, not by name. A new field must be added at the same place in both methods.
        dest.writeString(auth_token);
        dest.writeString(app_type);
        dest.writeString(used_type);
        dest.writeString(ct_id_key);
        dest.writeString(sub_ct_id_key);
        dest.writeString(sp_enc_key);
        dest.writeString(token);
    }

    private void readFromParcel(Parcel in) {
        auth_token = in.readString();
        app_type = in.readString();
        used_type = in.readString();
        ct_id_key = in.readString();
        sub_ct_id_key = in.readString();
        sp_enc_key = in.readString();
        token = in.readString();
    }

    public static final Parcelable.Creator<PushInfo> CREATOR = new Parcelable.Creator<PushInfo>() {
        @Override
        public PushInfo createFromParcel(Parcel in) {
            return new PushInfo(in);
        }

        @Override
        public PushInfo[] newArray(int size) {
            return new PushInfo[size];
        }
    };


    public static PushInfo parsePushInfo(Intent intent) {
        PushInfo pushInfo = null;

        if (intent != null) {
            try {
                // A missing extra, or text that is not a JSON object, makes this throw; the catch
                // then leaves the result null. A non-null result therefore always means a JSON
                // object was read.
                JSONObject jsonObj = new JSONObject(intent.getStringExtra(KEY_SPINPAD));
                if (jsonObj != null) {
                    MLog.d("keys : " + jsonObj.names());

                    pushInfo = new PushInfo();
                    // optString returns "" for an absent key, so missing fields arrive as empty
                    // strings rather than null.
                    pushInfo.auth_token = jsonObj.optString(KEY_AUTH_TOKEN);
                    pushInfo.app_type = jsonObj.optString(KEY_APP_TYPE);
                    pushInfo.used_type = jsonObj.optString(KEY_USED_TYPE);
                    pushInfo.ct_id_key = jsonObj.optString(KEY_CT_ID_KEY);
                    pushInfo.sub_ct_id_key = jsonObj.optString(KEY_SUB_CT_ID_KEY);
                    pushInfo.sp_enc_key = jsonObj.optString(KEY_SP_ENC_KEY);
                    pushInfo.token = jsonObj.optString(KEY_TOKEN);
                    printLog(pushInfo);
                }
            } catch (Exception e) {
                // The stack trace is printed only when MLog.PRINT_LOG is true. Apart from that,
                // the caller sees the failure only as a null return.
                if (MLog.PRINT_LOG) {
                    e.printStackTrace();
                    MLog.e(e.getMessage());
                }
            }
        } else {
            MLog.e("Intent is null.");
        }

        return pushInfo;
    }

    public static PushInfo parsePushInfo(RemoteMessage remoteMessage) {
        PushInfo pushInfo = null;

        if (remoteMessage != null) {
            try {
                // getData() is the message's string map. A missing "spinpad" entry yields null
                // here, and the call ends in the catch below.
                JSONObject jsonObj = new JSONObject(remoteMessage.getData().get(KEY_SPINPAD));
                if (jsonObj != null) {
                    MLog.d("keys : " + jsonObj.names());

                    pushInfo = new PushInfo();
                    pushInfo.auth_token = jsonObj.optString(KEY_AUTH_TOKEN);
                    pushInfo.app_type = jsonObj.optString(KEY_APP_TYPE);
                    pushInfo.used_type = jsonObj.optString(KEY_USED_TYPE);
                    pushInfo.ct_id_key = jsonObj.optString(KEY_CT_ID_KEY);
                    pushInfo.sub_ct_id_key = jsonObj.optString(KEY_SUB_CT_ID_KEY);
                    pushInfo.sp_enc_key = jsonObj.optString(KEY_SP_ENC_KEY);
                    pushInfo.token = jsonObj.optString(KEY_TOKEN);
                    printLog(pushInfo);
                }
            } catch (Exception e) {
                if (MLog.PRINT_LOG) {
                    e.printStackTrace();
                    MLog.e(e.getMessage());
                }
            }
        } else {
            MLog.e("RemoteMessage is null.");
        }

        return pushInfo;
    }

    /**
     * Takes the JSON text itself, such as the value of a "spinpad" entry, rather than an object
     * that wraps it.
     */
    public static PushInfo parsePushInfo(String data) {
        MLog.i("parsePushInfo()");
        PushInfo pushInfo = null;

        if (data != null) {
            try {
                JSONObject jsonObj = new JSONObject(data);
                if (jsonObj != null) {
                    MLog.d("keys : " + jsonObj.names());

                    pushInfo = new PushInfo();
                    pushInfo.auth_token = jsonObj.optString(KEY_AUTH_TOKEN);
                    pushInfo.app_type = jsonObj.optString(KEY_APP_TYPE);
                    pushInfo.used_type = jsonObj.optString(KEY_USED_TYPE);
                    pushInfo.ct_id_key = jsonObj.optString(KEY_CT_ID_KEY);
                    pushInfo.sub_ct_id_key = jsonObj.optString(KEY_SUB_CT_ID_KEY);
                    pushInfo.sp_enc_key = jsonObj.optString(KEY_SP_ENC_KEY);
                    pushInfo.token = jsonObj.optString(KEY_TOKEN);
                    printLog(pushInfo);
                }
            } catch (Exception e) {
                if (MLog.PRINT_LOG) {
                    e.printStackTrace();
                    MLog.e(e.getMessage());
                }
            }
        } else {
            MLog.e("data String is null.");
        }

        return pushInfo;
    }


    /**
     * auth_token, sp_enc_key and token pass through mask; the id and type fields are logged in
     * clear.
     */
    private static void printLog(PushInfo pushInfo) {
        MLog.i("# # # # # PushInfo # # # # #");
        MLog.i("auth_token : " + mask(pushInfo.auth_token));
        MLog.i("app_type : " + pushInfo.app_type);
        MLog.i("used_type : " + pushInfo.used_type);
        MLog.i("ct_id_key : " + pushInfo.ct_id_key);
        MLog.i("sub_ct_id_key : " + pushInfo.sub_ct_id_key);
        MLog.i("sp_enc_key : " + mask(pushInfo.sp_enc_key));
        MLog.i("token : " + mask(pushInfo.token));
        MLog.i("# # # # # PushInfo # # # # #");
    }

    // 민감한 값은 로그에 존재 여부만 남긴다
    private static String mask(String value) {
        return (value == null || value.isEmpty()) ? "" : "****";
    }
}
