// Stand-in for Huawei HMS SDK 2.x (not served by any registry): base of every HMS API answer.
package com.huawei.hms.support.api.client;

public abstract class Result {
    private final Status status;

    protected Result(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
