/*
 * Defines a Binder contract with two callbacks, feedback and exit, each carrying one signature-key
 * string. Stub is the receiving side: onTransact reads the transaction code and the string, then
 * calls the matching method on the implementation. asInterface gives callers an ISandboxObserver
 * for any binder, either the local object itself or a Proxy. Proxy writes the key into a Parcel,
 * makes a blocking transact and rethrows any exception the remote side reported. If transact
 * returns false and setDefaultImpl registered a fallback, the call goes to that fallback instead.
 * Default and EmptyObserver do nothing and return a null binder.
 */
package com.tds.sandbox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISandboxObserver extends IInterface {
    void onFeedback(String signatureKey) throws RemoteException;

    void onExit(String signatureKey) throws RemoteException;

    abstract class Stub extends Binder implements ISandboxObserver {
        /**
         * Interface token that Proxy writes and onTransact checks with enforceInterface; if the
         * two sides use different strings, the incoming call is rejected.
         */
        private static final String DESCRIPTOR = "com.tds.sandbox.ISandboxObserver";
        /**
         * Transaction codes must match the literals used in Proxy.transact and onTransact;
         * changing one side alone breaks dispatch.
         */
        static final int TRANSACTION_onExit = 2;
        static final int TRANSACTION_onFeedback = 1;

        public Stub() {
            // Registers this object as the local interface, so queryLocalInterface in asInterface
            // returns it directly within the same process.
            attachInterface(this, "com.tds.sandbox.ISandboxObserver");
        }

        /**
         * A null binder gives null, a binder in the same process gives the Stub itself, and any
         * other binder is wrapped in a new Proxy on each call.
         */
        public static ISandboxObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.tds.sandbox.ISandboxObserver");
            if (localInterface == null || !(localInterface instanceof ISandboxObserver)) {
                return new Proxy(binder);
            }
            return (ISandboxObserver) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Code 1 goes to onFeedback and code 2 to onExit. INTERFACE_TRANSACTION replies with the
         * descriptor, and every other code is passed to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString("com.tds.sandbox.ISandboxObserver");
                    return true;
                }
                data.enforceInterface("com.tds.sandbox.ISandboxObserver");
                onExit(data.readString());
                // Writes the no-exception header that Proxy's readException expects at the start
                // of the reply.
                reply.writeNoException();
                return true;
            }
            data.enforceInterface("com.tds.sandbox.ISandboxObserver");
            onFeedback(data.readString());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ISandboxObserver {
            /**
             * Fallback shared by every Proxy in the process; it can be set only once, through
             * setDefaultImpl.
             */
            public static ISandboxObserver sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.tds.sandbox.ISandboxObserver";
            }

            @Override // com.tds.sandbox.ISandboxObserver
            public void onFeedback(String signatureKey) throws RemoteException {
                // Both Parcels come from the pool and are recycled in the finally block, even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.tds.sandbox.ISandboxObserver");
                    _data.writeString(signatureKey);
                    // Flag 0 makes the call synchronous. A false return from transact diverts the
                    // call to the default implementation when one is set; otherwise readException
                    // rethrows any exception sent back in the reply.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onFeedback(signatureKey);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.tds.sandbox.ISandboxObserver
            public void onExit(String signatureKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.tds.sandbox.ISandboxObserver");
                    _data.writeString(signatureKey);
                    if (this.mRemote.transact(2, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onExit(signatureKey);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Throws if a fallback is already set, even when impl is null; passing null on the first
         * call returns false and leaves the fallback unset.
         */
        public static boolean setDefaultImpl(ISandboxObserver impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static ISandboxObserver getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    class Default implements ISandboxObserver {
        @Override // com.tds.sandbox.ISandboxObserver, android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // com.tds.sandbox.ISandboxObserver
        public void onFeedback(String signatureKey) throws RemoteException {
        }

        @Override // com.tds.sandbox.ISandboxObserver
        public void onExit(String signatureKey) throws RemoteException {
        }
    }

    class EmptyObserver implements ISandboxObserver {

        @Override
        public void onFeedback(String signatureKey) {
        }

        @Override
        public void onExit(String signatureKey) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
