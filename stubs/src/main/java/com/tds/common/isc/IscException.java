// Stand-in for the common library's inter-component calls (com.tds.common.isc): an unknown service or method,
// or a failed call.
package com.tds.common.isc;

public class IscException extends RuntimeException {

    public IscException(String message, Throwable cause) {
        super(message, cause);
    }
}
