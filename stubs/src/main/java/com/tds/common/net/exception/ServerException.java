// Stand-in for the common library's network errors (com.tds.common.net.exception): a call the server refused.
package com.tds.common.net.exception;

import java.io.IOException;

public class ServerException extends IOException {

    public final String message;

    public ServerException(String message) {
        super(message);
        this.message = message;
    }
}
