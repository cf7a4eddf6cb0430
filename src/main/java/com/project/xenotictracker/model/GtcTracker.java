/*
 * Both directions get a fresh AES cipher with the same key from cipher(). encrypt turns UTF-8 text
 * into Base64 ciphertext. decrypt reverses that and falls back to its input on any failure, so
 * values that are already plain pass through unchanged.
 */
package com.project.xenotictracker.model;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic, reversible encryption of phone numbers, e-mails and passwords before they are
 * stored or sent: AES/ECB/PKCS5Padding under a fixed key, as standard Base64 text.
 */
public class GtcTracker {

    private static final SecretKeySpec KEY = new SecretKeySpec("XenoticTracker16".getBytes(StandardCharsets.UTF_8), "AES");

    public GtcTracker() {
    }

    public String encrypt(String text) {
        // null passes through unchanged in both directions.
        if (text == null) return null;
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // The algorithm and key are fixed, so a failure here is raised as an unchecked error
            // rather than returned.
            throw new IllegalStateException(e);
        }
    }

    /** Returns the text unchanged when it is not something encrypt made. */
    public String decrypt(String text) {
        if (text == null) return null;
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Invalid Base64 throws IllegalArgumentException, and a wrong block length or bad
            // padding throws a GeneralSecurityException; both cases return the input unchanged.
            return text;
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // A new Cipher is made per call, because Cipher instances hold state and are not
        // thread-safe.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return cipher;
    }
}
