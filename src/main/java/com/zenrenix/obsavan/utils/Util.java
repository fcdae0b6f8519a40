/*
 * Hashes PINs and declares two native string functions backed by native-lib, which the static
 * initializer loads when the class is first used. hashPin returns the trimmed Base64 text of the
 * MD5 digest of the PIN's bytes, so equal PINs always produce the same 24-character value, and a
 * null or empty PIN throws.
 */
package com.zenrenix.obsavan.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Util {

    public static native String doAnotherWork(String param1, String param2) throws Exception;
    public static native String doWork(String param1, String param2);

    public static String hashPin(String pin) {
        if (pin == null || pin.isEmpty()) {
            throw new IllegalArgumentException("PIN cannot be empty");
        }

        String hashed = pin;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(pin.getBytes());
            hashed = Base64.encodeToString(messageDigest, Base64.DEFAULT).trim();
        } catch (NoSuchAlgorithmException ignored) {

        }

        return hashed;
    }

    static {
        System.loadLibrary("native-lib");
    }
}
