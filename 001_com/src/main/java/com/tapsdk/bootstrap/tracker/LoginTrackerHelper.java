/*
 * Turns each authorization and login step into a tracker event on the sdk-user-event stream. Each
 * event is a map with an action name and, for failures and login success, a detail. Every public
 * method is a one-line call to track, and the event objects passed to the open and back methods
 * are not read.
 */
package com.tapsdk.bootstrap.tracker;

import com.taptap.sdk.tracker.event.AuthorizationBackEvent;
import com.taptap.sdk.tracker.event.AuthorizationOpenEvent;
import com.tds.common.tracker.TdsTrackerManager;

import java.util.HashMap;
import java.util.Map;

/** Records each step of authorization and login in the user-event tracker. */
public class LoginTrackerHelper {

    public static void authorizationOpen(AuthorizationOpenEvent event) {
        track("authorization_open", null);
    }

    public static void authorizationBack(AuthorizationBackEvent event) {
        track("authorization_back", null);
    }

    public static void authorizationToken() {
        track("authorization_token", null);
    }

    public static void authorizationProfile() {
        track("authorization_profile", null);
    }

    public static void authorizationStart() {
        track("authorization_start", null);
    }

    public static void authorizationSuccess() {
        track("authorization_success", null);
    }

    public static void authorizationFail(String message) {
        track("authorization_fail", message);
    }

    public static void authorizationCancel() {
        track("authorization_cancel", null);
    }

    public static void tdsLoginStart() {
        track("tds_login_start", null);
    }

    public static void tdsLoginSuccess(boolean silent) {
        // The silent flag is sent as the text true or false.
        track("tds_login_success", String.valueOf(silent));
    }

    public static void tdsLoginFail(String message) {
        track("tds_login_fail", message);
    }

    private static void track(String action, String detail) {
        Map<String, String> event = new HashMap<>();
        event.put("action", action);
        // A null detail is left out of the map rather than stored, so steps without a detail carry
        // only the action key.
        if (detail != null) {
            event.put("detail", detail);
        }
        // Each call builds a fresh map, so events share no state.
        TdsTrackerManager.trackEvent("sdk-user-event", event);
    }
}
