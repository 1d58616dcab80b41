/*
 * Defines a one-call binder interface. The client implements Stub and answers getAppName. A holder
 * of its binder calls getAppName through Proxy, which sends transaction 1 carrying only the
 * interface token and reads back one string.
 */
package com.samsung.accessory.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Accessory-manager client token: names the client app and lets the framework watch its binder.
 */
public interface ICMDeathCallback extends IInterface {
    String DESCRIPTOR = "com.samsung.accessory.api.ICMDeathCallback";

    String getAppName() throws RemoteException;

    public static abstract class Stub extends Binder implements ICMDeathCallback {
        /**
         * Proxy sends this code and onTransact switches on it. Both sides must keep it at 1, or
         * the call falls to the default branch.
         */
        static final int TRANSACTION_getAppName = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICMDeathCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from the same process yields the Stub itself, so getAppName runs as a
            // direct call. Any other binder gets a Proxy that marshals it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICMDeathCallback) {
                return (ICMDeathCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside the token-checked range and is answered with the
            // descriptor string alone.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getAppName: {
                    String _result = getAppName();
                    // The no-exception header goes before the result so that Proxy.readException
                    // consumes it first. readString then reads the name, which may be null.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ICMDeathCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getAppName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAppName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
