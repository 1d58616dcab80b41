/*
 * Defines a single-method Binder callback that carries one Bundle to onPeerAgentsFound. Proxy
 * writes the token and the Bundle and blocks on transact, rethrowing any exception reported in the
 * reply; Stub checks the token, rebuilds the Bundle and calls the implementation. Both sides
 * depend on the same DESCRIPTOR, code 1 and _Parcel marker format.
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
 * Answer of findPeerAgents: "peerAgents" (SAPeerAgent list) and "errorcode".
 */
public interface ISAPeerAgentCallback extends IInterface {
    String DESCRIPTOR = "com.samsung.accessory.api.ISAPeerAgentCallback";

    void onPeerAgentsFound(Bundle data) throws RemoteException;

    public static abstract class Stub extends Binder implements ISAPeerAgentCallback {
        /**
         * The sole call code; Proxy sends it and Stub's switch matches it.
         */
        static final int TRANSACTION_onPeerAgentsFound = 1;

        public Stub() {
            // Attaching under DESCRIPTOR is what lets asInterface return this object for
            // in-process callers instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISAPeerAgentCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISAPeerAgentCallback) {
                return (ISAPeerAgentCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Checks the token only for user codes 1 to 0xFFFFFF, so a mismatched caller is
            // rejected before its Bundle is read.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onPeerAgentsFound: {
                    // A 0 marker from the sender gives a null Bundle here; otherwise
                    // Bundle.CREATOR reads the payload.
                    Bundle _arg0 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    onPeerAgentsFound(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes other than 1 and the descriptor query go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISAPeerAgentCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onPeerAgentsFound(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, data, 0);
                    // Two-way call: the caller waits for onPeerAgentsFound to finish, then
                    // readException rethrows any exception it raised remotely.
                    mRemote.transact(TRANSACTION_onPeerAgentsFound, _data, _reply, 0);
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
         * Encodes presence as an int marker, 1 then the object or 0 alone, so null survives the
         * trip.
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
