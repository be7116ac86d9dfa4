/*
 * Checks that PushInfo.parsePushInfo reads the same JSON payload from three carriers: an FCM
 * RemoteMessage data entry, an Intent extra (both under the "spinpad" key) and a raw string. It
 * also checks that the parsed object survives a write to and read from a Parcel.
 */
package com.selsaren.oneshotpadlib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushInfoTest {
    private static final String PAYLOAD = "{\"auth_token\":\"T1\",\"app_type\":\"APP\",\"used_type\":\"2\",\"ct_id_key\":\"K1\","
            + "\"sub_ct_id_key\":\"K2\",\"sp_enc_key\":\"0123456789abcdef0123456789abcdef\",\"token\":\"PT\"}";

    private static void assertFields(PushInfo info) {
        assertEquals("T1", info.auth_token);
        assertEquals("APP", info.app_type);
        assertEquals("2", info.used_type);
        assertEquals("K1", info.ct_id_key);
        assertEquals("K2", info.sub_ct_id_key);
        assertEquals("0123456789abcdef0123456789abcdef", info.sp_enc_key);
        assertEquals("PT", info.token);
    }

    @Test
    public void parsePushInfoReadsEveryCarrierAlike() {
        assertFields(PushInfo.parsePushInfo(new RemoteMessage.Builder("app@fcm").addData("spinpad", PAYLOAD).build()));
        assertFields(PushInfo.parsePushInfo(new Intent().putExtra("spinpad", PAYLOAD)));
        assertFields(PushInfo.parsePushInfo(PAYLOAD));
        // Text that is not JSON gives null rather than an exception.
        assertNull(PushInfo.parsePushInfo("not json"));
    }

    @Test
    public void pushInfoSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        PushInfo.parsePushInfo(PAYLOAD).writeToParcel(parcel, 0);
        // writeToParcel leaves the position at the end, so it must be reset before reading back.
        parcel.setDataPosition(0);
        assertFields(PushInfo.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
