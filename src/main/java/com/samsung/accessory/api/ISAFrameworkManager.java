/*
 * Carries calls to an accessory framework service across processes over Binder. Client code gets
 * an implementation from Stub.asInterface. In another process that is a Proxy, which writes each
 * call's arguments into a Parcel in a fixed order, sends it under a numeric transaction code, and
 * reads the result back from the reply. On the serving side, Stub.onTransact switches on that
 * code, reads the arguments in the same order, calls the abstract method a subclass implements,
 * and writes the result. _Parcel supplies the marker-prefixed encoding for nullable Parcelables
 * that both sides use, and Default is an implementation that does nothing.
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

import java.util.List;

/**
 * Each method takes a long id as its first argument, except makeFrameworkConnection and
 * registerDeathCallback. The value makeFrameworkConnection returns is the only long the shown code
 * produces for that slot. Every method can throw RemoteException, because a Proxy call can fail in
 * transport or rethrow an exception the serving side recorded in its reply.
 */
public interface ISAFrameworkManager extends IInterface {
    /**
     * Every Proxy call writes this string first as the interface token, and Stub checks it before
     * reading any argument. It is also the key attachInterface registers and asInterface looks up.
     * If it differs between client and server, the token check rejects every call.
     */
    String DESCRIPTOR = "com.samsung.accessory.api.ISAFrameworkManager";

    boolean closeServiceConnection(long id, String name) throws RemoteException;

    /**
     * The two lists are sent one after the other as separate Parcel lists, so any pairing of a key
     * with a callback by position rests on the two lists keeping the same order.
     */
    boolean createServiceConnection(long id, long connectionId, String name, String packageName,
            ResultReceiver resultReceiver, List<String> channelKeyList,
            List<ResultReceiver> channelCallBackList, ResultReceiver callback)
            throws RemoteException;

    boolean deregisterComponent(long id, String name) throws RemoteException;

    List<SAAccessory> getAttachedDevices(long id, int transportIds) throws RemoteException;

    List<SAServiceChannelDescription> getChannelsSupported(long id, String agentClassname)
            throws RemoteException;

    ResultReceiver getClientCallback(long id) throws RemoteException;

    int getLastError(long id) throws RemoteException;

    String getPackageName(long id, String cookie) throws RemoteException;

    SAServiceDescription getServiceDescription(long id, String cookie) throws RemoteException;

    List<SAServiceDescription> getServicesRegistered(long id, int transportIds)
            throws RemoteException;

    List<SAServiceDescription> getServicesSupported(long id, long appId) throws RemoteException;

    List<SAAccessory> getSupportedDevices(long id) throws RemoteException;

    List<SAAccessoryV2> getSupportedDevicesV2(long id, String appId) throws RemoteException;

    void initiateCapabilityExchange(long id, SAServiceDescription session, long channelId,
            ResultReceiver channel) throws RemoteException;

    /**
     * The Bundle is an out parameter. The Proxy never writes it into the request; it fills it from
     * the reply after the call returns.
     */
    long makeFrameworkConnection(String cookie, ResultReceiver resultReceiver, int timeout,
            Bundle b) throws RemoteException;

    String registerComponent(long id, SAServiceDescription service) throws RemoteException;

    String registerComponentExt(long id, SAServiceDescriptionV2 saServiceDescriptionV2)
            throws RemoteException;

    boolean registerConnectionEventListener(long id, String uuidKey,
            ResultReceiver connectionCallback) throws RemoteException;

    /**
     * The callback travels as a binder object rather than as Parcelable data. The server therefore
     * receives a live handle it can call back through.
     */
    void registerDeathCallback(DeathCallback deathCallback) throws RemoteException;

    long retrieveChannel(long id, String agentClassname, SAServiceChannelDescription channel)
            throws RemoteException;

    SAServiceDescription retrieveServiceDescription(long id, String uuidKey)
            throws RemoteException;

    boolean sendAppAuthenticateRequest(long id, String realPeerAgent, String accessoryName,
            String accessorySerial, long channelId, ResultReceiver appAuthCallback)
            throws RemoteException;

    String serviceConnectionResponse(long id, long connectionId, String key, String message,
            boolean accept, List<String> channelKey, List<ResultReceiver> channelCallBack,
            ResultReceiver callback) throws RemoteException;

