// Plain stand-in for the sign-in service's SDK (com.taptap.sdk): a step of the authorization, posted on RxBus.
package com.taptap.sdk.tracker.event;

public class AuthorizationBackEvent {
}
