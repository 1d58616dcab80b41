/*
 * Carries 24 framework calls across a Binder connection. A client gets the interface from
 * Stub.asInterface: in-process this is the Stub implementation itself, otherwise a Proxy. The
 * Proxy writes the interface token and arguments into a Parcel, sends the method's transaction
 * code, rethrows any exception the service reported and reads the result. On the service side,
 * Stub.onTransact reads the arguments in exactly the order Proxy wrote them, calls the
 * implementing method, and writes the no-exception header followed by the result. Both sides
 * encode nullable Parcelable values through _Parcel, which prefixes each with a presence flag.
 */
package com.samsung.accessory.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import com.samsung.android.sdk.accessory.SAPeerAgent;

/**
 * Framework API of the accessory SDK agents: client session, agents, peers, service connections, data, messages and network choice.
 */
public interface ISAFrameworkManagerV2 extends IInterface {
    /**
     * Interface token. Every Proxy call writes it first, and onTransact checks it for codes 1 to
     * 16777215. asInterface also uses it to find an in-process implementation, so both processes
     * must hold the same string.
     */
    String DESCRIPTOR = "com.samsung.accessory.api.ISAFrameworkManagerV2";

    /**
     * Like getNetworkConnectionType, this call carries no clientId. It sends an int transactionId,
     * the package string, two callback binders and proc, and returns a Bundle that is null when
     * the service returned null.
     */
    Bundle makeFrameworkConnection(int transactionId, String packageAddress, IDeathCallback cb, int proc, ISAServiceConnectionIndicationCallback indiCb) throws RemoteException;

    /**
     * The call returns nothing, but the Proxy still waits for the reply and rethrows any exception
     * the service reported.
     */
    void registerComponent(long clientId, byte[] componentList) throws RemoteException;

    Bundle getLocalAgentId(long clientId, String componentName) throws RemoteException;

    /**
     * The reply holds only the int that the service's findPeerAgents returned.
     */
    int findPeerAgents(long clientId, long accessoryCondId, String handlerId, ISAPeerAgentCallback peerAgentCallBack) throws RemoteException;

    /**
     * authenticatePeerAgent, requestServiceConnection, acceptServiceConnection and
     * rejectServiceConnection all send SAPeerAgent through _Parcel. A null peerAgent therefore
     * arrives as null rather than failing.
     */
    int authenticatePeerAgent(long clientId, String channelId, SAPeerAgent peerAgent, ISAPeerAgentAuthCallback cb, long transactionId) throws RemoteException;

