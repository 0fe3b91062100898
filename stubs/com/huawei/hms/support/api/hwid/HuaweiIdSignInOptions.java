// Stand-in for Huawei HMS SDK 2.x (not served by any registry): options for the HUAWEI ID sign-in API.
package com.huawei.hms.support.api.hwid;

public class HuaweiIdSignInOptions {
    public static final HuaweiIdSignInOptions DEFAULT_SIGN_IN = new HuaweiIdSignInOptions();

    HuaweiIdSignInOptions() {
    }

    public static class Builder {
        /**
         * Drops the given options; the HMS builder starts from them.
         */
        public Builder(HuaweiIdSignInOptions options) {
        }

        public HuaweiIdSignInOptions build() {
            return new HuaweiIdSignInOptions();
        }
    }
}
