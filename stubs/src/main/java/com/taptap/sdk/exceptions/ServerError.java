// Plain stand-in for the sign-in service's SDK (com.taptap.sdk): a call its server refused, with the server's code.
package com.taptap.sdk.exceptions;

public class ServerError extends Exception {

    public final int serverCode;

    public ServerError(int serverCode, String message) {
        super(message);
        this.serverCode = serverCode;
    }
}
