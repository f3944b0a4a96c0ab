package com.tapsdk.bootstrap.net;

import com.tapsdk.bootstrap.account.entities.TapUser;
import com.tapsdk.bootstrap.account.entities.TapUserDetails;
import com.tds.common.net.Skynet;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;

import org.json.JSONObject;

/** The SDK API server's user calls, through the "TapSDK" client; each runs when subscribed. */
public class TapBootStrapService {

    public static final String USER_INFO = "/api/v1/user/info";
    public static final String USER_DETAIL = "/api/v1/user/detail";

    public Observable<TapUser> getUserInfo() {
        return Observable.create(new Observable.OnSubscribe<TapUser>() {
            @Override
            public void call(Subscriber<? super TapUser> subscriber) {
                try {
                    subscriber.onNext(new TapUser(get(USER_INFO)));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<TapUserDetails> getUserDetailInfo() {
        return Observable.create(new Observable.OnSubscribe<TapUserDetails>() {
            @Override
            public void call(Subscriber<? super TapUserDetails> subscriber) {
                try {
                    subscriber.onNext(new TapUserDetails(get(USER_DETAIL)));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(Skynet.getInstance().getTdsClient("TapSDK").get(path));
    }
}
