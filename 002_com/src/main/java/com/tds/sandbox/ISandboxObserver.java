package com.tds.sandbox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface a sandbox host uses to report feedback text and its exit reason to an
 * observer, possibly in another process.
 */
public interface ISandboxObserver extends IInterface {
    void onFeedback(String feedback) throws RemoteException;

    void onExit(String reason) throws RemoteException;

    abstract class Stub extends Binder implements ISandboxObserver {
        /**
         * Both sides must agree on these codes, so reordering or inserting methods changes the
         * wire protocol.
         */
        static final int TRANSACTION_onFeedback = (FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onExit = (FIRST_CALL_TRANSACTION + 1);

        private static final String DESCRIPTOR = "com.tds.sandbox.ISandboxObserver";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, so calls skip parceling;
         * otherwise wraps it in a Proxy. Null in gives null out.
         */
        public static ISandboxObserver asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISandboxObserver))) {
                return ((ISandboxObserver) iin);
            }
            return new ISandboxObserver.Stub.Proxy(obj);
        }

        public static ISandboxObserver getDefaultImpl() {
            return ISandboxObserver.Stub.Proxy.sDefaultImpl;
        }

        /**
         * May be set only once; a second call throws even with the same object. Null is refused
         * with false.
         */
        public static boolean setDefaultImpl(ISandboxObserver impl) {
            if (ISandboxObserver.Stub.Proxy.sDefaultImpl == null) {
                if (((impl != null) && (impl instanceof ISandboxObserver))) {
                    ISandboxObserver.Stub.Proxy.sDefaultImpl = impl;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onFeedback: {
                    // Rejects parcels whose interface token does not match DESCRIPTOR, as written
                    // by writeInterfaceToken on the proxy side.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onFeedback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onExit: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.onExit(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISandboxObserver {
            public static ISandboxObserver sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onFeedback(String feedback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(feedback);
                    boolean _status = mRemote.transact(ISandboxObserver.Stub.TRANSACTION_onFeedback, _data, _reply, 0);
                    // transact returns false when the remote side does not handle this code; only
                    // then is the default implementation used instead.
                    if ((!_status && (ISandboxObserver.Stub.getDefaultImpl() != null))) {
                        ISandboxObserver.Stub.getDefaultImpl().onFeedback(feedback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onExit(String reason) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(reason);
                    boolean _status = mRemote.transact(ISandboxObserver.Stub.TRANSACTION_onExit, _data, _reply, 0);
                    if ((!_status && (ISandboxObserver.Stub.getDefaultImpl() != null))) {
                        ISandboxObserver.Stub.getDefaultImpl().onExit(reason);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * No-op observer. asBinder returns null, so it has no binder to hand to another process.
     */
    class EmptyObserver implements ISandboxObserver {

        @Override
        public void onFeedback(String feedback) {
        }

        @Override
        public void onExit(String reason) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
