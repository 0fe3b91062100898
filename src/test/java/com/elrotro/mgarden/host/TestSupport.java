/*
 * Exposes the host package's static reset to test code in other packages.
 */
package com.elrotro.mgarden.host;

/** Entry points the test application needs from the host package. */
public final class TestSupport {
    private TestSupport() {}

    public static void resetStatics() {
        AppStatics.reset();
    }
}
