/*
 * Creates the download folder together with any missing parent folders. The result of mkdirs is
 * not checked.
 */
package com.elrotro.mgarden.utils;

import java.io.File;

/**
 * Prepares the folder the game keeps network downloads in.
 */
public class NetCache {

    public static void init(String netCachePath) {
        new File(netCachePath).mkdirs();
    }
}
