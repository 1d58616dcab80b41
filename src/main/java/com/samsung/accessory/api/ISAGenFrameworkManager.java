/*
 * Defines a Binder interface through which a client, named by a long id, sends a numbered command
 * with a Bundle of parameters and gets a Bundle back, and registers a callback binder for that id.
 * Stub is the receiving side: onTransact checks the token, unpacks each call's arguments from the
 * incoming Parcel and dispatches to the abstract methods. Proxy is the calling side: it packs the
 * same arguments in the same order and blocks on transact until the reply arrives. Both sides
 * share DESCRIPTOR, the transaction codes and the null-marker format of _Parcel, so a change to
 * argument order or codes must be made on both at once.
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
 * Accessory-manager API: commands with Bundle arguments and results, and the client death callback.
 */
public interface ISAGenFrameworkManager extends IInterface {
    /**
     * Interface token written first in every call and checked by Stub before dispatch; a mismatch
     * makes enforceInterface throw instead of misreading the arguments.
     */
    String DESCRIPTOR = "com.samsung.accessory.api.ISAGenFrameworkManager";

    Bundle sendCommand(long clientId, int command, Bundle params) throws RemoteException;

    void registerDeathCallback(long clientId, ICMDeathCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements ISAGenFrameworkManager {
        /**
         * Proxy sends and Stub switches on these same numbers, so renumbering one side breaks
         * calls from the other.
         */
        static final int TRANSACTION_sendCommand = 1;
        static final int TRANSACTION_registerDeathCallback = 2;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so
            // callers in the same process skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a Proxy that marshals each call.
         */
        public static ISAGenFrameworkManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISAGenFrameworkManager) {
                return (ISAGenFrameworkManager) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes, 1 to 0xFFFFFF, carry the interface token;
            // INTERFACE_TRANSACTION and other system codes lie outside this range and are not
            // checked.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_sendCommand: {
                    // Arguments are read in the exact order Proxy.sendCommand writes them: id,
                    // command, then a marker-prefixed Bundle that may be null.
                    long _arg0 = data.readLong();
                    int _arg1 = data.readInt();
                    Bundle _arg2 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    Bundle _result = sendCommand(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the Bundle as a
                    // return value; a null result is written as a lone 0 marker.
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_registerDeathCallback: {
                    long _arg0 = data.readLong();
                    // The raw binder is wrapped through ICMDeathCallback.Stub.asInterface before
                    // the implementation sees it.
                    ICMDeathCallback _arg1 = ICMDeathCallback.Stub.asInterface(data.readStrongBinder());
                    registerDeathCallback(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISAGenFrameworkManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public Bundle sendCommand(long clientId, int command, Bundle params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeInt(command);
                    _Parcel.writeTypedObject(_data, params, 0);
                    // Flags 0 makes this a two-way call that blocks until the remote side replies;
                    // readException then rethrows any exception the remote method raised, before
                    // the result is read.
                    mRemote.transact(TRANSACTION_sendCommand, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerDeathCallback(long clientId, ICMDeathCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    // A null callback is sent as a null binder rather than failing here.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerDeathCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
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
