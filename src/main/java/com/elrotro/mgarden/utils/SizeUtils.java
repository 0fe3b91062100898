/*
 * Formats a byte count as megabytes with two decimals, for example 1572864 gives "1.50MB".
 */
package com.elrotro.mgarden.utils;

public class SizeUtils {
    public static String formatSize(long size) {
        return String.format("%.2fMB", (float) size / 1024 / 1024);
    }
}
