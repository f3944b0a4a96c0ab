// Stand-in for the common library's network error hook (com.tds.common.net.error).
package com.tds.common.net.error;

public interface ErrorHandler {

    void invoke(int code, String url, String message);
}
