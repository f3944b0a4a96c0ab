/*
 * Exception that carries a numeric code and a detail message kept apart from the main message.
 */
package com.tapsdk.bootstrap.exceptions;

public class TapError extends Exception {

    public int code;
    public String detailMessage;

    public TapError(int code, String message, String detailMessage) {
        super(message);
        this.code = code;
        this.detailMessage = detailMessage;
    }
}
