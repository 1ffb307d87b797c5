package com.xd.intl.common.net.rest;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * MAC access authentication: the "Authorization" header proves the request was made with the
 * user's mac key, over the method, path with query, host, port and time.
 */
public class SignHelper {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] NONCE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /**
     * @param timestamp milliseconds; the header carries seconds
     * @return {@code MAC id="kid",ts="…",nonce="…",mac="…"}; the mac is base64 HMAC-SHA1 of
     * "ts\nnonce\nMETHOD\npath\nhost\nport\n\n"
     * @throws IllegalArgumentException when kid or macKey is empty
     */
    public static String createToken(String method, String path, String host, int port,
                                     String kid, String macKey, long timestamp) {
        if (kid == null || kid.isEmpty() || macKey == null || macKey.isEmpty()) {
            throw new IllegalArgumentException("access token has no kid or mac key");
        }
        String ts = String.valueOf(timestamp / 1000L);
        String nonce = nonce(5);
        String normalized = ts + "\n" + nonce + "\n" + method.toUpperCase(java.util.Locale.ROOT) + "\n"
                + path + "\n" + host.toLowerCase(java.util.Locale.ROOT) + "\n" + port + "\n\n";
        return "MAC id=\"" + kid + "\",ts=\"" + ts + "\",nonce=\"" + nonce + "\",mac=\""
                + hmacSha1Base64(macKey, normalized) + "\"";
    }

    private static String hmacSha1Base64(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalArgumentException("sign failed: " + e.getMessage(), e);
        }
    }

    private static String nonce(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = NONCE_CHARS[RANDOM.nextInt(NONCE_CHARS.length)];
        }
        return new String(chars);
    }
}