    boolean tearFrameworkConnection(long id) throws RemoteException;

    /**
     * The whole message array crosses the process boundary. Offset and length travel as two
     * separate ints, so the slice is applied by the receiver and not by the transport.
     */
    boolean write(long id, long channelId, String agentClassname, byte[] message, int messageOffset,
            int messageLength) throws RemoteException;

    /**
     * Server-side base class: a subclass implements the interface methods, and the Binder runtime
     * delivers incoming transactions to onTransact. That method decodes them and calls those
     * methods.
     */
    public static abstract class Stub extends Binder implements ISAFrameworkManager {
        /**
         * These codes are the wire numbers of the methods. Proxy passes the same numbers as
         * literals to transact, and onTransact switches on literals. Renumbering a method means
         * changing the constant, the Proxy call and the case together, or the call lands on a
         * different method.
         */
        static final int TRANSACTION_closeServiceConnection = 10;
        static final int TRANSACTION_createServiceConnection = 18;
        static final int TRANSACTION_deregisterComponent = 4;
        static final int TRANSACTION_getAttachedDevices = 6;
        static final int TRANSACTION_getChannelsSupported = 16;
        static final int TRANSACTION_getClientCallback = 25;
        static final int TRANSACTION_getLastError = 19;
        static final int TRANSACTION_getPackageName = 20;
        static final int TRANSACTION_getServiceDescription = 14;
        static final int TRANSACTION_getServicesRegistered = 5;
        static final int TRANSACTION_getServicesSupported = 11;
        static final int TRANSACTION_getSupportedDevices = 7;
        static final int TRANSACTION_getSupportedDevicesV2 = 24;
        static final int TRANSACTION_initiateCapabilityExchange = 8;
        static final int TRANSACTION_makeFrameworkConnection = 1;
        static final int TRANSACTION_registerComponent = 3;
        static final int TRANSACTION_registerComponentExt = 23;
        static final int TRANSACTION_registerConnectionEventListener = 12;
        static final int TRANSACTION_registerDeathCallback = 21;
        static final int TRANSACTION_retrieveChannel = 15;
        static final int TRANSACTION_retrieveServiceDescription = 2;
        static final int TRANSACTION_sendAppAuthenticateRequest = 22;
        static final int TRANSACTION_serviceConnectionResponse = 17;
        static final int TRANSACTION_tearFrameworkConnection = 9;
        static final int TRANSACTION_write = 13;

