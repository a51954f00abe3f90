/*
 * Seals and opens byte arrays with AES-GCM under one process-wide key, derived once at class load
 * as the SHA-256 of a fixed string. encrypt draws a fresh IV for each call and puts it in front of
 * run's output. decrypt splits those first 12 bytes back off and passes the rest to run. run turns
 * any checked crypto failure, a tag mismatch included, into an IllegalStateException.
 */
package com.velradex.skinchanger.net;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for the disk cache files: a random 12-byte IV, then the ciphertext with its tag. A
 * truncated or altered file fails to decrypt with a RuntimeException.
 */
public final class SkinCipher {
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * SHA-256 gives 32 bytes, so this is an AES-256 key.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(sha256("skin_changer/disk-cache/v3"), "AES");

    private SkinCipher() {}

    public static byte[] encrypt(byte[] plain) {
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
        // copyOf pads the IV with zeros up to the full length, and the arraycopy then overwrites
        // that tail: a 100-byte input gives 12 + 100 + 16 = 128 bytes.
        byte[] out = Arrays.copyOf(iv, IV_BYTES + sealed.length);
        System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
        return out;
    }

    public static byte[] decrypt(byte[] data) {
        // Only input shorter than the IV is rejected here; 12 to 27 bytes still reach run, where
        // the missing 16-byte tag fails GCM.
        if (data.length < IV_BYTES) throw new IllegalArgumentException("Encrypted data too short");
        return run(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_BYTES), data, IV_BYTES, data.length - IV_BYTES);
    }

    private static byte[] run(int mode, byte[] iv, byte[] input, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, KEY, new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(input, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Skin cache cipher failed", e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
