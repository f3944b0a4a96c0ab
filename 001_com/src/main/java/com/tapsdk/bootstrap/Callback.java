/*
 * Receives one asynchronous outcome: a result on success, or else a TapError.
 */
package com.tapsdk.bootstrap;

import com.tapsdk.bootstrap.exceptions.TapError;

public interface Callback<T> {

    void onSuccess(T result);

    void onFail(TapError error);
}
