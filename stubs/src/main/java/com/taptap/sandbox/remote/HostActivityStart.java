// Stand-in for the sandbox engine's host activity start record (the engine is not rebuilt): the
// caller binder that the engine puts into an intent it starts in the host.
package com.taptap.sandbox.remote;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HostActivityStart {
    public static final String EXTRA_CALLER = "sandbox.caller";

    public static IBinder getFromIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        return extras == null ? null : extras.getBinder(EXTRA_CALLER);
    }
}
