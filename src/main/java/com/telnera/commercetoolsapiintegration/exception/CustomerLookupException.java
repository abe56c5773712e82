/*
 * Unchecked exception that carries only a message, so throwing methods need not declare it.
 */
package com.telnera.commercetoolsapiintegration.exception;

public class CustomerLookupException extends RuntimeException {

    public CustomerLookupException(String message) {
        super(message);
    }
}
