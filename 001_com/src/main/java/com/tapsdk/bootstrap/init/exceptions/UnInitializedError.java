/*
 * TapError with code 36866 and fixed messages for a call made before init.
 */
package com.tapsdk.bootstrap.init.exceptions;

import com.tapsdk.bootstrap.exceptions.TapError;

public class UnInitializedError extends TapError {

    public UnInitializedError() {
        super(36866, "TapSdk not initialized yet", "call init first");
    }
}
