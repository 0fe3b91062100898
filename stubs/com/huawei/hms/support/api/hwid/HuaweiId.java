// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the HUAWEI ID sign-in API.
// It answers "not signed in" (status 2001, no sign-in screen to show) unless a test's own call set an
// account first:
//   HuaweiId.setSignInAccount(new SignInHuaweiId(openId, name, photoUrl, accessToken, gender, status, country));
// (null sets "not signed in" again). Answers go to the caller's ResultCallback on the main Looper.
package com.huawei.hms.support.api.hwid;

import android.content.Intent;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.auth.Scope;

public class HuaweiId {
    public static final Api<HuaweiIdSignInOptions> SIGN_IN_API = new Api<HuaweiIdSignInOptions>("HuaweiId.SIGN_IN_API");
    public static final Scope HUAEWEIID_BASE_SCOPE = new Scope("HuaweiId.BASE_SCOPE");

    private static volatile SignInHuaweiId signInAccount;

    /** Test hook: the account HMS Core signs in with; null (the default) means nobody is signed in. */
    public static void setSignInAccount(SignInHuaweiId account) {
        signInAccount = account;
    }

    static SignInResult currentResult() {
        SignInHuaweiId account = signInAccount;
        if (account == null) return new SignInResult(new Status(2001, "not signed in"), null);
        return new SignInResult(new Status(0, "success"), account);
    }

    public static class HuaweiIdApi {
        public static PendingResult<SignInResult> signIn(HuaweiApiClient client) {
            return new PendingResult<SignInResult>(currentResult());
        }

        public static PendingResult<SignOutResult> signOut(HuaweiApiClient client) {
            return new PendingResult<SignOutResult>(new SignOutResult(new Status(0, "success")));
        }

        /**
         * Ignores data and answers from the account set with setSignInAccount; HMS reads the
         * sign-in answer from the Intent its screen returned.
         */
        public static SignInResult getSignInResultFromIntent(Intent data) {
            return currentResult();
        }
    }
}