    /**
     * requestServiceConnection returns an int, whereas acceptServiceConnection returns a Bundle
     * that may be null.
     */
    int requestServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, ISAServiceConnectionCallback scCB, ISAServiceChannelCallback schCB) throws RemoteException;

    Bundle acceptServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, long transactionId, ISAServiceConnectionCallback scCB, ISAServiceChannelCallback schCB) throws RemoteException;

    int rejectServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, long transactionId) throws RemoteException;

    /**
     * send, sendUncompressed and sendCompressed take identical arguments in identical wire order.
     * They reach the service as three distinct transaction codes, 9, 10 and 11, and only the
     * implementing method decides how they differ.
     */
    int send(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) throws RemoteException;

    int sendUncompressed(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) throws RemoteException;

    int sendCompressed(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) throws RemoteException;

    int closeServiceConnection(long clientId, String scId) throws RemoteException;

    /**
     * getAgentDetails and getLocalAgentId both return a Bundle through _Parcel, so callers must
     * handle a null result.
     */
    Bundle getAgentDetails(long clientId, String agentId) throws RemoteException;

    int tearFrameworkConnection(long clientId) throws RemoteException;

    boolean isSocketConnected(long clientId, String scId) throws RemoteException;

    /**
     * ResultReceiver is Parcelable, so the reply carries it through _Parcel, and a null return
     * reaches the caller as null.
     */
    ResultReceiver getClientCallback(long clientId) throws RemoteException;

    /**
     * registerMexCallback and unregisterMexCallback return nothing. They only throw if the service
     * reported an exception.
     */
    void registerMexCallback(long clientId, String agentId, ISAMexCallback cb) throws RemoteException;

    void unregisterMexCallback(long clientId, String agentId) throws RemoteException;

    /**
     * sendMessage extends the send layout with agentId ahead of scId and a trailing fragmentIndex.
     */
    int sendMessage(long clientId, String agentId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize, int fragmentIndex) throws RemoteException;

    void sendMessageDeliveryStatus(long clientId, long id, int status, int error) throws RemoteException;

    void cleanupAgent(long clientId, String agentId) throws RemoteException;

    /**
     * The result is written with writeString, so a null result reaches the caller as null.
     */
    String getAgentId(long clientId, String type, String channelId) throws RemoteException;

    /**
     * The callback binder may be null, like the other callback parameters.
     */
    int setNetworkConnectionType(long clientId, int type, ISANetworkConnectionCallback cb) throws RemoteException;

    /**
     * The only call with no parameters; its request holds just the interface token.
     */
    int getNetworkConnectionType() throws RemoteException;

    /**
     * Service-side base. An implementation extends Stub and supplies the 24 interface methods, and
     * onTransact turns each incoming transaction into one of those calls.
     */
    public static abstract class Stub extends Binder implements ISAFrameworkManagerV2 {
        /**
         * Transaction codes 1 to 24 are assigned one per method in declaration order. They
         * identify the method on the wire, so Proxy and onTransact must agree. Renumbering one
         * side alone sends calls to the wrong method.
         */
        static final int TRANSACTION_makeFrameworkConnection = 1;
        static final int TRANSACTION_registerComponent = 2;
        static final int TRANSACTION_getLocalAgentId = 3;
        static final int TRANSACTION_findPeerAgents = 4;
        static final int TRANSACTION_authenticatePeerAgent = 5;
        static final int TRANSACTION_requestServiceConnection = 6;
        static final int TRANSACTION_acceptServiceConnection = 7;
        static final int TRANSACTION_rejectServiceConnection = 8;
        static final int TRANSACTION_send = 9;
        static final int TRANSACTION_sendUncompressed = 10;
        static final int TRANSACTION_sendCompressed = 11;
        static final int TRANSACTION_closeServiceConnection = 12;
        static final int TRANSACTION_getAgentDetails = 13;
        static final int TRANSACTION_tearFrameworkConnection = 14;
        static final int TRANSACTION_isSocketConnected = 15;
        static final int TRANSACTION_getClientCallback = 16;
        static final int TRANSACTION_registerMexCallback = 17;
        static final int TRANSACTION_unregisterMexCallback = 18;
        static final int TRANSACTION_sendMessage = 19;
        static final int TRANSACTION_sendMessageDeliveryStatus = 20;
        static final int TRANSACTION_cleanupAgent = 21;
        static final int TRANSACTION_getAgentId = 22;
        static final int TRANSACTION_setNetworkConnectionType = 23;
        static final int TRANSACTION_getNetworkConnectionType = 24;

        public Stub() {
            // attachInterface records this object under DESCRIPTOR, so queryLocalInterface in
            // asInterface can return it without a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into the interface. Null gives null. A binder backed by a Stub in
         * this process gives that Stub. Any other binder is wrapped in a new Proxy on each call.
         */
        public static ISAFrameworkManagerV2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISAFrameworkManagerV2) {
                return (ISAFrameworkManagerV2) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each code follows one pattern: read the arguments in the order Proxy wrote them, call
         * the abstract method, write the no-exception header, then write the result if there is
         * one.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 16777215 span FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION. For these,
            // enforceInterface reads the caller's token, throws SecurityException when it is not
            // DESCRIPTOR, and leaves the read position just past the token.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION is a system code outside that range that asks which interface
            // the binder implements. It gets the descriptor with no token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_makeFrameworkConnection: {
                    // Reads must mirror makeFrameworkConnection in Proxy exactly: int, string,
                    // binder, int, binder. Swapping two reads would misread every later field.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // A null binder written by the caller reads back as null, and
                    // asInterface(null) returns null, so a missing callback reaches the
                    // implementation as null.
                    IDeathCallback _arg2 = IDeathCallback.Stub.asInterface(data.readStrongBinder());
                    int _arg3 = data.readInt();
                    ISAServiceConnectionIndicationCallback _arg4 = ISAServiceConnectionIndicationCallback.Stub.asInterface(data.readStrongBinder());
                    Bundle _result = makeFrameworkConnection(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE. _Parcel writes a lone 0
                    // for a null Bundle, or 1 followed by its contents.
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_registerComponent: {
                    long _arg0 = data.readLong();
                    // createByteArray returns null when the caller wrote a null array, so the
                    // implementation may receive a null componentList.
                    byte[] _arg1 = data.createByteArray();
                    registerComponent(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getLocalAgentId: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    Bundle _result = getLocalAgentId(_arg0, _arg1);
                    reply.writeNoException();
                    // Every Bundle result here shares the same flag-plus-contents encoding as in
                    // makeFrameworkConnection, acceptServiceConnection and getAgentDetails.
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_findPeerAgents: {
                    long _arg0 = data.readLong();
                    long _arg1 = data.readLong();
                    String _arg2 = data.readString();
                    ISAPeerAgentCallback _arg3 = ISAPeerAgentCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = findPeerAgents(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_authenticatePeerAgent: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    // The presence flag decides the outcome: 0 gives a null SAPeerAgent, and any
                    // other value makes SAPeerAgent.CREATOR rebuild it from the data that follows.
                    SAPeerAgent _arg2 = _Parcel.readTypedObject(data, SAPeerAgent.CREATOR);
                    ISAPeerAgentAuthCallback _arg3 = ISAPeerAgentAuthCallback.Stub.asInterface(data.readStrongBinder());
                    long _arg4 = data.readLong();
                    int _result = authenticatePeerAgent(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_requestServiceConnection: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    SAPeerAgent _arg2 = _Parcel.readTypedObject(data, SAPeerAgent.CREATOR);
                    ISAServiceConnectionCallback _arg3 = ISAServiceConnectionCallback.Stub.asInterface(data.readStrongBinder());
                    ISAServiceChannelCallback _arg4 = ISAServiceChannelCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = requestServiceConnection(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Here transactionId is read before the two callback binders, whereas
                // authenticatePeerAgent reads it after its callback. Each branch must match its
                // own Proxy method.
                case TRANSACTION_acceptServiceConnection: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    SAPeerAgent _arg2 = _Parcel.readTypedObject(data, SAPeerAgent.CREATOR);
                    long _arg3 = data.readLong();
                    ISAServiceConnectionCallback _arg4 = ISAServiceConnectionCallback.Stub.asInterface(data.readStrongBinder());
                    ISAServiceChannelCallback _arg5 = ISAServiceChannelCallback.Stub.asInterface(data.readStrongBinder());
                    Bundle _result = acceptServiceConnection(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                // Reads the same leading three values as acceptServiceConnection, then
                // transactionId, but no callbacks.
                case TRANSACTION_rejectServiceConnection: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    SAPeerAgent _arg2 = _Parcel.readTypedObject(data, SAPeerAgent.CREATOR);
                    long _arg3 = data.readLong();
                    int _result = rejectServiceConnection(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_send: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    long _arg2 = data.readLong();
                    byte[] _arg3 = data.createByteArray();
                    // Booleans travel as ints: Proxy writes 1 or 0, and any non-zero value reads
                    // as true.
                    boolean _arg4 = data.readInt() != 0;
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    int _arg7 = data.readInt();
                    int _result = send(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendUncompressed: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    long _arg2 = data.readLong();
                    byte[] _arg3 = data.createByteArray();
                    boolean _arg4 = data.readInt() != 0;
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    int _arg7 = data.readInt();
                    int _result = sendUncompressed(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendCompressed: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    long _arg2 = data.readLong();
                    byte[] _arg3 = data.createByteArray();
                    boolean _arg4 = data.readInt() != 0;
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    int _arg7 = data.readInt();
                    // The three send branches differ only in which implementing method receives
                    // the same eight values.
                    int _result = sendCompressed(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_closeServiceConnection: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    int _result = closeServiceConnection(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAgentDetails: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    Bundle _result = getAgentDetails(_arg0, _arg1);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                // Only the clientId is read, and the int result is passed back unchanged.
                case TRANSACTION_tearFrameworkConnection: {
                    long _arg0 = data.readLong();
                    int _result = tearFrameworkConnection(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isSocketConnected: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    boolean _result = isSocketConnected(_arg0, _arg1);
                    reply.writeNoException();
                    // The boolean result is written as 1 or 0, and Proxy.isSocketConnected turns
                    // any non-zero value back into true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getClientCallback: {
                    long _arg0 = data.readLong();
                    ResultReceiver _result = getClientCallback(_arg0);
                    reply.writeNoException();
                    // A ResultReceiver uses the same presence flag as a Bundle, so a null receiver
                    // reaches the caller as null.
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_registerMexCallback: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    // A null ISAMexCallback binder arrives as null, so the implementation receives
                    // the registration without a callback.
                    ISAMexCallback _arg2 = ISAMexCallback.Stub.asInterface(data.readStrongBinder());
                    registerMexCallback(_arg0, _arg1, _arg2);
                    // Void calls write no result after the header, so the caller's reply holds
                    // only the exception status.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterMexCallback: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    unregisterMexCallback(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMessage: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    long _arg3 = data.readLong();
                    byte[] _arg4 = data.createByteArray();
                    // sendMessage reads ten values: the send layout with agentId inserted after
                    // clientId and fragmentIndex appended after fragmentSize.
                    boolean _arg5 = data.readInt() != 0;
                    int _arg6 = data.readInt();
                    int _arg7 = data.readInt();
                    int _arg8 = data.readInt();
                    int _arg9 = data.readInt();
                    int _result = sendMessage(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sendMessageDeliveryStatus: {
                    long _arg0 = data.readLong();
                    long _arg1 = data.readLong();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    // Reads two longs then two ints. id is separate from clientId and is passed
                    // through as read.
                    sendMessageDeliveryStatus(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cleanupAgent: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    cleanupAgent(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAgentId: {
                    long _arg0 = data.readLong();
                    String _arg1 = data.readString();
                    // Two strings are read, type then channelId. Swapping the writes in Proxy
                    // would exchange them without any error.
                    String _arg2 = data.readString();
                    String _result = getAgentId(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setNetworkConnectionType: {
                    long _arg0 = data.readLong();
                    // The int type is read before the callback binder, matching
                    // Proxy.setNetworkConnectionType.
                    int _arg1 = data.readInt();
                    ISANetworkConnectionCallback _arg2 = ISANetworkConnectionCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = setNetworkConnectionType(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // No argument reads: once enforceInterface has consumed the token, the request
                // holds nothing else.
                case TRANSACTION_getNetworkConnectionType: {
                    int _result = getNetworkConnectionType();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Unknown codes go to Binder.onTransact, which answers system codes and returns
                // false for anything else.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation for binders from other processes. Every method follows the
         * same sequence, and the only state it holds is the remote binder.
         */
        private static class Proxy implements ISAFrameworkManagerV2 {
            /**
             * Binder of the remote Stub. asBinder returns it so the proxy itself can be passed
             * across Binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Each Proxy method obtains two pooled Parcels and writes the token and arguments. It
             * transacts with flags 0, so the call blocks until the service replies, then lets
             * readException rethrow a reported exception and reads any result. Both Parcels are
             * recycled in finally, even when transact or readException throws.
             */
            public Bundle makeFrameworkConnection(int transactionId, String packageAddress, IDeathCallback cb, int proc, ISAServiceConnectionIndicationCallback indiCb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because onTransact's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(transactionId);
                    _data.writeString(packageAddress);
                    // A null callback is sent as a null binder rather than failing on asBinder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeInt(proc);
                    _data.writeStrongBinder(indiCb != null ? indiCb.asBinder() : null);
                    // Flags 0 make this a two-way call. transact throws RemoteException, for
                    // instance DeadObjectException, when the service process is gone.
                    mRemote.transact(TRANSACTION_makeFrameworkConnection, _data, _reply, 0);
                    // readException rethrows the exception the service wrote in place of the
                    // no-exception header. When the header is normal, it only moves past it.
                    _reply.readException();
                    // Returns null when the service wrote flag 0 for a null Bundle.
                    return _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    // Recycling returns both Parcels to the pool; neither may be touched after
                    // this.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Void call: nothing is read after readException, but the method still returns only
             * once the reply arrives.
             */
            public void registerComponent(long clientId, byte[] componentList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    // A null componentList is written as length -1, which createByteArray on the
                    // service side turns back into null.
                    _data.writeByteArray(componentList);
                    mRemote.transact(TRANSACTION_registerComponent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle getLocalAgentId(long clientId, String componentName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(componentName);
                    mRemote.transact(TRANSACTION_getLocalAgentId, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Both ids are longs, so only their slot order distinguishes clientId from
             * accessoryCondId.
             */
            public int findPeerAgents(long clientId, long accessoryCondId, String handlerId, ISAPeerAgentCallback peerAgentCallBack) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(accessoryCondId);
                    _data.writeString(handlerId);
                    _data.writeStrongBinder(peerAgentCallBack != null ? peerAgentCallBack.asBinder() : null);
                    mRemote.transact(TRANSACTION_findPeerAgents, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int authenticatePeerAgent(long clientId, String channelId, SAPeerAgent peerAgent, ISAPeerAgentAuthCallback cb, long transactionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(channelId);
                    // Arguments are written with flags 0, unlike the return-value flag 1 used for
                    // replies. A null peerAgent becomes a single 0.
                    _Parcel.writeTypedObject(_data, peerAgent, 0);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // transactionId follows the callback here, matching the read order of this
                    // code's branch in onTransact.
                    _data.writeLong(transactionId);
                    mRemote.transact(TRANSACTION_authenticatePeerAgent, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * scCB and schCB are written as two binders in that order, and each is null if its
             * callback is null.
             */
            public int requestServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, ISAServiceConnectionCallback scCB, ISAServiceChannelCallback schCB) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(channelId);
                    _Parcel.writeTypedObject(_data, peerAgent, 0);
                    _data.writeStrongBinder(scCB != null ? scCB.asBinder() : null);
                    _data.writeStrongBinder(schCB != null ? schCB.asBinder() : null);
                    mRemote.transact(TRANSACTION_requestServiceConnection, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle acceptServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, long transactionId, ISAServiceConnectionCallback scCB, ISAServiceChannelCallback schCB) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(channelId);
                    _Parcel.writeTypedObject(_data, peerAgent, 0);
                    // In acceptServiceConnection the transactionId precedes both callbacks, and it
                    // must stay in this slot to match the service's reads.
                    _data.writeLong(transactionId);
                    _data.writeStrongBinder(scCB != null ? scCB.asBinder() : null);
                    _data.writeStrongBinder(schCB != null ? schCB.asBinder() : null);
                    mRemote.transact(TRANSACTION_acceptServiceConnection, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes the same first three values as the accept call, then transactionId, and no
             * binders.
             */
            public int rejectServiceConnection(long clientId, String channelId, SAPeerAgent peerAgent, long transactionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(channelId);
                    _Parcel.writeTypedObject(_data, peerAgent, 0);
                    _data.writeLong(transactionId);
                    mRemote.transact(TRANSACTION_rejectServiceConnection, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int send(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(scId);
                    _data.writeLong(transactionId);
                    _data.writeByteArray(data);
                    // true is sent as 1 and false as 0.
                    _data.writeInt(isData ? 1 : 0);
                    _data.writeInt(dataChannelType);
                    _data.writeInt(channelID);
                    _data.writeInt(fragmentSize);
                    mRemote.transact(TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same eight writes as send; only transaction code 10 differs, so the service routes
             * the same bytes to sendUncompressed.
             */
            public int sendUncompressed(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(scId);
                    _data.writeLong(transactionId);
                    _data.writeByteArray(data);
                    _data.writeInt(isData ? 1 : 0);
                    _data.writeInt(dataChannelType);
                    _data.writeInt(channelID);
                    _data.writeInt(fragmentSize);
                    mRemote.transact(TRANSACTION_sendUncompressed, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int sendCompressed(long clientId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(scId);
                    _data.writeLong(transactionId);
                    _data.writeByteArray(data);
                    _data.writeInt(isData ? 1 : 0);
                    _data.writeInt(dataChannelType);
                    _data.writeInt(channelID);
                    _data.writeInt(fragmentSize);
                    // Code 11 selects sendCompressed. The Proxy writes the payload bytes as given
                    // and does no compression itself.
                    mRemote.transact(TRANSACTION_sendCompressed, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int closeServiceConnection(long clientId, String scId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(scId);
                    mRemote.transact(TRANSACTION_closeServiceConnection, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public Bundle getAgentDetails(long clientId, String agentId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(agentId);
                    mRemote.transact(TRANSACTION_getAgentDetails, _data, _reply, 0);
                    _reply.readException();
                    return _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the clientId; the returned int is the service's result.
             */
            public int tearFrameworkConnection(long clientId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(TRANSACTION_tearFrameworkConnection, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isSocketConnected(long clientId, String scId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(scId);
                    mRemote.transact(TRANSACTION_isSocketConnected, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int reads as true, matching the 1 or 0 the Stub writes.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public ResultReceiver getClientCallback(long clientId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    mRemote.transact(TRANSACTION_getClientCallback, _data, _reply, 0);
                    _reply.readException();
                    // ResultReceiver.CREATOR rebuilds the receiver from the reply, and a flag of 0
                    // gives null.
                    return _Parcel.readTypedObject(_reply, ResultReceiver.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A null cb still sends a well-formed request with a null binder slot.
             */
            public void registerMexCallback(long clientId, String agentId, ISAMexCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(agentId);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerMexCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void unregisterMexCallback(long clientId, String agentId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(agentId);
                    mRemote.transact(TRANSACTION_unregisterMexCallback, _data, _reply, 0);
                    // readException still runs for void calls, so a failure on the service side is
                    // not lost.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes ten values whose order must match the sendMessage branch of onTransact:
             * agentId before scId, and fragmentIndex after fragmentSize.
             */
            public int sendMessage(long clientId, String agentId, String scId, long transactionId, byte[] data, boolean isData, int dataChannelType, int channelID, int fragmentSize, int fragmentIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(agentId);
                    _data.writeString(scId);
                    _data.writeLong(transactionId);
                    _data.writeByteArray(data);
                    _data.writeInt(isData ? 1 : 0);
                    _data.writeInt(dataChannelType);
                    _data.writeInt(channelID);
                    _data.writeInt(fragmentSize);
                    _data.writeInt(fragmentIndex);
                    mRemote.transact(TRANSACTION_sendMessage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * id and clientId are both longs and sit side by side, so swapping them at a call site
             * compiles and sends mismatched values.
             */
            public void sendMessageDeliveryStatus(long clientId, long id, int status, int error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeLong(id);
                    _data.writeInt(status);
                    _data.writeInt(error);
                    mRemote.transact(TRANSACTION_sendMessageDeliveryStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Also void: the method returns once the service has replied without an exception.
             */
            public void cleanupAgent(long clientId, String agentId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(agentId);
                    mRemote.transact(TRANSACTION_cleanupAgent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * readString gives null when the service returned null.
             */
            public String getAgentId(long clientId, String type, String channelId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeString(type);
                    _data.writeString(channelId);
                    mRemote.transact(TRANSACTION_getAgentId, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * type is sent as a plain int with no range check in the Proxy, so any value reaches
             * the service.
             */
            public int setNetworkConnectionType(long clientId, int type, ISANetworkConnectionCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(clientId);
                    _data.writeInt(type);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(TRANSACTION_setNetworkConnectionType, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Only the token is written, and the int result comes straight from the
             * implementation.
             */
            public int getNetworkConnectionType() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNetworkConnectionType, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Presence-flag helpers shared by Stub and Proxy. Every Bundle, SAPeerAgent and ResultReceiver
     * crossing this interface goes through writeTypedObject and readTypedObject, so both ends
     * agree on the 0 or 1 prefix.
     */
    public static class _Parcel {
        /**
         * Writes int 1 and then the object's own data, or int 0 alone for null. For example, a
         * null Bundle adds one 4-byte int holding 0, while a non-null one adds 1 followed by the
         * Bundle's data.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }

        /**
         * Reads the flag first: 0 returns null without touching the creator, and any other value
         * has the creator read the object from the current position. The flag and object must
         * therefore be written back to back.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }
    }
}
