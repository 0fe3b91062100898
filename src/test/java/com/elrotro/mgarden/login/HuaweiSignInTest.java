/*
 * Checks that a build on the huawei channel signs in with the HMS account found on the device,
 * then reaches home with that user's session stored.
 */
package com.elrotro.mgarden.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.elrotro.mgarden.popup.HomeScreen;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Huawei sign-in from the game on the Huawei channel (JOBS C9, C12). */
@RunWith(RobolectricTestRunner.class)
public class HuaweiSignInTest extends UserFlow {

    @After
    public void signOutOfHms() {
        // The account is set on HuaweiId statically, so it is cleared after each test to keep it
        // out of other tests.
        HuaweiId.setSignInAccount(null);
    }

    /**
     * A Huawei build (channel meta-data "huawei") starts the HMS sign-in when the login screen is
     * built; with an account signed in on the device the server's third-party login makes a user
     * and the game goes home with that user stored.
     */
    @Test
    public void huaweiAccountSignsInFromTheLoginScreen() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The channel goes into the package meta-data before start, because the login screen reads
        // it when it is built.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "huawei");
        HuaweiId.setSignInAccount(new SignInHuaweiId("hw-open-1", "华为宝宝", "http://img.example/hw.png", "hw-token", 1, 0, "CN"));
        host.start();
        reach(HomeScreen.class, 60);
        // A success toast in the host log proves the sign-in finished, not just that home was
        // reached.
        assertTrue(host.log().toString(), host.log().stream().anyMatch(l -> l.startsWith("toast") && l.contains("登录成功")));
        String uid = prefs("user").getString("uid", "");
        // The stored token must be the one the server issued for the new uid, and the alias is the
        // account's display name.
        assertEquals(host.server.tokenOf(uid), prefs("user").getString("token", null));
        assertEquals("华为宝宝", prefs("user").getString("alias", null));
    }
}
