/*
 * Rewrites each outgoing request's URL to the scheme, host and port of HostManager's current host,
 * keeping the path and query, then passes it on down the chain.
 */
package com.tapsdk.bootstrap.net.interceptors;

import com.tapsdk.bootstrap.net.HostManager;
import com.tds.common.net.TdsHttp;

import java.io.IOException;

import okhttp3.HttpUrl;

/** Sends each request to HostManager's host, keeping its path and query. */
public class ChangeHostInterceptor implements TdsHttp.Interceptor {

    @Override
    public TdsHttp.Response intercept(Chain chain) throws IOException {
        TdsHttp.Request request = chain.request();
        HttpUrl url = HttpUrl.get(request.url());
        HttpUrl host = HttpUrl.get(HostManager.getInstance().getHost());
        // The port is copied along with the host, so an https request on 443 sent against a host
        // given as http on 8080 leaves on http and 8080.
        String changed = url.newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build().toString();
        return chain.proceed(request.newBuilder().url(changed).build());
    }
}
