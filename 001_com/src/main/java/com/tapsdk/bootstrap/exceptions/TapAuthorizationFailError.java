/*
 * TapError with code 40102, whose message also serves as its detail message.
 */
package com.tapsdk.bootstrap.exceptions;

public class TapAuthorizationFailError extends TapError {

    public TapAuthorizationFailError(String message) {
        super(40102, message, message);
    }
}
