// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the handle of one HMS API
// (sign-in, pay, push) that a HuaweiApiClient is built with.
package com.huawei.hms.api;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
