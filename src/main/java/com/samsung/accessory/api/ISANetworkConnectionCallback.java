/*
 * Defines a single-method Binder callback that hands one Bundle to onNetworkConnectionResponse.
 * Proxy writes the interface token and the Bundle, makes a blocking call and rethrows any remote
 * exception; Stub checks the token, rebuilds the Bundle and calls the implementation. DESCRIPTOR,
 * code 1 and the null-marker encoding in _Parcel are the contract both sides share.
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
 * Answer of setNetworkConnectionType: the network type bound and its error code.
 */
public interface ISANetworkConnectionCallback extends IInterface {
    String DESCRIPTOR = "com.samsung.accessory.api.ISANetworkConnectionCallback";

    void onNetworkConnectionResponse(Bundle data) throws RemoteException;

    public static abstract class Stub extends Binder implements ISANetworkConnectionCallback {
        /**
         * The only call code; any other user code reaches Binder's default handler.
         */
        static final int TRANSACTION_onNetworkConnectionResponse = 1;

        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface find this object in the same process and
            // call it directly without a Parcel.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISANetworkConnectionCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISANetworkConnectionCallback) {
                return (ISANetworkConnectionCallback) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= 1 && code <= 16777215) {
                // Throws if the token differs, so a Parcel built for another interface is never
                // read as a Bundle.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                // Answers a descriptor query without a token check, since INTERFACE_TRANSACTION
                // lies outside the checked range.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onNetworkConnectionResponse: {
                    Bundle _arg0 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    onNetworkConnectionResponse(_arg0);
                    // Writes the success header that the caller's readException reads before
                    // returning normally.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISANetworkConnectionCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onNetworkConnectionResponse(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null Bundle becomes a lone 0 marker, and Stub then passes null to the
                    // implementation.
                    _Parcel.writeTypedObject(_data, data, 0);
                    mRemote.transact(TRANSACTION_onNetworkConnectionResponse, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally so pooled parcels return even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public static class _Parcel {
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
