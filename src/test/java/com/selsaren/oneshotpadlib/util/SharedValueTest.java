/*
 * Checks SharedValue's preference helpers and MLog's switch. A push token is stored as its SHA-256
 * hex, except that an empty token stays empty. clearLocalData empties every key. MLog writes only
 * while PRINT_LOG is on, and tags each entry with its caller's file and method.
 */
package com.selsaren.oneshotpadlib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SharedValueTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pushTokenIsKeptAsItsSha256Hex() {
        SharedValue.setPushToken(ctx, "abc");
        // The expected value is the SHA-256 digest of "abc" written in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SharedValue.getPushToken(ctx));
        SharedValue.setPushToken(ctx, "");
        // An empty token is stored as empty, not hashed.
        assertEquals("", SharedValue.getPushToken(ctx));
    }

    @Test
    public void clearLocalDataEmptiesEveryKey() {
        SharedValue.setAppId(ctx, "A");
        SharedValue.setCTId(ctx, "C");
        SharedValue.setSubCTId(ctx, "S");
        SharedValue.setSecCT(ctx, "X");
        SharedValue.setPushToken(ctx, "P");
        SharedValue.setOnceToken(ctx, "O");
        SharedValue.setPublicKeyNo(ctx, "N");

        assertTrue(SharedValue.clearLocalData(ctx));
        assertEquals("", SharedValue.getAppId(ctx) + SharedValue.getCTId(ctx) + SharedValue.getSubCTId(ctx)
                + SharedValue.getSecCT(ctx) + SharedValue.getPushToken(ctx) + SharedValue.getOnceToken(ctx)
                + SharedValue.getPublicKeyNo(ctx));
    }

    @Test
    public void mLogWritesOnlyWhenSwitchedOnTaggedWithItsCaller() {
        MLog.i("hidden");
        MLog.PRINT_LOG = true;
        try {
            MLog.i("shown");
        } finally {
            // PRINT_LOG is a static switch, so it is restored in finally to keep later tests from
            // logging.
            MLog.PRINT_LOG = false;
        }
        assertEquals(0, ShadowLog.getLogs().stream().filter(item -> "hidden".equals(item.msg)).count());
        // The tag takes the form FileName.java::methodName(), taken from the place where MLog.i
        // was called.
        assertEquals("SharedValueTest.java::mLogWritesOnlyWhenSwitchedOnTaggedWithItsCaller()",
                ShadowLog.getLogs().stream().filter(item -> "shown".equals(item.msg)).findFirst().get().tag);
    }
}
