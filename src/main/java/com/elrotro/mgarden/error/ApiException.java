/*
 * An IOException subtype that carries only a detail message, so code catching IOException also
 * catches it.
 */
package com.elrotro.mgarden.error;

import java.io.IOException;

public class ApiException extends IOException {

    public ApiException(String detailMessage) {
        super(detailMessage);
    }
}
