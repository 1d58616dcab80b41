/*
 * Defines a Binder callback with two methods, onReceived and onSent, each carrying one Bundle to
 * an object that may live in another process or in this one. Stub checks the token, unpacks the
 * Bundle from the incoming Parcel and dispatches on the transaction code; Proxy packs the Bundle,
 * sends it and waits for the reply. Both sides must agree on DESCRIPTOR, the two codes and the
 * null-marker format in _Parcel.
 */
package com.samsung.accessory.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Message exchange to an agent: messages received and delivery status of messages sent.
 */
public interface ISAMexCallback extends IInterface {
    String DESCRIPTOR = "com.samsung.accessory.api.ISAMexCallback";

    void onReceived(Bundle data) throws RemoteException;

    void onSent(Bundle data) throws RemoteException;

    public static abstract class Stub extends Binder implements ISAMexCallback {
        /**
         * Code 1 delivers onReceived and code 2 delivers onSent; swapping them on one side alone
         * would report received messages as send results.
         */
        static final int TRANSACTION_onReceived = 1;
        static final int TRANSACTION_onSent = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder from this process yields the Stub itself through the
         * interface attached in the constructor; anything else is wrapped in Proxy.
         */
        public static ISAMexCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISAMexCallback) {
                return (ISAMexCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for user codes 1 to 0xFFFFFF, so a Parcel built for
            // another interface fails here before its Bundle is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onReceived: {
                    // The Bundle may arrive as null when the caller passed null, since a 0 marker
                    // carries no payload.
                    Bundle _arg0 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    onReceived(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSent: {
                    Bundle _arg0 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    onSent(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes fall to Binder's default handling, which serves the system
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISAMexCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onReceived(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, data, 0);
                    // Waits for the callee; readException rethrows here any exception that
                    // onReceived raised on the other side.
                    mRemote.transact(TRANSACTION_onReceived, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onSent(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, data, 0);
                    mRemote.transact(TRANSACTION_onSent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public static class _Parcel {
        /**
         * Writes 1 then the object, or 0 alone for null; readTypedObject reverses this, so a null
         * Bundle round-trips as null.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }

        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }
    }
}
