/*
 * Drives the library's join-then-login sequence end to end under Robolectric, against an
 * OneShotPadServer started on a free local port. Each manager call goes through step, which passes
 * in a listener that stores the answer, then pumps the main looper until that answer arrives. In
 * the join half, getPushData fetches the push whose auth_token and sp_enc_key reqProcJoinEx needs.
 * The login half passes its fetched PushInfo to reqAuthPinPadEx in the same way. The server is
 * stopped in finally, so a failed step still frees the port.
 */
package com.selsaren.oneshotpadlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selsaren.oneshotpadlib.data.PushInfo;
import com.selsaren.oneshotpadlib.manager.OneShotPadManager;
import com.selsaren.oneshotpadlib.net.OneShotPadListener;
import com.selsaren.oneshotpadlib.net.res.BaseResponse;
import com.selsaren.oneshotpadlib.net.res.DataResponse;
import com.selsaren.oneshotpadlib.net.res.SimpleResponse;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import oneshotpad.server.OneShotPadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library against the stand-in server: join with a PIN, then log in with it.
 * Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String CUS_ID = "customer01";
    private static final String PIN = "135790";

    @Test
    public void joinAndLogin() throws Exception {
        OneShotPadServer server = OneShotPadServer.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            OneShotPadManager manager = OneShotPadManager.getInstance();
            // The manager is a shared singleton, so it must be pointed at this run's port before
            // any request; the port is known only once start() has bound to port 0.
            manager.setBaseUrl("http://127.0.0.1:" + server.port());

            Example.<SimpleResponse>step("reqCheckJoin", l -> manager.reqCheckJoin(ctx, CUS_ID, l));
            Example.<DataResponse>step("reqPushEx(join)", l -> manager.reqPushEx(ctx, OneShotPadManager.USED_TYPE_JOIN, CUS_ID, null, l));
            // push_info is read straight off the answer, so a step that got no answer returns null
            // and ends the run here with a NullPointerException.
            PushInfo join = Example.<DataResponse>step("getPushData", l -> manager.getPushData(ctx, CUS_ID, l)).push_info;
            // The auth_token and sp_enc_key come from the join push just fetched; the reqCheckJoin
            // that follows prints the customer's state after the join, to set against the first
            // check.
            Example.<SimpleResponse>step("reqProcJoinEx", l -> manager.reqProcJoinEx(ctx, join.auth_token, "push-token-01", "10001", CUS_ID, PIN, join.sp_enc_key, l));
            Example.<SimpleResponse>step("reqCheckJoin", l -> manager.reqCheckJoin(ctx, CUS_ID, l));

            Example.<DataResponse>step("reqPushEx(login)", l -> manager.reqPushEx(ctx, OneShotPadManager.USED_TYPE_LOGIN, CUS_ID, null, l));
            PushInfo login = Example.<DataResponse>step("getPushData", l -> manager.getPushData(ctx, CUS_ID, l)).push_info;
            // The login push ties this PIN check to the request made above; sign_text and sign
            // come back only on success.
            DataResponse auth = step("reqAuthPinPadEx", l -> manager.reqAuthPinPadEx(ctx, PIN, login, null, CUS_ID, "login", l));
            System.out.println("sign_text : " + auth.sign_text);
            System.out.println("sign      : " + auth.sign);
        } finally {
            server.stop();
        }
    }

    /**
     * Starts a request, lets the main looper deliver its answer, waiting 10 seconds at most, and
     * prints its code.
     */
    private static <T extends BaseResponse> T step(String name, Consumer<OneShotPadListener<T>> request) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        request.accept(result::set);
        // At most 200 rounds of idling plus a 50 ms sleep, about 10 seconds, because the listener
        // runs only when the main looper is idled.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        T res = result.get();
        // A null result means the wait ran out; step prints "no answer" and returns null instead
        // of failing.
        System.out.println(name + " : " + (res == null ? "no answer" : res.code + " " + res.message));
        return res;
    }
}
