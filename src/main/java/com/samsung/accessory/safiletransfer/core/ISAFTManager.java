/*
 * Defines the binder interface that clients use to reach the transfer service, together with its
 * two sides. Stub, extended by the service, unpacks each incoming transaction and calls the
 * matching method. Proxy, used by a client in another process, packs the arguments into a Parcel
 * and sends them. Both sides must agree on the transaction codes and on the order in which each
 * argument is written and read. Nullable Parcelables travel through _Parcel behind a leading
 * presence flag.
 */
package com.samsung.accessory.safiletransfer.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

/**
 * File transfer API of SAFTService: JSON commands (send, receive, cancel) and the client's result receiver.
 */
public interface ISAFTManager extends IInterface {
    /**
     * The proxy writes this as the interface token, the stub checks it, and it is the answer to
     * INTERFACE_TRANSACTION; both processes need the same string.
     */
    String DESCRIPTOR = "com.samsung.accessory.safiletransfer.core.ISAFTManager";

    boolean registerCallbackFacilitator(int hashcode, ResultReceiver callback) throws RemoteException;

    Bundle sendCommand(String json) throws RemoteException;

    Bundle sendCommandV2(String json, ResultReceiver callback) throws RemoteException;

    public static abstract class Stub extends Binder implements ISAFTManager {
        /**
         * Codes shared by Stub and Proxy; changing one breaks calls from a client that still uses
         * the old value.
         */
        static final int TRANSACTION_registerCallbackFacilitator = 1;
        static final int TRANSACTION_sendCommand = 2;
        static final int TRANSACTION_sendCommandV2 = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the service's own process the local Stub is returned and calls are direct; elsewhere
         * a Proxy wraps the binder; a null binder gives null.
         */
        public static ISAFTManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISAFTManager) {
                return (ISAFTManager) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes from 1 to 16777215 must carry the interface token; enforceInterface
            // throws a SecurityException when the token differs.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION asks which interface this binder implements and is answered
            // with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerCallbackFacilitator: {
                    int _arg0 = data.readInt();
                    // Arguments are read in the order Proxy wrote them: the int first, then the
                    // flagged ResultReceiver.
                    ResultReceiver _arg1 = _Parcel.readTypedObject(data, ResultReceiver.CREATOR);
                    boolean _result = registerCallbackFacilitator(_arg0, _arg1);
                    // writeNoException comes before the result, so Proxy's readException finds the
                    // status first.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_sendCommand: {
                    String _arg0 = data.readString();
                    Bundle _result = sendCommand(_arg0);
                    reply.writeNoException();
                    // A null Bundle travels as flag 0 and comes back as null; replies pass flag 1
                    // to writeToParcel, while arguments pass 0.
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_sendCommandV2: {
                    String _arg0 = data.readString();
                    ResultReceiver _arg1 = _Parcel.readTypedObject(data, ResultReceiver.CREATOR);
                    Bundle _result = sendCommandV2(_arg0, _arg1);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                default:
                    // Unknown codes go to Binder, which handles its own system transactions and
                    // returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISAFTManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public boolean registerCallbackFacilitator(int hashcode, ResultReceiver callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Parcels come from the pool and are recycled in finally, even when transact or
                // readException throws.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(hashcode);
                    _Parcel.writeTypedObject(_data, callback, 0);
                    mRemote.transact(TRANSACTION_registerCallbackFacilitator, _data, _reply, 0);
                    // Rethrows an exception raised in the service before any result is read.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle sendCommand(String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(json);
                    mRemote.transact(TRANSACTION_sendCommand, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle sendCommandV2(String json, ResultReceiver callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(json);
                    _Parcel.writeTypedObject(_data, callback, 0);
                    mRemote.transact(TRANSACTION_sendCommandV2, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public static class _Parcel {
        /**
         * Writes 1 followed by the object, or 0 alone for null, so readTypedObject knows whether
         * an object follows.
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
