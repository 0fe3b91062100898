/*
 * Turns bytes into Base64 text and back through android.util.Base64. The encoder and the decoder
 * are one shared instance, which holds no state.
 */
package com.elrotro.mgarden.utils;

import android.util.Base64;

/**
 * Base64 text codec for GzipUtils (works on every API level, unlike java.util.Base64).
 */
public class ByteCodec {

    private static final ByteCodec instance = new ByteCodec();

    public static ByteCodec getEncoder() {
        return instance;
    }

    public static ByteCodec getDecoder() {
        return instance;
    }

    public String encode(byte[] data) {
        // NO_WRAP keeps the output on one line, with no line breaks added.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