        private static class Proxy implements ISAFrameworkManager {
            /**
             * Binder handle of the server object. Every call goes through it, and asBinder returns
             * it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public String registerComponent(long id, SAServiceDescription service)
                    throws RemoteException {
                // Both parcels come from the platform pool. The finally block hands them back even
                // when transact or readException throws, so a failing call does not leak pooled
                // parcels.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first so that enforceInterface on the serving side can reject
                    // a parcel meant for another interface before it misreads any argument.
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    // A null service is written as a single int 0. The case 3 reader then passes
                    // null to registerComponent instead of building an object.
                    _Parcel.writeTypedObject(_data, service, 0);
                    // Code 3 matches TRANSACTION_registerComponent. Flags 0 make this a two-way
                    // call, so the thread blocks until the server has filled the reply.
                    this.mRemote.transact(3, _data, _reply, 0);
                    // Must be read before the result. It rethrows any exception the server wrote
                    // into the reply. Otherwise it consumes the no-exception header, so the string
                    // read next lines up with what onTransact wrote.
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Booleans come back as an int: the Stub writes 1 or 0, and this side treats any
             * nonzero value as true.
             */
            public boolean deregisterComponent(long id, String component) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(component);
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    // If the server throws, readException raises before this point, so false is
                    // returned only when the server really answered false.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<SAServiceDescription> getServicesRegistered(long id, int transportids)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeInt(transportids);
                    // The int transport value passes through unchanged; the Proxy neither checks
                    // nor interprets it.
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // A null list written on the serving side arrives as null, not as an empty
                    // list. Callers must handle both.
                    List<SAServiceDescription> _result = _reply
                            .createTypedArrayList(SAServiceDescription.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<SAAccessory> getAttachedDevices(long id, int transportids)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeInt(transportids);
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    // Each element is rebuilt through SAAccessory.CREATOR, so the elements are new
                    // objects in this process, not references to the server's instances.
                    List<SAAccessory> _result = _reply.createTypedArrayList(SAAccessory.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<SAAccessory> getSupportedDevices(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    // Only the id is sent, so the result depends only on the server's state for
                    // that id.
                    this.mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    List<SAAccessory> _result = _reply.createTypedArrayList(SAAccessory.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * A void method still waits for the reply, so an exception thrown by the server
             * reaches the caller through readException.
             */
            public void initiateCapabilityExchange(long id, SAServiceDescription sap,
                    long requestedChannelId, ResultReceiver callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    // Written in the order description, channel id, callback; case 8 reads in
                    // exactly this order. Changing the order here alone would shift every later
                    // read.
                    _Parcel.writeTypedObject(_data, sap, 0);
                    _data.writeLong(requestedChannelId);
                    // A null callback becomes a 0 marker, so the server receives null rather than
                    // a receiver.
                    _Parcel.writeTypedObject(_data, callback, 0);
                    this.mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean tearFrameworkConnection(long id) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    this.mRemote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    // Only the int flag is read back. The Stub writes 1 or 0 from the server's
                    // boolean.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean closeServiceConnection(long id, String connection)
                    throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(connection);
                    this.mRemote.transact(10, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<SAServiceDescription> getServicesSupported(long id, long appId)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    // Both ids are longs and must stay in this order. Case 11 reads them back with
                    // two readLong calls that cannot tell them apart.
                    _data.writeLong(appId);
                    this.mRemote.transact(11, _data, _reply, 0);
                    _reply.readException();
                    List<SAServiceDescription> _result = _reply
                            .createTypedArrayList(SAServiceDescription.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean registerConnectionEventListener(long id, String component,
                    ResultReceiver receiver) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(component);
                    // The ResultReceiver is sent as Parcelable data with a presence marker. A null
                    // receiver arrives on the server as null.
                    _Parcel.writeTypedObject(_data, receiver, 0);
                    this.mRemote.transact(12, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean write(long id, long channelId, String connection, byte[] message,
                    int messageOffset, int messageLength) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeLong(channelId);
                    _data.writeString(connection);
                    // The full array is written regardless of offset and length. For example, a
                    // 1000-byte array with offset 10 and length 20 still sends all 1000 bytes,
                    // followed by the ints 10 and 20. A null array is written as a null marker,
                    // which createByteArray reads back as null.
                    _data.writeByteArray(message);
                    _data.writeInt(messageOffset);
                    _data.writeInt(messageLength);
                    this.mRemote.transact(13, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public SAServiceDescription getServiceDescription(long id, String component)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(component);
                    this.mRemote.transact(14, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the server wrote a 0 marker, so a missing description
                    // reaches the caller as null.
                    SAServiceDescription _result = _Parcel.readTypedObject(
                            _reply, SAServiceDescription.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public long retrieveChannel(long id, String connection, SAServiceChannelDescription sc)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(connection);
                    _Parcel.writeTypedObject(_data, sc, 0);
                    this.mRemote.transact(15, _data, _reply, 0);
                    _reply.readException();
                    // The long is read straight from the reply. Since readException has already
                    // passed, any value, including 0, is the server's actual answer.
                    long _result = _reply.readLong();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<SAServiceChannelDescription> getChannelsSupported(long id,
                    String connection) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(connection);
                    this.mRemote.transact(16, _data, _reply, 0);
                    _reply.readException();
                    List<SAServiceChannelDescription> _result = _reply
                            .createTypedArrayList(SAServiceChannelDescription.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String serviceConnectionResponse(long id, long connectionId,
                    String accessoryName, String message, boolean accept,
                    List<String> channelKey, List<ResultReceiver> channelCallBack,
                    ResultReceiver callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeLong(connectionId);
                    _data.writeString(accessoryName);
                    _data.writeString(message);
                    // The boolean travels as 1 or 0; case 17 turns any nonzero int back into true.
                    _data.writeInt(accept ? 1 : 0);
                    // String and typed lists are length-prefixed. A null list goes over as a null
                    // marker and is rebuilt as null by createStringArrayList or
                    // createTypedArrayList.
                    _data.writeStringList(channelKey);
                    // Each ResultReceiver in the list is written as Parcelable data, in list
                    // order. Case 17 rebuilds them through ResultReceiver.CREATOR.
                    _data.writeTypedList(channelCallBack);
                    _Parcel.writeTypedObject(_data, callback, 0);
                    this.mRemote.transact(17, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean createServiceConnection(long id, long channelId,
                    String accessoryPackageName, String wantedPeerAgent,
                    ResultReceiver resultReceiver, List<String> channelKeyList,
                    List<ResultReceiver> channelCallBackList, ResultReceiver callback)
                    throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeLong(channelId);
                    _data.writeString(accessoryPackageName);
                    _data.writeString(wantedPeerAgent);
                    // The single receiver is written with a presence marker, but the lists after
                    // it are not. Case 18 reads the same mix in the same order: receiver, string
                    // list, receiver list, then the final callback.
                    _Parcel.writeTypedObject(_data, resultReceiver, 0);
                    _data.writeStringList(channelKeyList);
                    _data.writeTypedList(channelCallBackList);
                    _Parcel.writeTypedObject(_data, callback, 0);
                    this.mRemote.transact(18, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public int getLastError(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    this.mRemote.transact(19, _data, _reply, 0);
                    _reply.readException();
                    // The int is returned as the server wrote it; this side attaches no meaning to
                    // any value.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getPackageName(long id, String connection) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(connection);
                    this.mRemote.transact(20, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerDeathCallback(DeathCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    // Writes the callback's binder instead of a copy of it. Case 21 turns the
                    // received binder into a DeathCallback, so the server can later call back into
                    // this process.
                    _data.writeStrongInterface(callback);
                    this.mRemote.transact(21, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean sendAppAuthenticateRequest(long id, String realPeerAgent,
                    String accessoryName, String accessorySerial, long channelId,
                    ResultReceiver appAuthCallback) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(realPeerAgent);
                    _data.writeString(accessoryName);
                    _data.writeString(accessorySerial);
                    _data.writeLong(channelId);
                    // The receiver is written last, after the channel id, matching the argument
                    // order that case 22 reads.
                    _Parcel.writeTypedObject(_data, appAuthCallback, 0);
                    this.mRemote.transact(22, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String registerComponentExt(long id, SAServiceDescriptionV2 saServiceDescriptionV2)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    // A V2 description goes under code 23, while registerComponent uses code 3;
                    // the server tells the two forms apart by the code alone.
                    _Parcel.writeTypedObject(_data, saServiceDescriptionV2, 0);
                    this.mRemote.transact(23, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public List<SAAccessoryV2> getSupportedDevicesV2(long id, String component)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(component);
                    this.mRemote.transact(24, _data, _reply, 0);
                    _reply.readException();
                    // Elements are rebuilt with SAAccessoryV2.CREATOR. A null list from the server
                    // stays null.
                    List<SAAccessoryV2> _result = _reply.createTypedArrayList(SAAccessoryV2.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Returns the remote handle, so passing this Proxy onward sends the original server
             * binder, not a wrapper.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ISAFrameworkManager.DESCRIPTOR;
            }

            public SAServiceDescription retrieveServiceDescription(long id, String descriptor)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(descriptor);
                    // Uses code 2 and the same reply layout as getServiceDescription: a presence
                    // marker followed by an optional description.
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    SAServiceDescription _result = _Parcel.readTypedObject(
                            _reply, SAServiceDescription.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public long makeFrameworkConnection(String name, ResultReceiver receiver, int timeout,
                    Bundle bOut) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeString(name);
                    // The Bundle parameter is not written here, even though it is part of the
                    // call; the request carries only the name, the receiver and the timeout.
                    _Parcel.writeTypedObject(_data, receiver, 0);
                    _data.writeInt(timeout);
                    this.mRemote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // The reply layout for code 1 is the long result, then a presence marker, then
                    // the Bundle contents. The reads must follow that order.
                    long _result = _reply.readLong();
                    // When the marker is nonzero, the server's Bundle is read into the caller's
                    // object, so bOut must not be null in that case. Served by this Stub, the
                    // marker is always 1, because case 1 always writes a fresh Bundle.
                    if (_reply.readInt() != 0) {
                        bOut.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public ResultReceiver getClientCallback(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ISAFrameworkManager.DESCRIPTOR);
                    _data.writeLong(id);
                    this.mRemote.transact(25, _data, _reply, 0);
                    _reply.readException();
                    // A null receiver on the serving side comes back as a 0 marker and reaches the
                    // caller as null.
                    ResultReceiver _result = _Parcel.readTypedObject(_reply,
                            ResultReceiver.CREATOR);
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR. A queryLocalInterface call on this binder in the
         * same process then returns the object itself rather than null.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is this type is returned as is,
         * so calls in the same process are plain Java calls with no parceling. Any other binder,
         * including one that reports a local interface of another type, is wrapped in a new Proxy.
         */
        public static ISAFrameworkManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISAFrameworkManager)) {
                return new Proxy(obj);
            }
            return (ISAFrameworkManager) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Decodes one incoming call. Each case reads the arguments in the Proxy's write order,
         * calls the subclass method, writes the no-exception header and then the result, and
         * returns true to mark the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String str = DESCRIPTOR;
            // Codes 1 through 16777215 have their token checked, which covers all 25 method codes.
            // The interface query code lies above this range, so it is answered without reading a
            // token.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(str);
            }
            // Interface transaction: answer with the descriptor
            if (code == 1598968902) {
                reply.writeString(str);
                return true;
            }
            // Declared before the switch but used only by case 1, where it holds the out Bundle.
            Bundle _arg3;
            switch (code) {
                case 1:
                    String _arg0 = data.readString();
                    ResultReceiver _arg1 = _Parcel.readTypedObject(data,
                            ResultReceiver.CREATOR);
                    int _arg2 = data.readInt();
                    // The implementation gets a new, empty Bundle to fill. It is written back with
                    // flag 1, which marks it as a return value, and the Proxy copies it into the
                    // caller's Bundle.
                    _arg3 = new Bundle();
                    long _result = makeFrameworkConnection(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    // The marker written here is what the Proxy's readInt checks before it reads
                    // the Bundle.
                    _Parcel.writeTypedObject(reply, _arg3, 1);
                    return true;
                case 2:
                    // Java evaluates arguments left to right, so readLong runs before readString,
                    // matching the Proxy's write order. Swapping the parameter order would read
                    // the string bytes as the long.
                    SAServiceDescription _result2 = retrieveServiceDescription(data.readLong(),
                            data.readString());
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result2, 1);
                    return true;
                case 3:
                    // The description is read with its presence marker, so a null written by the
                    // Proxy reaches registerComponent as null.
                    String _result3 = registerComponent(data.readLong(),
                            _Parcel.readTypedObject(data,
                                    SAServiceDescription.CREATOR));
                    reply.writeNoException();
                    reply.writeString(_result3);
                    return true;
                case 4:
                    // The boolean result is sent back as 1 or 0 after the no-exception header.
                    boolean _result4 = deregisterComponent(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case 5:
                    List<SAServiceDescription> _result5 = getServicesRegistered(data.readLong(),
                            data.readInt());
                    reply.writeNoException();
                    // writeTypedList writes a count and then each element; a null list becomes a
                    // count the Proxy reads back as null.
                    reply.writeTypedList(_result5);
                    return true;
                case 6:
                    List<SAAccessory> _result6 = getAttachedDevices(data.readLong(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(_result6);
                    return true;
                case 7:
                    List<SAAccessory> _result7 = getSupportedDevices(data.readLong());
                    reply.writeNoException();
                    reply.writeTypedList(_result7);
                    return true;
                case 8:
                    // Arguments are read inline in the order id, description, channel id,
                    // receiver. Left-to-right evaluation keeps this order matched to the Proxy's
                    // writes.
                    initiateCapabilityExchange(data.readLong(),
                            _Parcel.readTypedObject(data,
                                    SAServiceDescription.CREATOR),
                            data.readLong(), _Parcel.readTypedObject(data,
                                    ResultReceiver.CREATOR));
                    reply.writeNoException();
                    return true;
                case 9:
                    boolean _result8 = tearFrameworkConnection(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result8 ? 1 : 0);
                    return true;
                case 10:
                    boolean _result9 = closeServiceConnection(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result9 ? 1 : 0);
                    return true;
                case 11:
                    List<SAServiceDescription> _result10 = getServicesSupported(data.readLong(),
                            data.readLong());
                    reply.writeNoException();
                    reply.writeTypedList(_result10);
                    return true;
                case 12:
                    boolean _result11 = registerConnectionEventListener(data.readLong(),
                            data.readString(), _Parcel.readTypedObject(data,
                                    ResultReceiver.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result11 ? 1 : 0);
                    return true;
                case 13:
                    // createByteArray rebuilds the whole array that was sent. The offset and
                    // length are read after it as plain ints, and this code does not check them
                    // against the array's size.
                    boolean _result12 = write(data.readLong(), data.readLong(), data.readString(),
                            data.createByteArray(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result12 ? 1 : 0);
                    return true;
                case 14:
                    SAServiceDescription _result13 = getServiceDescription(data.readLong(),
                            data.readString());
                    reply.writeNoException();
                    // The result is written with flag 1 as a return value; a null result becomes a
                    // 0 marker.
                    _Parcel.writeTypedObject(reply, _result13, 1);
                    return true;
                case 15:
                    long _result14 = retrieveChannel(data.readLong(), data.readString(),
                            _Parcel.readTypedObject(data,
                                    SAServiceChannelDescription.CREATOR));
                    reply.writeNoException();
                    // Written as a plain long with no presence marker, so it always arrives as a
                    // number.
                    reply.writeLong(_result14);
                    return true;
                case 16:
                    List<SAServiceChannelDescription> _result15 = getChannelsSupported(
                            data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(_result15);
                    return true;
                case 17:
                    // The arguments are read into locals, one per line, so the read sequence stays
                    // visible and matches the Proxy's write order for code 17.
                    long _arg02 = data.readLong();
                    long _arg12 = data.readLong();
                    String _arg22 = data.readString();
                    String _arg32 = data.readString();
                    // Any nonzero int counts as true, matching the Proxy's 1-or-0 encoding.
                    boolean _arg4 = data.readInt() != 0;
                    List<String> _arg5 = data.createStringArrayList();
                    List<ResultReceiver> _arg6 = data.createTypedArrayList(ResultReceiver.CREATOR);
                    String _result16 = serviceConnectionResponse(_arg02, _arg12, _arg22, _arg32,
                            _arg4, _arg5, _arg6,
                            _Parcel.readTypedObject(data,
                                    ResultReceiver.CREATOR));
                    reply.writeNoException();
                    reply.writeString(_result16);
                    return true;
                case 18:
                    long _arg03 = data.readLong();
                    long _arg13 = data.readLong();
                    String _arg23 = data.readString();
                    String _arg33 = data.readString();
                    ResultReceiver _arg42 = _Parcel.readTypedObject(data,
                            ResultReceiver.CREATOR);
                    List<String> _arg52 = data.createStringArrayList();
                    // The receiver list is rebuilt element by element through
                    // ResultReceiver.CREATOR; a null list arrives as null.
                    List<ResultReceiver> _arg62 = data.createTypedArrayList(ResultReceiver.CREATOR);
                    boolean _result17 = createServiceConnection(_arg03, _arg13, _arg23, _arg33,
                            _arg42, _arg52, _arg62,
                            _Parcel.readTypedObject(data,
                                    ResultReceiver.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result17 ? 1 : 0);
                    return true;
                case 19:
                    int _result18 = getLastError(data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result18);
                    return true;
                case 20:
                    String _result19 = getPackageName(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeString(_result19);
                    return true;
                case 21:
                    // The received binder is turned into a DeathCallback through its Stub. Calls
                    // on the result go back to the client's process, and a null binder yields a
                    // null callback.
                    registerDeathCallback(DeathCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 22:
                    boolean _result20 = sendAppAuthenticateRequest(data.readLong(),
                            data.readString(), data.readString(), data.readString(), data.readLong(),
                            _Parcel.readTypedObject(data, ResultReceiver.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result20 ? 1 : 0);
                    return true;
                case 23:
                    // The V2 description is rebuilt through SAServiceDescriptionV2.CREATOR, not
                    // through the SAServiceDescription creator that case 3 uses.
                    String _result21 = registerComponentExt(data.readLong(),
                            _Parcel.readTypedObject(data,
                                    SAServiceDescriptionV2.CREATOR));
                    reply.writeNoException();
                    reply.writeString(_result21);
                    return true;
                case 24:
                    List<SAAccessoryV2> _result22 = getSupportedDevicesV2(data.readLong(),
                            data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(_result22);
                    return true;
                case 25:
                    ResultReceiver _result23 = getClientCallback(data.readLong());
                    reply.writeNoException();
                    // A null receiver from getClientCallback becomes a 0 marker, so the Proxy
                    // returns null without reading further.
                    _Parcel.writeTypedObject(reply, _result23, 1);
                    return true;
                default:
                    // Unknown codes go to the Binder base class, which handles the platform's own
                    // codes and reports the rest as not handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Encodes a nullable Parcelable as an int marker followed by the object's own data. For
     * example, null is the single int 0, while a non-null value is the int 1 followed by whatever
     * its writeToParcel writes. The class is nested in this interface, so Stub and Proxy can use
     * its private methods.
     */
    public static class _Parcel {
        /**
         * The flags go straight to writeToParcel. Proxy passes 0 for arguments, and onTransact
         * passes 1 for values it returns.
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
         * Consumes the marker and then, only when it is nonzero, the object. Each read must match
         * a writeTypedObject at the same position, or every later read in the parcel is shifted.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            }
            return null;
        }
    }

    /**
     * Implementation that touches no binder. Void methods do nothing, the others return null,
     * false or 0, and asBinder returns null, so no other process can reach it.
     */
    public static class Default implements ISAFrameworkManager {
        public String registerComponent(long id, SAServiceDescription service) throws RemoteException {
            return null;
        }

        public boolean deregisterComponent(long id, String component) throws RemoteException {
            return false;
        }

        public List<SAServiceDescription> getServicesRegistered(long id, int transportids) throws RemoteException {
            return null;
        }

        public List<SAAccessory> getAttachedDevices(long id, int transportids) throws RemoteException {
            return null;
        }

        public List<SAAccessory> getSupportedDevices(long id) throws RemoteException {
            return null;
        }

        public void initiateCapabilityExchange(long id, SAServiceDescription sap, long requestedChannelId, ResultReceiver callback) throws RemoteException {
        }

        public boolean tearFrameworkConnection(long id) throws RemoteException {
            return false;
        }

        public boolean closeServiceConnection(long id, String connection) throws RemoteException {
            return false;
        }

        public List<SAServiceDescription> getServicesSupported(long id, long appId) throws RemoteException {
            return null;
        }

        public boolean registerConnectionEventListener(long id, String component, ResultReceiver receiver) throws RemoteException {
            return false;
        }

        public boolean write(long id, long channelId, String connection, byte[] message, int messageOffset, int messageLength) throws RemoteException {
            return false;
        }

        public SAServiceDescription getServiceDescription(long id, String component) throws RemoteException {
            return null;
        }

        public long retrieveChannel(long id, String connection, SAServiceChannelDescription sc) throws RemoteException {
            return 0;
        }

        public List<SAServiceChannelDescription> getChannelsSupported(long id, String connection) throws RemoteException {
            return null;
        }

        public String serviceConnectionResponse(long id, long connectionId, String accessoryName, String message, boolean accept, List<String> channelKey, List<ResultReceiver> channelCallBack, ResultReceiver callback) throws RemoteException {
            return null;
        }

        public boolean createServiceConnection(long id, long channelId, String accessoryPackageName, String wantedPeerAgent, ResultReceiver resultReceiver, List<String> channelKeyList, List<ResultReceiver> channelCallBackList, ResultReceiver callback) throws RemoteException {
            return false;
        }

        public int getLastError(long id) throws RemoteException {
            return 0;
        }

        public String getPackageName(long id, String connection) throws RemoteException {
            return null;
        }

        public void registerDeathCallback(DeathCallback deathCallback) throws RemoteException {
        }

        public boolean sendAppAuthenticateRequest(long id, String realPeerAgent, String accessoryName, String accessorySerial, long channelId, ResultReceiver appAuthCallback) throws RemoteException {
            return false;
        }

        public String registerComponentExt(long id, SAServiceDescriptionV2 saServiceDescriptionV2) throws RemoteException {
            return null;
        }

        public List<SAAccessoryV2> getSupportedDevicesV2(long id, String component) throws RemoteException {
            return null;
        }

        public SAServiceDescription retrieveServiceDescription(long id, String descriptor) throws RemoteException {
            return null;
        }

        public long makeFrameworkConnection(String name, ResultReceiver receiver, int timeout, Bundle bOut) throws RemoteException {
            return 0;
        }

        public ResultReceiver getClientCallback(long id) throws RemoteException {
            return null;
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
