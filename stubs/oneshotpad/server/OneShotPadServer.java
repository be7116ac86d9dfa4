/*
 * A stand-in for the OneShotPad authentication server, which can't be had here. It is not that
 * server: it serves the paths the library calls, on 127.0.0.1 at a free port, keeps its state in
 * memory and works on what the library sends. Firebase can't deliver pushes here, so a push made by
 * reqPushEx waits for getPushData. A bio_auth_result of "Y" counts as a passed biometric check.
 */
package oneshotpad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Answers the library's JSON POSTs through one synchronized handler that dispatches on the path,
 * wraps each answer in a result object with a code, and replies 404 with no body for an unknown
 * path or a thrown exception. State is kept per cus_id. A join needs reqPushEx with used_type 1,
 * then getPushData for auth_token and sp_enc_key, then reqProcJoinEx with fields AES-encrypted
 * under that key and a valid RSA signature, then updProcJoin with the returned app_id and
 * auth_token. Later pushes need a registered customer, and the PIN, bio and change calls find
 * their push by auth_token.
 */
public class OneShotPadServer {

    private static class Customer {
        String appId, authToken, pwd, ctId, ctIdKey, subCtId, subCtIdKey, pushToken;
        PublicKey publicKey;
        boolean registered, bio;
        int failCnt;
    }

    private static class Push {
        String cusId, authToken, appType, usedType, spEncKey;
    }

    private final HttpServer server;
    private final Map<String, Customer> customers = new HashMap<>();   // by cus_id
    private final Map<String, Push> pushes = new HashMap<>();           // by cus_id
    /** Every insertSysLog body received, oldest first. */
    public final List<JSONObject> sysLogs = Collections.synchronizedList(new ArrayList<>());

