// Stand-in for the common library's network error hooks (com.tds.common.net): one error handler per client name, and
// the check that an error message tells of a refused account.
package com.tds.common.net;

import com.tds.common.net.error.ErrorHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TDSNetInterceptor {

    private static final Map<String, ErrorHandler> HANDLERS = new ConcurrentHashMap<>();

    public interface CheckAuthCallback {
        void onAuthError(String errorMessage);
    }

    public static void registerNetInterceptor(String name, ErrorHandler handler) {
        HANDLERS.put(name, handler);
    }

    static ErrorHandler errorHandler(String name) {
        return name == null ? null : HANDLERS.get(name);
    }

    public static void checkAuthError(String message, CheckAuthCallback callback, String... keywords) {
        if (message == null) {
            return;
        }
        for (String keyword : keywords) {
            if (message.contains(keyword)) {
                callback.onAuthError(message);
                return;
            }
        }
    }
}
