// Stand-in for Huawei HMS SDK 2.x (not served by any registry): an authorization scope asked for at sign-in.
package com.huawei.hms.support.api.entity.auth;

public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
