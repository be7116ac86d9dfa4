/*
 * Each test starts its own OneShotPadServer, so customers and pushes on the server side begin
 * empty, and points the singleton manager at it. The helpers build the flows. push requests a push
 * with reqPushEx and fetches it with getPushData. join uses a join push for reqProcJoinEx. pinAuth
 * and bioAuth answer a given push. SharedValue and RSACryptor are read or cleared directly to see
 * what each flow keeps or depends on locally.
 */
package com.selsaren.oneshotpadlib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selsaren.oneshotpadlib.crypto.MEncDec;
import com.selsaren.oneshotpadlib.crypto.RSACryptor;
import com.selsaren.oneshotpadlib.data.PushInfo;
import com.selsaren.oneshotpadlib.net.OneShotPadListener;
import com.selsaren.oneshotpadlib.net.res.BaseResponse;
import com.selsaren.oneshotpadlib.net.res.DataResponse;
import com.selsaren.oneshotpadlib.net.res.SimpleResponse;
import com.selsaren.oneshotpadlib.util.SharedValue;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import oneshotpad.server.OneShotPadServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each flow through OneShotPadManager against the stand-in server, as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public class OneShotPadManagerTest {
    private static final String CUS_ID = "customer01";
    private static final String PIN = "135790";
    private static final String PUSH_TOKEN = "push-token-01";

    /**
     * getInstance returns a shared manager, so startServer's setBaseUrl must run before each
     * test's first call.
     */
    private final OneShotPadManager manager = OneShotPadManager.getInstance();
    private OneShotPadServer server;
    private Context ctx;

    @Before
    public void startServer() throws Exception {
        server = OneShotPadServer.start();
        manager.setBaseUrl("http://127.0.0.1:" + server.port());
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts a request and idles the main looper until its listener answers, for 10 s at most. */
    private static <T extends BaseResponse> T call(Consumer<OneShotPadListener<T>> request) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        request.accept(result::set);
        // Polls until the listener has stored an answer or 10 seconds have passed; on timeout it
        // returns null, and a caller reading .code then fails with a NullPointerException.
        for (long end = System.currentTimeMillis() + 10000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    private PushInfo push(String usedType) throws Exception {
        // A "0000" here means the server holds a push for this customer; it keeps one push per
        // cus_id, so each new request replaces the last one.
        assertEquals("0000", OneShotPadManagerTest.<DataResponse>call(l -> manager.reqPushEx(ctx, usedType, CUS_ID, null, l)).code);
        return OneShotPadManagerTest.<DataResponse>call(l -> manager.getPushData(ctx, CUS_ID, l)).push_info;
    }

    private void join() throws Exception {
        PushInfo push = push(OneShotPadManager.USED_TYPE_JOIN);
        // The push's sp_enc_key is the key that the join fields are encrypted with, and its
        // auth_token is how the server finds that push.
        SimpleResponse res = call(l -> manager.reqProcJoinEx(ctx, push.auth_token, PUSH_TOKEN, "10001", CUS_ID, PIN, push.sp_enc_key, l));
        assertEquals("0000", res.code);
    }

    private DataResponse pinAuth(String pin, PushInfo push) throws Exception {
        return call(l -> manager.reqAuthPinPadEx(ctx, pin, push, null, CUS_ID, "sign-data", l));
    }

    private DataResponse bioAuth(String usedType) throws Exception {
        PushInfo push = push(usedType);
        // "Y" is sent as the biometric result, which the server counts as a passed check.
        return call(l -> manager.reqAuthBioPadEx(ctx, "Y", push, null, CUS_ID, "sign-data", l));
    }

    private String checkJoin() throws Exception {
        return OneShotPadManagerTest.<SimpleResponse>call(l -> manager.reqCheckJoin(ctx, CUS_ID, l)).code;
    }

    @Test
    public void checkJoinTellsARegisteredCustomer() throws Exception {
        // A new server knows no customer, so the check answers CD_NOT_USER until a join completes.
        assertEquals(BaseResponse.CD_NOT_USER, checkJoin());
        join();
        assertEquals(BaseResponse.CD_REGI_USER, checkJoin());
    }

    @Test
    public void reqPushExNeedsARegistrationBeyondJoin() throws Exception {
        // Before joining, the server accepts only a join push; any other used type is refused with
        // CD_NOT_USER.
        DataResponse login = call(l -> manager.reqPushEx(ctx, OneShotPadManager.USED_TYPE_LOGIN, CUS_ID, null, l));
        assertEquals(BaseResponse.CD_NOT_USER, login.code);
        DataResponse join = call(l -> manager.reqPushEx(ctx, OneShotPadManager.USED_TYPE_JOIN, CUS_ID, null, l));
        assertEquals("0000", join.code);
    }

    @Test
    public void getPushDataHandsOnTheWaitingPush() throws Exception {
        DataResponse none = call(l -> manager.getPushData(ctx, CUS_ID, l));
        // With no push waiting, the answer carries no PushInfo at all.
        assertEquals(BaseResponse.CD_EMPTY_DATA, none.code);
        assertNull(none.push_info);

        PushInfo push = push(OneShotPadManager.USED_TYPE_JOIN);
        assertEquals(OneShotPadManager.USED_TYPE_JOIN, push.used_type);
        // A 32-character sp_enc_key matches a key made from a UUID with its hyphens removed.
        assertEquals(32, push.sp_enc_key.length());
        assertTrue(push.auth_token.length() > 0);
    }

    @Test
    public void joinKeepsTheAppIdAndTheHashedPushToken() throws Exception {
        join();
        assertTrue(SharedValue.getAppId(ctx).length() > 0);
        assertTrue(SharedValue.getOnceToken(ctx).length() > 0);
        // The stored push token is its SHA-256 hex, compared here with MEncDec's own hash of the
        // same text.
        assertEquals(MEncDec.makeHashToHexByteStr("SHA256", PUSH_TOKEN), SharedValue.getPushToken(ctx));
    }

    @Test
    public void pinAuthCountsWrongPinsAndSignsTheRightOne() throws Exception {
        join();
        PushInfo push = push(OneShotPadManager.USED_TYPE_LOGIN);

        // Each wrong PIN raises the server's failure count, which is reported as text: "1", then
        // "2"; the same push stays usable after failures.
        DataResponse wrong = pinAuth("000000", push);
        assertEquals(BaseResponse.CD_AUTH_FAIL, wrong.code);
        assertEquals("1", wrong.pass_fail_cnt);
        assertEquals("2", pinAuth("000000", push).pass_fail_cnt);

        // The right PIN resets the count and answers with a sign_text (a JSON object containing
        // the push's auth_token) and its signature.
        DataResponse right = pinAuth(PIN, push);
        assertEquals("0000", right.code);
        assertEquals(push.auth_token, new JSONObject(right.sign_text).getString("auth_token"));
        assertNotNull(right.sign);

        // After delete, the next sign generates a new pair, so its signature no longer matches the
        // public key the server kept at join; that refusal must come back as CD_AUTH_FAIL.
        RSACryptor.getInstance().delete(ctx);
        assertEquals("a refused sign is answered", BaseResponse.CD_AUTH_FAIL, pinAuth(PIN, push).code);
    }

    @Test
    public void closingClearsLocalDataAndTheRegistration() throws Exception {
        join();
        // Answering a close push with the right PIN removes the customer on the server, and the
        // manager clears the locally kept identifiers to empty strings.
        assertEquals("0000", pinAuth(PIN, push(OneShotPadManager.USED_TYPE_CLOSE)).code);
        assertEquals("", SharedValue.getAppId(ctx));
        assertEquals("", SharedValue.getCTId(ctx));
        assertEquals(BaseResponse.CD_NOT_USER, checkJoin());
    }

    @Test
    public void reqSignAnswersTheServersCode() throws Exception {
        join();
        PushInfo push = push(OneShotPadManager.USED_TYPE_LOGIN);
        // The sign_text that reqSign signs carries the locally kept app_id together with the given
        // sign_data.
        DataResponse res = call(l -> manager.reqSign(ctx, push, CUS_ID, "transfer 100", l));
        assertEquals("0000", res.code);
        JSONObject signText = new JSONObject(res.sign_text);
        assertEquals(SharedValue.getAppId(ctx), signText.getString("app_id"));
        assertEquals("transfer 100", signText.getString("sign_data"));
        assertNotNull(res.sign);

        RSACryptor.getInstance().delete(ctx);
        assertEquals(BaseResponse.CD_AUTH_FAIL, OneShotPadManagerTest.<DataResponse>call(l -> manager.reqSign(ctx, push, CUS_ID, "transfer 100", l)).code);
    }

    @Test
    public void bioAuthLogsInOnlyOnceBiometricsAreOn() throws Exception {
        join();
        // Biometric login is refused until biometrics are turned on. A JOIN_BIO_AUTH push turns
        // them on, after which checkJoin reports REGISTERED_SUCCESS_AND_USED_BIO and the same
        // biometric login passes.
        assertEquals(BaseResponse.CD_AUTH_FAIL, bioAuth(OneShotPadManager.USED_TYPE_BIO_AUTH).code);
        DataResponse on = bioAuth(OneShotPadManager.USED_TYPE_JOIN_BIO_AUTH);
        assertEquals("0000", on.code);
        assertNotNull(on.sign);
        assertEquals(BaseResponse.REGISTERED_SUCCESS_AND_USED_BIO, checkJoin());
        assertEquals("0000", bioAuth(OneShotPadManager.USED_TYPE_BIO_AUTH).code);

        RSACryptor.getInstance().delete(ctx);
        assertEquals("a refused sign is answered", BaseResponse.CD_AUTH_FAIL, bioAuth(OneShotPadManager.USED_TYPE_BIO_AUTH).code);
    }

    @Test
    public void changePwdKeepsTheNewPin() throws Exception {
        join();
        // A PIN change takes two steps on one change push. First the old PIN is checked. Then
        // reqSign signs the new PIN, and reqChangePwdEx sends the new PIN together with that
        // signature.
        PushInfo push = push(OneShotPadManager.USED_TYPE_CHANGE_PWD);
        DataResponse auth = pinAuth(PIN, push);
        assertEquals("0000", auth.code);
        assertNull("a PIN change is signed by reqSign", auth.sign);
        DataResponse sign = call(l -> manager.reqSign(ctx, push, CUS_ID, "246801", l));
        DataResponse change = call(l -> manager.reqChangePwdEx(ctx, "246801", CUS_ID, push, sign.sign, sign.sign_text, l));
        assertEquals("0000", change.code);

        PushInfo login = push(OneShotPadManager.USED_TYPE_LOGIN);
        // After the change, a new login push refuses the old PIN and accepts the new one.
        assertEquals(BaseResponse.CD_AUTH_FAIL, pinAuth(PIN, login).code);
        assertEquals("0000", pinAuth("246801", login).code);
    }

    @Test
    public void pushTokenChangeReachesTheServer() throws Exception {
        join();
        // The server accepts an update only when old_push_token is the SHA-256 hex of the token it
        // holds. So setUpdatePushToken must record push-token-02 locally before the next update
        // can name it as the old token.
        SimpleResponse res = call(l -> manager.reqUpdatePushToken(ctx, "push-token-02", false, l));
        assertEquals("0000", res.code);
        assertTrue(manager.setUpdatePushToken(ctx, "push-token-02"));
        res = call(l -> manager.reqUpdatePushToken(ctx, "push-token-03", false, l));
        assertEquals("the server checks the stored hash of the last token", "0000", res.code);
    }

    @Test
    public void pushTokenRules() throws Exception {
        // With no app_id kept before a join, the manager rejects the call itself with
        // CD_LIB_PARAM; after joining, an empty new token is rejected the same way.
        SimpleResponse noAppId = call(l -> manager.reqUpdatePushToken(ctx, "push-token-02", false, l));
        assertEquals(BaseResponse.CD_LIB_PARAM, noAppId.code);
        join();
        SimpleResponse empty = call(l -> manager.reqUpdatePushToken(ctx, "", false, l));
        assertEquals(BaseResponse.CD_LIB_PARAM, empty.code);
        assertEquals("0000", OneShotPadManagerTest.<SimpleResponse>call(l -> manager.reqUpdatePushToken(ctx, PUSH_TOKEN, false, l)).code);
        SimpleResponse fromServer = call(l -> manager.reqUpdatePushToken(ctx, PUSH_TOKEN, true, l));
        assertEquals("0000", fromServer.code);
    }

    @Test
    public void bioAuthTerminationEndsBiometrics() throws Exception {
        join();
        bioAuth(OneShotPadManager.USED_TYPE_JOIN_BIO_AUTH);
        SimpleResponse res = call(l -> manager.bioAuthTermination(ctx, "10001", CUS_ID, l));
        assertEquals("0000", res.code);
        assertEquals(BaseResponse.CD_REGI_USER, checkJoin());
    }

    @Test
    public void joinWithoutKeyIsRefusedAndLogged() throws Exception {
        // A null sp_enc_key is refused locally with CD_LIB_PARAM, and the manager also sends a
        // report to insertSysLog. That report arrives on the server's own thread, hence the wait
        // of up to about 10 seconds before the list is checked.
        SimpleResponse res = call(l -> manager.reqProcJoinEx(ctx, "token", PUSH_TOKEN, "10001", CUS_ID, PIN, null, l));
        assertEquals(BaseResponse.CD_LIB_PARAM, res.code);
        for (int i = 0; i < 200 && server.sysLogs.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.sysLogs.size());
        assertEquals("reqProcJoinEx", server.sysLogs.get(0).getString("log_api_id"));
        assertEquals("1000", server.sysLogs.get(0).getString("log_code"));
    }
}
