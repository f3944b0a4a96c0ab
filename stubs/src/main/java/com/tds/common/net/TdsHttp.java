// Stand-in for the common library's HTTP client (com.tds.common.net): requests pass the interceptors in the order
// added, then go out through OkHttp; event listeners hear how each call ended.
package com.tds.common.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class TdsHttp {

    public static Client.Builder newClientBuilder() {
        return new Client.Builder();
    }

    public interface Interceptor {
        Response intercept(Chain chain) throws IOException;

        interface Chain {
            Request request();

            Response proceed(Request request) throws IOException;
        }
    }

    public interface EventListener {
        void callEnd(Request request, Response response, long tookMillis);

        void callFailed(Request request, IOException e, long tookMillis);
    }

    public static class Client {
        private final List<Interceptor> interceptors;
        private final List<EventListener> eventListeners;
        private final OkHttpClient okHttpClient = new OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build();

        Client(Builder builder) {
            interceptors = new ArrayList<>(builder.interceptors);
            eventListeners = new ArrayList<>(builder.eventListeners);
        }

        public Response execute(Request request) throws IOException {
            long start = System.currentTimeMillis();
            try {
                Response response = proceed(0, request);
                for (EventListener listener : eventListeners) {
                    listener.callEnd(request, response, System.currentTimeMillis() - start);
                }
                return response;
            } catch (IOException e) {
                for (EventListener listener : eventListeners) {
                    listener.callFailed(request, e, System.currentTimeMillis() - start);
                }
                throw e;
            }
        }

        private Response proceed(final int index, final Request request) throws IOException {
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new Interceptor.Chain() {
                    @Override
                    public Request request() {
                        return request;
                    }

                    @Override
                    public Response proceed(Request next) throws IOException {
                        return Client.this.proceed(index + 1, next);
                    }
                });
            }
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url)
                    .method(request.method, request.body);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            try (okhttp3.Response response = okHttpClient.newCall(builder.build()).execute()) {
                return new Response(response.code(), response.body().string());
            }
        }

        public static class Builder {
            private final List<Interceptor> interceptors = new ArrayList<>();
            private final List<EventListener> eventListeners = new ArrayList<>();

            /** Certificates are always verified by this stand-in. */
            public Builder trustAllCerts(boolean trustAllCerts) {
                return this;
            }

            public Builder addEventListener(EventListener listener) {
                eventListeners.add(listener);
                return this;
            }

            public Builder addInterceptor(Interceptor interceptor) {
                interceptors.add(interceptor);
                return this;
            }

            public Client build() {
                return new Client(this);
            }
        }
    }

    public static class Request {
        private final String url;
        private final String method;
        private final Map<String, String> headers;
        public final RequestBody body;

        Request(Builder builder) {
            url = builder.url;
            method = builder.method;
            headers = new LinkedHashMap<>(builder.headers);
            body = builder.body;
        }

        public String url() {
            return url;
        }

        public String method() {
            return method;
        }

        public Builder newBuilder() {
            Builder builder = new Builder().url(url).method(method, body);
            builder.headers.putAll(headers);
            return builder;
        }

        public static class Builder {
            private String url;
            private String method = "GET";
            private RequestBody body;
            private final Map<String, String> headers = new LinkedHashMap<>();

            public Builder url(String url) {
                this.url = url;
                return this;
            }

            public Builder method(String method, RequestBody body) {
                this.method = method;
                this.body = body;
                return this;
            }

            public Builder header(String name, String value) {
                headers.put(name, value);
                return this;
            }

            public Request build() {
                return new Request(this);
            }
        }
    }

    public static class Response {
        private final int code;
        private final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public int code() {
            return code;
        }

        public String body() {
            return body;
        }
    }
}
