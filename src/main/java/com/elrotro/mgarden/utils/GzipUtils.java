/*
 * Turns a string into an encoded gzip form and back. compress gzips the UTF-8 bytes and passes
 * them through ByteCodec's encoder. decompress applies ByteCodec's decoder, gunzips the bytes and
 * rebuilds a UTF-8 string, so the two only round-trip when used as a pair.
 */
package com.elrotro.mgarden.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static String compress(String data) throws IOException {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            // A null input is treated as the empty string, so compress(null) and compress("") give
            // the same output.
            if (data == null) {
                data = "";
            }
            gzip.write(data.getBytes("utf-8"));
            gzip.flush();
            // Closing before toByteArray writes the gzip trailer into bos. The second close in the
            // finally block then has no further effect.
            gzip.close();
        } finally {
            if (null != gzip) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ByteCodec.getEncoder().encode(bos.toByteArray());
    }

    public static String decompress(String encodeData) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(ByteCodec.getDecoder().decode(encodeData));
        GZIPInputStream gzip = null;

        // Reads in 4 KB chunks until read returns -1. A payload that is not valid gzip makes the
        // constructor or read throw an IOException to the caller.
        byte[] buf = new byte[1024*4];
        int num = 0;
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        try {
            gzip = new GZIPInputStream(bis);
            while ((num = gzip.read(buf)) != -1) {
                sb.write(buf, 0, num);
            }
        } finally {
            if (null != gzip) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString("utf-8");
    }
}
