/*
 * Holds the result code and message that fastjson fills on every reply subclassing this. A reply
 * without a result key leaves result at 0, so it reads as failure.
 */
package com.elrotro.mgarden.utils.netutils;

/**
 * Base of every game-side server reply: result 1 is success, 0 failure, -1 session expired, -2
 * error; description is the server's message.
 */
public class NetResult {
    private int result;
    private String description;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
