// Stand-in for the common library's network errors (com.tds.common.net.exception): a call the server refused.
package com.tds.common.net.exception;

import java.io.IOException;

public class ServerException extends IOException {

    public final int statusCode;
    public final String message;

    public ServerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.message = message;
    }
}
