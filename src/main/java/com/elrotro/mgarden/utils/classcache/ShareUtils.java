/*
 * Does nothing; init is an empty hook, so callers can invoke it on every platform.
 */
package com.elrotro.mgarden.utils.classcache;

/**
 * Share setup for the platforms other than Android (on Android, MGardenApplication starts the share
 * SDK). This build targets Android only, so there is nothing to set up.
 */
public class ShareUtils {
    public static void init() {
    }
}
