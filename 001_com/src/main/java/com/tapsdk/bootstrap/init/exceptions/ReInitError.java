/*
 * TapError with code 36865 and fixed messages that report a second init call.
 */
package com.tapsdk.bootstrap.init.exceptions;

import com.tapsdk.bootstrap.exceptions.TapError;

public class ReInitError extends TapError {

    public ReInitError() {
        super(36865, "TapSdk already initialized", "init may be called once");
    }
}
