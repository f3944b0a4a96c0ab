/*
 * TapError with code 40103, whose message also serves as its detail message.
 */
package com.tapsdk.bootstrap.exceptions;

public class TapLoginFailError extends TapError {

    public TapLoginFailError(String message) {
        super(40103, message, message);
    }
}
