// Stand-in for the common library's interceptors (com.tds.common.net.intercerptor): adds the X-UA header.
package com.tds.common.net.intercerptor;

import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;

import java.io.IOException;

public class AddXUAInterceptor implements TdsHttp.Interceptor {

    private final XUAParams xuaParams;

    public AddXUAInterceptor(XUAParams xuaParams) {
        this.xuaParams = xuaParams;
    }

    @Override
    public TdsHttp.Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("X-UA", xuaParams.getXUAValue()).build());
    }
}
