/*
 * A checked ApiException subtype that carries only a detail message.
 */
package com.elrotro.mgarden.error;

public class ApiErrorException extends ApiException {

    public ApiErrorException(String detailMessage) {
        super(detailMessage);
    }
}
