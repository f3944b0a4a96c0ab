/*
 * Fetches the signed-in user's profile and details from the SDK API server as lazy Observables.
 * Each public method pairs a path with a Parser that builds the entity from the JSON body. The
 * shared generic get wraps the fetch and the parse in an Observable that does its work on
 * subscription, emitting one value and completing, or emitting an error.
 */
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
        // Nothing is fetched here. The request runs each time the returned Observable is
        // subscribed, so two subscriptions make two requests.
        return get(USER_INFO, new Parser<TapUser>() {
            @Override
            public TapUser parse(JSONObject json) throws Exception {
                return new TapUser(json);
            }
        });
    }

    public Observable<TapUserDetails> getUserDetailInfo() {
        return get(USER_DETAIL, new Parser<TapUserDetails>() {
            @Override
            public TapUserDetails parse(JSONObject json) throws Exception {
                return new TapUserDetails(json);
            }
        });
    }

    private interface Parser<T> {
        T parse(JSONObject json) throws Exception;
    }

    private static <T> Observable<T> get(final String path, final Parser<T> parser) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                // Any exception from the request, the JSON parse or the entity constructor goes to
                // onError, so onNext and onCompleted are both skipped for that subscription.
                try {
                    subscriber.onNext(parser.parse(get(path)));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    private static JSONObject get(String path) throws Exception {
        // The body text is parsed as a JSON object, and text that isn't one throws JSONException,
        // which reaches the subscriber through onError.
        return new JSONObject(Skynet.getInstance().getTdsClient("TapSDK").get(path));
    }
}
