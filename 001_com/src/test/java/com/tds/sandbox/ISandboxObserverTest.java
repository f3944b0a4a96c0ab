/*
 * Checks ISandboxObserver's Binder stub both in process and through the proxy that asInterface
 * builds for a foreign binder, recording each onFeedback and onExit call in calls. The second test
 * sends raw transactions to the stub to check that it refuses an unknown code and answers the
 * interface descriptor query.
 */
package com.tds.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ISandboxObserverTest {
    private final List<String> calls = new ArrayList<>();
    private final ISandboxObserver.Stub observer = new ISandboxObserver.Stub() {
        public void onFeedback(String key) {
            calls.add("feedback " + key);
        }

        public void onExit(String key) {
            calls.add("exit " + key);
        }
    };

    @Test
    public void callsReachTheObserverLocallyAndThroughTheProxy() throws Exception {
        // For a binder that carries the local interface, asInterface returns the stub itself, not
        // a proxy.
        assertSame(observer, ISandboxObserver.Stub.asInterface(observer));
        ISandboxObserver.Stub.asInterface(observer).onFeedback("a");

        // A binder with no local interface, as one from another process looks.
        IBinder remote = new Binder() {
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    return observer.transact(code, data, reply, flags);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        ISandboxObserver proxy = ISandboxObserver.Stub.asInterface(remote);
        assertFalse(proxy instanceof ISandboxObserver.Stub);
        assertSame(remote, proxy.asBinder());
        proxy.onFeedback("b");
        proxy.onExit("c");
        assertEquals(List.of("feedback a", "feedback b", "exit c"), calls);
        // A null binder yields null.
        assertNull(ISandboxObserver.Stub.asInterface(null));
    }

    @Test
    public void unknownCodesAreRefusedAndTheDescriptorAnswered() throws Exception {
        Parcel reply = Parcel.obtain();
        // 99 is not one of the interface's method codes, so transact returns false and no call is
        // recorded.
        assertFalse(observer.transact(99, Parcel.obtain(), reply, 0));
        assertTrue(observer.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        // Rewinds the reply so the descriptor is read from the start.
        reply.setDataPosition(0);
        assertEquals("com.tds.sandbox.ISandboxObserver", reply.readString());
        assertTrue(calls.isEmpty());
    }
}
