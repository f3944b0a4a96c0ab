/*
 * Checked error for cloud queries, carrying the HTTP status code, or -1 when it wraps another
 * throwable.
 */
package com.tds.sandbox;

public class SandboxException extends Exception {
    private final int code;

    public SandboxException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public SandboxException(Throwable cause) {
        super(cause);
        code = -1;
    }

    public int getCode() {
        return code;
    }
}
