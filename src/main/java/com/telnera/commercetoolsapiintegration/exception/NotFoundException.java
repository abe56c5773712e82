/*
 * Unchecked exception holding just a message string, passed straight to RuntimeException.
 */
package com.telnera.commercetoolsapiintegration.exception;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
