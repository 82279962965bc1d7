/*
 * Hashes UTF-8 text, or an empty input, with the JDK's SHA-1 MessageDigest and passes the 20-byte
 * digest to RadioUtils.toHex. Each call gets a new digest, so calls and threads share no state.
 */
package com.galronor.radiovietnamonline.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests as lowercase hex.
 */
public class Sha1Hasher {

    public static String sha1(String text) {
        return digestHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The digest of what this hasher was given, which is nothing: the SHA-1 of no bytes.
     */
    public String getValue() {
        return digestHex(new byte[0]);
    }

    private static String digestHex(byte[] input) {
        try {
            return RadioUtils.toHex(MessageDigest.getInstance("SHA-1").digest(input));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this rethrow only spares callers a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }
}
