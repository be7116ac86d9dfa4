/*
 * Checks two things: that MEncDec decrypts its own output only with the right 32-character key,
 * and that RSACryptor's signatures verify against the public key it reports. It also checks that
 * init reloads the kept pair while delete forces a new one. Robolectric supplies the Context that
 * RSACryptor needs for SharedPreferences.
 */
package com.selsaren.oneshotpadlib.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    @Test
    public void encDataComesBackOnlyWithItsKey() throws Exception {
        // The Hangul characters in the text check that non-ASCII text survives the round trip.
        String enc = MEncDec.encData("PIN 1357 한글", KEY);

        assertEquals("PIN 1357 한글", MEncDec.decData(enc, KEY));
        try {
            // A wrong key may either throw or produce different text; both outcomes pass, and only
            // getting the original text back fails.
            String dec = MEncDec.decData(enc, "fedcba9876543210fedcba9876543210");
            assertNotEquals("PIN 1357 한글", dec);
        } catch (Exception expected) {
            // a wrong key usually fails the padding check
        }
    }

    @Test
    public void signatureVerifiesWithThePublicKeyAndDeleteMakesANewPair() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        RSACryptor rsa = RSACryptor.getInstance();
        // The singleton can still hold a pair from an earlier test, so the pair is cleared first
        // to start from a known state.
        rsa.delete(ctx);
        rsa.init(ctx);
        String publicKey = rsa.getPublickeyCode();

        String sign = rsa.sign("{\"used_type\":\"2\"}", ctx);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey))));
        verifier.update("{\"used_type\":\"2\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(sign)));

        // init always re-reads preferences, even with a pair in memory, and gets back the same
        // public key.
        rsa.init(ctx);
        assertEquals("init loads the kept pair", publicKey, rsa.getPublickeyCode());
        rsa.delete(ctx);
        rsa.init(ctx);
        assertNotEquals(publicKey, rsa.getPublickeyCode());
    }
}
