/*
 * TapError with code 40101, whose message also serves as its detail message.
 */
package com.tapsdk.bootstrap.exceptions;

public class InvalidAccountError extends TapError {

    public InvalidAccountError(String message) {
        super(40101, message, message);
    }
}
