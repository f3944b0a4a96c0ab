// Stand-in for the sandbox engine's mirror of android.app.Activity (the engine is not rebuilt).
package mirror.android.app;

import android.os.IBinder;

import mirror.RefObject;

public class Activity {
    public static RefObject<IBinder> mToken = new RefObject<>(android.app.Activity.class, "mToken");
}
