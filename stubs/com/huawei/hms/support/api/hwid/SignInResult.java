// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the answer of a HUAWEI ID sign-in.
package com.huawei.hms.support.api.hwid;

import android.content.Intent;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class SignInResult extends Result {
    private final SignInHuaweiId account;

    public SignInResult(Status status, SignInHuaweiId account) {
        super(status);
        this.account = account;
    }

    public boolean isSuccess() {
        return getStatus().getStatusCode() == 0 && account != null;
    }

    public SignInHuaweiId getSignInHuaweiId() {
        return account;
    }

    /** The screen the SDK would show next (sign-in or authorization page); the stand-in has none. */
    public Intent getData() {
        return null;
    }
}
