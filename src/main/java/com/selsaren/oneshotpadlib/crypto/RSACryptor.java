/*
 * Keeps one process-wide RSA key pair for signing, stored as Base64 strings (X.509 public key,
 * PKCS#8 private key) in a preferences file of its own. init either rebuilds the pair from those
 * strings or generates and stores a new 2048-bit pair. sign calls init on its own when no pair is
 * held. delete wipes both memory and file, so the next init or sign makes a new pair. Failures
 * never propagate: init leaves the pair null and sign returns null.
 */
package com.selsaren.oneshotpadlib.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selsaren.oneshotpadlib.util.MLog;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSA 2048 key pair used for signing, kept in a private preferences file of its own.
 */
public class RSACryptor {
    private static final String PREFS_NAME = "com.selsaren.oneshotpadlib.rsa";
    private static final String SP_PRIVATE_KEY = "private_key";
    private static final String SP_PUBLIC_KEY = "public_key";

    private static RSACryptor mInstance;

    private KeyPair mKeyPair;

    public static RSACryptor getInstance() {
        if (mInstance == null) {
            mInstance = new RSACryptor();
        }
        return mInstance;
    }

    /**
     * Loads the kept key pair, or makes and keeps a new one.
     */
    public void init(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String privateKey = prefs.getString(SP_PRIVATE_KEY, "");
        String publicKey = prefs.getString(SP_PUBLIC_KEY, "");
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // Both strings must be present; if only one is kept, a new pair is generated and
            // overwrites both.
            if (!TextUtils.isEmpty(privateKey) && !TextUtils.isEmpty(publicKey)) {
                mKeyPair = new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey))));
            } else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                mKeyPair = generator.generateKeyPair();
                // commit writes before it returns, so a later init in the same process reads back
                // this exact pair.
                prefs.edit()
                        .putString(SP_PRIVATE_KEY, Base64.encode(mKeyPair.getPrivate().getEncoded()))
                        .putString(SP_PUBLIC_KEY, Base64.encode(mKeyPair.getPublic().getEncoded()))
                        .commit();
            }
        } catch (Exception e) {
            if (MLog.PRINT_LOG) {
                e.printStackTrace();
                MLog.e(e.getMessage());
            }
            // This also covers kept strings that fail to decode: the pair stays null instead of
            // being regenerated, and the next sign calls init again.
            mKeyPair = null;
        }
    }

    public void delete(Context ctx) {
        mKeyPair = null;
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Returns the Base64 SHA256withRSA signature of text's UTF-8 bytes, or null when signing fails.
     */
    public String sign(String text, Context ctx) {
        // If init fails, mKeyPair is still null, so getPrivate throws a NullPointerException that
        // the catch below turns into a null result.
        if (mKeyPair == null) {
            init(ctx);
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(mKeyPair.getPrivate());
            signature.update(text.getBytes("utf-8"));
            return Base64.encode(signature.sign());
        } catch (Exception e) {
            if (MLog.PRINT_LOG) {
                e.printStackTrace();
                MLog.e(e.getMessage());
            }
            return null;
        }
    }

    /**
     * Null until init or sign has loaded a pair; otherwise the same Base64 X.509 string that init
     * stores.
     */
    public String getPublickeyCode() {
        return mKeyPair == null ? null : Base64.encode(mKeyPair.getPublic().getEncoded());
    }
}
