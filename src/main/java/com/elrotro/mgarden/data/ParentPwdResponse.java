/*
 * Adds one int, status, to the common reply; the gate is on exactly when it equals 1.
 */
package com.elrotro.mgarden.data;

import com.elrotro.mgarden.utils.netutils.NetResult;

/**
 * Whether the parent gate is on for the user: status 1 on, 0 off.
 */
public class ParentPwdResponse extends NetResult {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
