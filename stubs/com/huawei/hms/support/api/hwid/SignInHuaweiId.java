// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the signed-in HUAWEI ID account.
// A test builds one with the public constructor and hands it to HuaweiId.setSignInAccount.
package com.huawei.hms.support.api.hwid;

public class SignInHuaweiId {
    private final String openId;
    private final String displayName;
    private final String photoUrl;
    private final String accessToken;
    private final int gender;
    private final int status;
    private final String serviceCountryCode;

    public SignInHuaweiId(String openId, String displayName, String photoUrl, String accessToken,
                          int gender, int status, String serviceCountryCode) {
        this.openId = openId;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.accessToken = accessToken;
        this.gender = gender;
        this.status = status;
        this.serviceCountryCode = serviceCountryCode;
    }

    public String getOpenId() {
        return openId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getGender() {
        return gender;
    }

    public int getStatus() {
        return status;
    }

    public String getServiceCountryCode() {
        return serviceCountryCode;
    }
}
