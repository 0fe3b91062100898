/*
 * Both hooks only re-read the server base URL through NetClient, so a login picks up any address
 * the platform changed since start-up.
 */
package com.elrotro.mgarden.utils.netutils;

/**
 * App-level hooks of the network layer: the server address is taken from the platform when the
 * game starts and again when a user signs in.
 */
public class AppAction {

    /** At start-up. */
    public static void init() {
        NetClient.updateBaseUrl();
    }

    public static void onLogin() {
        NetClient.updateBaseUrl();
    }
}
