// Stand-in for the common library's interceptors (com.tds.common.net.intercerptor): signs each request with the
// provider's account, when there is one.
package com.tds.common.net.intercerptor;

import com.tds.common.account.TdsAccount;
import com.tds.common.net.TdsHttp;

import java.io.IOException;

public class AuthInterceptor implements TdsHttp.Interceptor {

    public interface TDSAccountProvider {
        TdsAccount<?> getTdsAccount();
    }

    private final TDSAccountProvider provider;

    public AuthInterceptor(TDSAccountProvider provider) {
        this.provider = provider;
    }

    @Override
    public TdsHttp.Response intercept(Chain chain) throws IOException {
        TdsHttp.Request request = chain.request();
        TdsAccount<?> account = provider.getTdsAccount();
        if (account == null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder()
                .header("Authorization", account.authorization(request.method(), request.url())).build());
    }
}