    private OneShotPadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/spin/", this::serve);
        server.start();
    }

    public static OneShotPadServer start() throws IOException {
        return new OneShotPadServer();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject result = handle(exchange.getRequestURI().getPath(), req);
            body = result == null ? null : new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject handle(String path, JSONObject req) throws Exception {
        String cusId = req.optString("cus_id");
        Customer cus = customers.get(cusId);
        Push push = pushByToken(req.optString("auth_token"));
        switch (path) {
            case "/spin/reqCheckJoin":
                return answer(cus == null || !cus.registered ? "3002" : cus.bio ? "3015" : "3001");
            case "/spin/login/reqPushEx":
                return reqPushEx(req, cusId, cus);
            case "/spin/login/getPushData":
                return getPushData(pushes.get(cusId));
            case "/spin/reqProcJoinEx":
                return reqProcJoinEx(req, push);
            case "/spin/updProcJoin":
                Customer joined = customerByAppId(req.optString("app_id"));
                if (joined == null || !joined.authToken.equals(req.optString("auth_token"))) {
                    return answer("2003");
                }
                joined.registered = true;
                return answer("0000");
            case "/spin/login/reqAuthPinPadEx":
            case "/spin/login/reqAuthBioPadEx":
            case "/spin/login/reqChangePwdEx":
                return auth(path, req, push);
            case "/spin/login/verify":
                Customer signer = push == null ? null : customers.get(push.cusId);
                if (signer == null) {
                    return answer("2001");
                }
                return answer(verify(signer.publicKey, req, push) ? "0000" : "2004");
            case "/spin/reqUpdatePushToken":
                Customer owner = customerByAppId(req.optString("app_id"));
                if (owner == null || !sha256Hex(owner.pushToken).equals(req.optString("old_push_token"))) {
                    return answer("4001");
                }
                owner.pushToken = req.optString("new_push_token");
                return answer("0000");
            case "/spin/login/bioAuthTermination":
                if (cus == null || !cus.registered || !cus.appId.equals(req.optString("app_id"))) {
                    return answer("3002");
                }
                cus.bio = false;
                return answer("0000");
            case "/spin/insertSysLog":
                sysLogs.add(req);
                return answer("0000");
            default:
                return null;
        }
    }

    private JSONObject reqPushEx(JSONObject req, String cusId, Customer cus) throws Exception {
        String usedType = req.optString("used_type");
        if (!"1".equals(usedType) && (cus == null || !cus.registered)) {
            return answer("3002");
        }
        Push push = new Push();
        push.cusId = cusId;
        push.authToken = newKey();
        push.appType = req.optString("app_type");
        push.usedType = usedType;
        push.spEncKey = newKey();
        pushes.put(cusId, push);
        return answer("0000");
    }

    private JSONObject getPushData(Push push) throws Exception {
        if (push == null) {
            return answer("8002");
        }
        Customer cus = customers.get(push.cusId);
        boolean registered = cus != null && cus.registered;
        JSONObject data = new JSONObject()
                .put("auth_token", push.authToken)
                .put("app_type", push.appType)
                .put("used_type", push.usedType)
                .put("ct_id_key", registered ? cus.ctIdKey : "")
                .put("sub_ct_id_key", registered ? cus.subCtIdKey : "")
                .put("sp_enc_key", push.spEncKey)
                .put("token", registered ? cus.pushToken : "");
        return answer("0000").put("data", data.toString());
    }

    private JSONObject reqProcJoinEx(JSONObject req, Push push) throws Exception {
        if (push == null || !"1".equals(push.usedType)) {
            return answer("2001");
        }
        Customer cus = new Customer();
        try {
            cus.pwd = dec(req, "enc_pwd", push);
            cus.ctId = dec(req, "enc_ct_id", push);
            cus.ctIdKey = dec(req, "enc_ct_id_key", push);
            cus.subCtId = dec(req, "enc_sub_ct_id", push);
            cus.subCtIdKey = dec(req, "enc_sub_ct_id_key", push);
            cus.publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(dec(req, "public_key", push))));
            dec(req, "sign", push);
        } catch (Exception e) {
            return answer("6001");
        }
        if (!verify(cus.publicKey, req, push)) {
            return answer("2004");
        }
        cus.pushToken = req.optString("push_token");
        cus.appId = newKey();
        cus.authToken = newKey();
        customers.put(push.cusId, cus);
        return answer("0000")
                .put("app_id", cus.appId)
                .put("enc_sp_code", enc(newKey() + newKey(), push.spEncKey))
                .put("auth_token", cus.authToken)
                .put("once_token", enc(newKey(), push.spEncKey));
    }

    /** PIN auth, biometric auth and PIN change share the client token check. */
    private JSONObject auth(String path, JSONObject req, Push push) throws Exception {
        Customer cus = push == null ? null : customers.get(push.cusId);
        if (cus == null || !cus.registered) {
            return answer("2001");
        }
        String usedType = push.usedType;
        boolean bio = path.endsWith("reqAuthBioPadEx");
        boolean change = path.endsWith("reqChangePwdEx");
        String pwd;
        try {
            if (!cus.ctId.equals(dec(req, "enc_ct_id", push)) || !cus.subCtId.equals(dec(req, "enc_sub_ct_id", push))) {
                return answer("2005");
            }
            pwd = bio ? null : dec(req, "enc_pwd", push);
        } catch (Exception e) {
            return answer("6001");
        }
        boolean passed = bio ? "Y".equals(req.optString("bio_auth_result")) && (cus.bio || !"9".equals(usedType))
                : change ? verify(cus.publicKey, req, push) : cus.pwd.equals(pwd);
        if (!passed) {
            cus.failCnt++;
            return answer("2004").put("pass_fail_cnt", String.valueOf(cus.failCnt));
        }
        cus.failCnt = 0;
        if (change) {
            cus.pwd = pwd;
        }
        if ("8".equals(usedType) || "10".equals(usedType)) {
            cus.bio = "8".equals(usedType);
        }
        if ("5".equals(usedType)) {
            customers.remove(push.cusId);
            pushes.remove(push.cusId);
            return answer("0000");
        }
        return answer("0000")
                .put("enc_sp_code", enc(newKey() + newKey(), push.spEncKey))
                .put("auth_token", push.authToken);
    }

    private Push pushByToken(String authToken) {
        for (Push push : pushes.values()) {
            if (push.authToken.equals(authToken)) {
                return push;
            }
        }
        return null;
    }

    private Customer customerByAppId(String appId) {
        for (Customer cus : customers.values()) {
            if (appId.equals(cus.appId)) {
                return cus;
            }
        }
        return null;
    }

    private static JSONObject answer(String code) throws Exception {
        return new JSONObject().put("code", code).put("message", "0000".equals(code) ? "success" : "code " + code);
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String enc(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String dec(JSONObject req, String name, Push push) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(push.spEncKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(req.getString(name))), StandardCharsets.UTF_8);
    }

    /** Whether the request's sign, decrypted with the push's key, is key's signature of its sign_text. */
    private static boolean verify(PublicKey key, JSONObject req, Push push) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(req.getString("sign_text").getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(dec(req, "sign", push)));
        } catch (Exception e) {
            return false;
        }
    }

    private static String sha256Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
