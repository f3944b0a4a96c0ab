// Plain stand-in for the sign-in service's SDK (com.taptap.sdk): its "TapLogin" component service.
package com.taptap.sdk;

import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;

import okhttp3.Request;

public class IscTapLoginService {

    /** A refused account also ends the sign-in SDK's own session. */
    public static void handleLoginError(String message) {
        if (message != null && message.contains("access_denied")) {
            TapLoginHelper.loginToken = null;
        }
    }

    /** Whether the signed-in account may play the game's test build, as the sign-in server says. */
    public Observable<Boolean> getTestQualification() {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    boolean qualified = TapLoginHelper.call(new Request.Builder()
                            .url(TapLoginHelper.host() + "/api/v1/test-qualification")
                            .header("Authorization", "Bearer " + TapLoginHelper.loginToken))
                            .getBoolean("qualified");
                    subscriber.onNext(qualified);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
