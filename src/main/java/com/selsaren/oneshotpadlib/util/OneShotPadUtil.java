/*
 * Static helpers for device details, random identifiers, truncation and encrypting a value with
 * MEncDec.
 */
package com.selsaren.oneshotpadlib.util;

import android.os.Build;

import com.selsaren.oneshotpadlib.crypto.MEncDec;

import java.util.UUID;

public class OneShotPadUtil {

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String makeUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 32 random hex characters, usable as an AES-256 key by MEncDec.
     */
    public static String makeIdKey() {
        // A random UUID string is 36 characters with four hyphens; removing them leaves 32
        // lowercase hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String makeSecCT() {
        return makeIdKey();
    }

    public static String getFirstSubString(String str, int len) {
        // Null, and strings no longer than len, come back unchanged; for example ("abcdef", 4)
        // gives "abcd".
        if (str == null || str.length() <= len) {
            return str;
        }
        return str.substring(0, len);
    }

    /**
     * Returns code encrypted with secCT, or null when that fails.
     */
    public static String secTrans(String code, String secCT) {
        try {
            return MEncDec.encData(code, secCT);
        } catch (Exception e) {
            if (MLog.PRINT_LOG) {
                e.printStackTrace();
                MLog.e(e.getMessage());
            }
            return null;
        }
    }
}
