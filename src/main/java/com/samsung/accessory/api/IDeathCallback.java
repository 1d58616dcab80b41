/*
 * Defines a binder interface without calls, used as an opaque token. makeFrameworkConnection in
 * ISAFrameworkManagerV2 sends one as a strong binder, and the receiving side rebuilds it with
 * asInterface here.
 */
package com.samsung.accessory.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client token of the ISAFrameworkManagerV2 API: the framework watches its binder to learn that the client died.
 */
public interface IDeathCallback extends IInterface {
    String DESCRIPTOR = "com.samsung.accessory.api.IDeathCallback";

    public static abstract class Stub extends Binder implements IDeathCallback {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeathCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the Stub when the binder lives in this process. Any other
            // binder is wrapped in a Proxy whose asBinder returns it unchanged.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDeathCallback) {
                return (IDeathCallback) iin;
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
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // No call codes are defined, so every code except INTERFACE_TRANSACTION goes to
            // Binder.onTransact. That method handles system codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDeathCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
