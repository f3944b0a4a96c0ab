// Stand-in for the common library's API client (com.tds.common.net): calls paths under a base URL through a TdsHttp
// client; the setting HOST_PROPERTY, when given, takes the base URL's place. A refused call becomes a
// ServerException carrying the server's "error" text, and is handed to the error handler registered under the
// client's name.
package com.tds.common.net;

import com.tds.common.net.error.ErrorHandler;
import com.tds.common.net.exception.ServerException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;

public class TdsApiClient {

    /** The setting that points the SDK's API host at another server, e.g. -Dtapsdk.api.host=http://127.0.0.1:8080. */
    public static final String HOST_PROPERTY = "tapsdk.api.host";

    private final String baseUrl;
    private final TdsHttp.Client client;
    volatile String name;

    TdsApiClient(Builder builder) {
        baseUrl = System.getProperty(HOST_PROPERTY, builder.baseUrl);
        client = builder.client;
    }

    public String get(String path) throws IOException {
        return execute(new TdsHttp.Request.Builder().url(baseUrl + path).build());
    }

    public String post(String path, Map<String, String> form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }
        return execute(new TdsHttp.Request.Builder().url(baseUrl + path).method("POST", body.build()).build());
    }

    private String execute(TdsHttp.Request request) throws IOException {
        TdsHttp.Response response = client.execute(request);
        if (response.code() >= 200 && response.code() < 300) {
            return response.body();
        }
        String message = response.body();
        try {
            message = new JSONObject(message).optString("error", message);
        } catch (Exception ignored) {
            // not JSON: the whole body is the message
        }
        ErrorHandler handler = TDSNetInterceptor.errorHandler(name);
        if (handler != null) {
            handler.invoke(response.code(), request.url(), message);
        }
        throw new ServerException(message);
    }

    public static class Builder {
        private String baseUrl;
        private TdsHttp.Client client;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder tdsClient(TdsHttp.Client client) {
            this.client = client;
            return this;
        }

        public TdsApiClient build() {
            return new TdsApiClient(this);
        }
    }
}
