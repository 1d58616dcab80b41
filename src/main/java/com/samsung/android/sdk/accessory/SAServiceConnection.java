/*
 * Tracks one service connection and the channels listed in a consumer service description. It
 * turns framework connection and channel events into callback bundles and sends outgoing data
 * through a framework connection. The constructor builds one SAServiceChannel per channel
 * description. The connection becomes open only when a connection-established event, or a direct
 * setConnectionId call, supplies an ID. A channel write prepends a one-byte header; when the
 * framework reports no room, it blocks on the channel's monitor until a space-available event,
 * connection cleanup or a timeout wakes it.
 */
package com.samsung.android.sdk.accessory;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.accessory.api.ISAServiceChannelCallback;
import com.samsung.accessory.api.ISAServiceConnectionCallback;
import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.platform.SAFrameworkConnection;
import com.samsung.accessory.utils.logging.SALog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SAServiceConnection {
    private static final String TAG = "SAServiceConnection";
    
    /**
     * Set by setConnectionId and cleared by close and by the closed and error events. Each channel
     * write checks it before sending anything.
     */
    private boolean mIsOpen;
    /**
     * Null until a connection-established event arrives. It is the key for every framework write,
     * dispatch and close call, and for removal from SASdkWrapper.
     */
    private String mConnectionId;
    private SAFrameworkConnection mFrameworkConnection;
    private ISAServiceConnectionCallback mConnectionCallback;
    /**
     * Keyed by channel ID, filled once in the constructor and only read afterwards.
     */
    private Map<Long, SAServiceChannel> mChannels;
    
    /**
     * Dispatches on event code: 300 closed, 100 established, 101 failed, 203 error. Each case
     * clears the incoming bundle and refills it before passing that same object to the callback,
     * so the caller's bundle loses its original keys. If no connection callback is set, the whole
     * event is ignored, including the cleanup.
     */
    private IServiceConnectionEventListener mEventListener = new IServiceConnectionEventListener() {
        public void onConnectionEvent(int eventFlag, Bundle responseData) {
            if (mConnectionCallback != null) {
                switch (eventFlag) {
                    case 300 : // connection closed
                        // Clearing the flag makes any write that starts afterwards fail with
                        // ERROR_CONNECTION_CLOSED. cleanupChannels handles writers that are
                        // already blocked.
                        mIsOpen = false;
                        //Unblock all the waiting write calls
                        cleanupChannels();
                        // The bundle is reused as the callback payload, so the framework's keys
                        // are dropped first.
                        responseData.clear();
                        //Clean The service connection object from SDK Wrapper
                        if (mConnectionId != null) {
                            SASdkWrapper.removeConnection(mConnectionId);
                        } else {
                            SALog.w(TAG, "Connection Id not found on disconnect");
                        }
                        // Peer disconnection is always reported as 513, whatever the framework's
                        // bundle carried.
                        responseData.putInt("errorcode", CONNECTION_LOST_PEER_DISCONNECTED);
                        try {
                            mConnectionCallback.onConnectionLost(responseData);
                        } catch (RemoteException e) {
                            SALog.w(TAG, "Failed to notify Disconnection:" + e.getMessage());
                        }
                        break ;
                        
                    case 100 : // connection established
                        // Connection is established. Set the connection Id 
                        String connectionId = responseData.getString("android.accessory.consumer.ServiceConnectionId");
                        // This also marks the connection open, so writes are accepted from here
                        // on. A missing ID key yields null, which is stored as is.
                        setConnectionId(connectionId);
                        responseData.clear();
                        // The callback sees only the connection ID, under the key "connectionId".
                        responseData.putString("connectionId", connectionId);
                        try {
                            mConnectionCallback.onConnectionResponse(responseData);
                        } catch (RemoteException e) {
                            SALog.w(TAG, "Failed to notify connection success:" + e.getMessage());
                        }
                        break;
                        
                    case 101 : // connection failed
                        // The raw framework code goes through resolveConnectionError; for example
                        // 1039 becomes 1037 and an unlisted code such as 9999 becomes 1280. A
                        // failed connection leaves the open flag and the SASdkWrapper entry
                        // untouched.
                        int error = responseData.getInt("com.samsung.accessory.adapter.extra.ERROR");
                        responseData.clear();
                        responseData.putInt("errorcode", resolveConnectionError(error));
                        try {
                            mConnectionCallback.onConnectionResponse(responseData);
                        } catch (RemoteException e) {
                            SALog.w(TAG, "Failed to notify connection failure:" + e.getMessage());
                        }
                        break;
                        
                    case 203 : // connection error
                        mIsOpen = false;
                        //Unblock all the waiting write calls
                        cleanupChannels();
                        //Clean The service connection object from SDK Wrapper
                        if (mConnectionId != null) {
                            SASdkWrapper.removeConnection(mConnectionId);
                        } else {
                            SALog.w(TAG, "Connection Id not found on error");
                        }
                        // ErrorKey 203 maps to 521 and 204 to 522. Anything else becomes 512,
                        // including a missing key, which getInt reads as 0.
                        int errorCode = responseData.getInt("ErrorKey");
                        responseData.clear();
                        if (errorCode == 203) {
                            responseData.putInt("errorcode", CONNECTION_LOST_DEVICE_DETACHED);
                        } else if (errorCode == 204) {
                            responseData.putInt("errorcode", CONNECTION_LOST_RETRANSMISSION_FAILED);
                        } else {
                            responseData.putInt("errorcode", CONNECTION_LOST_UNKNOWN_REASON);
                        }
                        
                        try {
                            mConnectionCallback.onConnectionLost(responseData);
                        } catch (RemoteException e) {
                            SALog.w(TAG, "Failed to notify Connection error:" + e.getMessage());
                        }
                        break;
                        
                    default:
                        SALog.e(TAG, "Unknown connection event result code");
                        break ;
                }
            } else {
                SALog.e(TAG, "Connection callback not found!");
            }
        }
    };
    
    /**
     * One logical channel of a connection. It holds its connection only weakly, so once that
     * object is collected, writes fail with ERROR_CONNECTION_CLOSED. The channel instance itself
     * is the monitor shared by write, the space-available event and cleanupChannels.
     */
    public static class SAServiceChannel {
        private static final String TAG = "SAServiceChannel";
        
        private long mChannelId;
        private int mPriority;
        private ISAServiceChannelCallback mChannelCallback;
        /**
         * Hand-off state between a blocked writer and the threads that wake it. It holds one of
         * the WRITE_ constants and is changed under this channel's monitor once the channel is
         * built.
         */
        private int mWriteStatus;
        private WeakReference<SAServiceConnection> mConnection;
        
        private static final int NOT_A_FRAGMENT = 0;
        private static final int FRAGMENT_INDEX_INTERMEDIATE = 1;
        private static final int FRAGMENT_INDEX_LAST = 2;
        
        /**
         * The last-fragment value includes the fragment bit, so decoding must test for it first.
         * 0x05 reads as an encrypted intermediate fragment and 0x07 as an encrypted last one.
         */
        private static final byte HEADER_FRAGMENT = 0x01;
        private static final byte HEADER_LAST_FRAGMENT = 0x03;
        private static final int HEADER_ENCRYPTED_PAYLOAD = 0x04;
        
        private static final int WRITE_SPACE_AVAILABLE = 0;
        private static final int WRITE_KEEP_WAITING = 1;
        private static final int WRITE_TIMED_OUT = 2;
        private static final int WRITE_CONNECTION_CLOSED = 3;
        
        /**
         * Passed to Object.wait, so it is in milliseconds: 180000 ms is three minutes per wait.
         */
        private static final int MAX_WRITE_TIMEOUT = 180000;
        
        /**
         * Code 201 delivers incoming data, 202 wakes a blocked writer, and 203 is ignored. Without
         * a channel callback, even the 202 wake-up is skipped, so the writer waits until its
         * timeout.
         */
        private IChannelEventListener mChannelEventListener = new IChannelEventListener() {
            public void onRead(int eventFlag, Bundle responseData) {
                if (mChannelCallback != null) {
                    switch(eventFlag) {
                        case 201: // data received
                            byte headerVal = responseData.getByte("com.samsung.accessory.adapter.extra.READ_HEADER");
                            int fragmentType = NOT_A_FRAGMENT;
                            // Header 0x03 passes this test and counts as the last fragment. 0x01
                            // fails it and counts as intermediate. 0x00 or 0x04 stays
                            // NOT_A_FRAGMENT.
                            if ((headerVal & HEADER_LAST_FRAGMENT) == HEADER_LAST_FRAGMENT) {
                                fragmentType = FRAGMENT_INDEX_LAST;
                            } else if ((headerVal & HEADER_FRAGMENT) == HEADER_FRAGMENT) {
                                fragmentType = FRAGMENT_INDEX_INTERMEDIATE;
                            }
                            // Offset and length move past the one-byte header so the callback sees
                            // only payload. For example, offset 10 and length 101 become offset 11
                            // and length 100.
                            int offset = responseData.getInt("com.samsung.accessory.adapter.extra.READ_OFFSET");
                            responseData.putInt("com.samsung.accessory.adapter.extra.READ_OFFSET", ++offset);
                            
                            int dataLength = responseData.getInt("com.samsung.accessory.adapter.extra.READ_LENGHT");
                            responseData.putInt("com.samsung.accessory.adapter.extra.READ_LENGHT", --dataLength);
                            
                            responseData.putLong("channelId", mChannelId);
                            responseData.putInt("priority", mPriority);
                            responseData.putInt("fragmentIndex", fragmentType);
                            try {
                                mChannelCallback.onRead(responseData);
                            } catch (RemoteException e) {
                                SALog.w(TAG, "Failed to notify incoming data: " + e.getMessage());
                            }
                            break;
                            
                        case 202: // space available
                            // A true flag means the framework has room for the pending message.
                            // False, including a missing key, only renews the writer's wait for
                            // another full timeout.
                            boolean sendTimeout = responseData.getBoolean("com.samsung.accessory.adapter.extra.SEND_TIMEOUT");
                            //Wake up sending thread
                            synchronized (SAServiceChannel.this) {
                                if (sendTimeout) {
                                    mWriteStatus = WRITE_SPACE_AVAILABLE;
                                } else {
                                    mWriteStatus = WRITE_KEEP_WAITING;
                                }
                                // Called while holding the monitor, so the woken writer resumes
                                // only after this block exits and then sees the new status.
                                SAServiceChannel.this.notify();
                            }
                            break;
                            
                        case 203:
                            break;
                            
                        default:
                            SALog.e(TAG, "Unhandled channel event: " + eventFlag);
                            break;
                        }
                    } else {
                        SALog.e(TAG, "Channel callback not found!");
                    }
            }
        };
        
        /**
         * Starts in WRITE_TIMED_OUT, so a wait that ends with no event is read as a timeout.
         */
        public SAServiceChannel(long channelId, int priority, ISAServiceChannelCallback channelCallback, SAServiceConnection connection) {
            mChannelId = channelId;
            mPriority = priority;
            mChannelCallback = channelCallback;
            mWriteStatus = WRITE_TIMED_OUT;
            mConnection = new WeakReference<SAServiceConnection>(connection);
        }
        
        public IChannelEventListener getChannelEventListener() {
            return mChannelEventListener;
        }
        
        /**
         * Builds the byte from independent bits. An encrypted last fragment gives 0x04 | 0x03 =
         * 0x07, an unencrypted intermediate gives 0x01, and NOT_A_FRAGMENT or any other index adds
         * no fragment bit.
         */
        private byte generateHeader(boolean encrypted, int fragmentIndex) {
            byte headerVal = 0;
            if (encrypted) {
                headerVal |= HEADER_ENCRYPTED_PAYLOAD;
            }
            
            if (fragmentIndex == FRAGMENT_INDEX_INTERMEDIATE) {
                headerVal |= HEADER_FRAGMENT;
            } else if (fragmentIndex == FRAGMENT_INDEX_LAST) {
                headerVal |= HEADER_LAST_FRAGMENT;
            }
            
            return headerVal;
        }
        
        /**
         * @param data input byte array must have space at beginning for header. dataOffset must point to this position.
         */
        synchronized int write(byte[] data, boolean encrypted, int fragmentIndex, int dataLength, int dataOffset, int compressionMode) {
            /* basic data validity check */
            if (data == null || data.length <= 1) {
                SALog.e(TAG, "Invalid data received! returning ...");
                return ERROR_INVALID_PARAMS;
            }
            
            // The header goes into data[dataOffset - 1], so the offset must be at least 1. For
            // example, payload at offset 5 with length 20 is sent as bytes 4 to 24, 21 in all.
            if (dataOffset < 1 || dataOffset >= data.length) {
                SALog.e(TAG, "Invalid offset received! Offset: " + dataOffset);
                return ERROR_INVALID_PARAMS;
            }

            // A collected connection counts as closed.
            SAServiceConnection connection = mConnection.get();
            if (connection == null) {
                SALog.e(TAG, "Service Connection object is null!");
                return ERROR_CONNECTION_CLOSED;
            }
            
            if (connection.mIsOpen) {
                // Clears any SPACE_AVAILABLE left over from an earlier write, so an old signal is
                // not taken as room for this message.
                mWriteStatus = WRITE_TIMED_OUT; //Incase any previous send request is pending. reset it.
                byte headerVal = generateHeader(encrypted, fragmentIndex);
                // The header is written in place just before the payload, widening the range by
                // one byte instead of copying the array.
                dataLength++;
                dataOffset--;
                data[dataOffset] = headerVal;
                
                // Status 0 means sent. -1 means the framework has no room yet and the message must
                // be dispatched later. Any other status falls through to ERROR_CONNECTION_CLOSED.
                SAWriteStatus writeStatus = connection.mFrameworkConnection.write(connection.mConnectionId, mChannelId, data, dataOffset, dataLength, compressionMode);
                int status = writeStatus.getStatus();
                if (status == 0) {
                    return 0;
                }
                
                if (status == -1) {
                    //Wait to get notified to Write the same data
                    if (encrypted) {
                        //Data Length reported by Framework may differ from the requested one.
                        dataLength = writeStatus.getLength();
                    }
                    
                    // A space-available event with a true flag leads to a dispatch. A false flag
                    // loops for another wait. cleanupChannels makes the write return closed. A
                    // timeout, or a wake-up that set no status, returns ERROR_WRITE_TIMEDOUT.
                    while (mWriteStatus != WRITE_SPACE_AVAILABLE) {
                        try {
                            // This thread holds the monitor until wait releases it, so only a
                            // status written during the wait can be seen afterwards.
                            mWriteStatus = WRITE_TIMED_OUT; //Incase any previous send request is pending. reset it.
                            wait(MAX_WRITE_TIMEOUT);
                            
                            //Woken up by a channel event, connection cleanup or the timeout
                            if (mWriteStatus == WRITE_CONNECTION_CLOSED) {
                                return ERROR_CONNECTION_CLOSED;
                            } else if (mWriteStatus == WRITE_TIMED_OUT) {
                                return ERROR_WRITE_TIMEDOUT;
                            } else if (mWriteStatus == WRITE_SPACE_AVAILABLE) {
                                // The retry reuses the same buffer range, header included, through
                                // requestMessageDispatch rather than a fresh write. For encrypted
                                // data, the length is the one the framework reported.
                                status = connection.mFrameworkConnection.requestMessageDispatch(connection.mConnectionId, mChannelId, data, dataOffset, dataLength);
                                if (status == 0) {
                                    return 0;
                                } else if (status == -1) {
                                    // Wait for the next space available signal
                                    mWriteStatus = WRITE_TIMED_OUT;
                                } else {
                                    //Unexpected dispatch result
                                    return ERROR_CONNECTION_CLOSED;
                                }
                            } else {
                                // Reached for WRITE_KEEP_WAITING. The loop resets the status and
                                // waits again, so each such event extends the total wait.
                                SALog.i(TAG, "Notified to wait for another " + MAX_WRITE_TIMEOUT +" seconds for channel: " + mChannelId);
                            }
                        } catch (InterruptedException e) {
                            SALog.w(TAG, "Write interrupted on channel:" + mChannelId);
                            // The interrupt flag is restored so callers can still see it, and the
                            // write is reported as timed out.
                            Thread.currentThread().interrupt();
                            return ERROR_WRITE_TIMEDOUT;
                        }
                    } // while (mWriteStatus != WRITE_SPACE_AVAILABLE)
                }//if (status == -1)
            }//if (connection.mIsOpen)
            
            return ERROR_CONNECTION_CLOSED;
        }
    }

    /**
     * Channel IDs are widened to long for the map key. A repeated ID replaces the earlier channel,
     * keeping the last one. The connection stays closed until an ID is set.
     */
    public SAServiceConnection(SAFrameworkConnection frameworkConnection, SAFrameworkServiceDescription consumerDesc, 
            ISAServiceConnectionCallback connectionCallback, ISAServiceChannelCallback channelCallback) {
        mFrameworkConnection = frameworkConnection;
        mConnectionCallback = connectionCallback;
        List<SAFrameworkServiceChannelDescription> channelDescriptions = consumerDesc.getChannelDescriptions();
        mChannels = Collections.synchronizedMap(new HashMap<Long, SAServiceChannel>(channelDescriptions.size()));
        for (SAFrameworkServiceChannelDescription desc : channelDescriptions) {
            mChannels.put((long) desc.getChannelId(), new SAServiceChannel(desc.getChannelId(), desc.getPriority(), channelCallback, this));
        }
        mIsOpen = false;
    }

    /**
     * Marks the connection closed before asking the framework, so new writes fail even if the
     * framework call fails. Returns 0 only on framework success. Writers already blocked are not
     * woken here; they wait for an event or their timeout.
     */
    public synchronized int close() {
        mIsOpen = false;
        if (mFrameworkConnection.closeServiceConnection(mConnectionId)) {
            return 0;
        }
        
        return ERROR_CONNECTION_CLOSED;
    }
    
    /**
     * Called on the established event but also public, so any caller that sets an ID also marks
     * the connection open.
     */
    public void setConnectionId(String connectionId) {
        mIsOpen = true;
        mConnectionId = connectionId;
    }
    
    public IServiceConnectionEventListener getConnectionListener() {
        return mEventListener;
    }
    
    /**
     * List order follows the map's iteration order, which HashMap leaves unspecified.
     */
    public List<IChannelEventListener> getChannelEventListeners() {
        List<IChannelEventListener> listeners = new ArrayList<IChannelEventListener>(mChannels.size());
        for (Map.Entry<Long, SAServiceChannel> channel : mChannels.entrySet()) {
            listeners.add(channel.getValue().getChannelEventListener());
        }
            
        return listeners;
    }
    
    /**
     * IDs come back as decimal strings; for example, channel 104 becomes "104".
     */
    public List<String> getChannelIds() {
        List<String> channelIds = new ArrayList<String>(mChannels.size());
        for (Long channelId : mChannels.keySet()) {
            channelIds.add(String.valueOf(channelId.longValue()));
        }
        
        return channelIds;
    }
    
    /**
     * Returns null for an ID not declared in the service description.
     */
    public SAServiceChannel getChannel(long channelId) {
        return mChannels.get(channelId);
    }
    
    /**
     * Sets every channel to WRITE_CONNECTION_CLOSED under that channel's monitor and notifies it,
     * so a blocked writer returns ERROR_CONNECTION_CLOSED at once instead of waiting out the
     * timeout. A channel with no blocked writer keeps this status until its next write resets it.
     */
    private void cleanupChannels() {
        for (Map.Entry<Long, SAServiceChannel> channelItem : mChannels.entrySet()) {
            SAServiceChannel channel = channelItem.getValue();
            synchronized (channel) {
                channel.mWriteStatus = SAServiceChannel.WRITE_CONNECTION_CLOSED;
                channel.notify();
            }
        }
    }
    
    /**
     * Receives channel events by code; SAServiceChannel's listener handles 201, 202 and 203.
     */
    public interface IChannelEventListener {
        public void onRead(int channelEventCode, Bundle responseData);
    }
    
    /**
     * Receives connection events by code; mEventListener handles 100, 101, 203 and 300.
     */
    public interface IServiceConnectionEventListener {
        public void onConnectionEvent(int connectionEventCode, Bundle responseData);
    }
    
    
    /* Error codes reported through ISAServiceConnectionCallback */
    
    /** Connection with peer is lost without any specific reason */
    public static final int CONNECTION_LOST_UNKNOWN_REASON = 512;
    
    /** Connection with peer is lost because the peer disconnected */ 
    public static final int CONNECTION_LOST_PEER_DISCONNECTED = 513;
    
    /** Connection with peer is lost because the device was detached */
    public static final int CONNECTION_LOST_DEVICE_DETACHED = 521;
    
    /** Connection with peer is lost because retransmission failed */
    public static final int CONNECTION_LOST_RETRANSMISSION_FAILED = 522;

    /** Connection is closed */
    public static final int ERROR_CONNECTION_CLOSED = 0xA01;
    
    /** 
     * Invalid parameters, e.g. missing or too short data, or a "dataOffset" that does not lie
     * between 1 and the total length of the "data" buffer.
     */
    public static final int ERROR_INVALID_PARAMS = 2817;

    /** Specified channel ID is not valid */
    public static final int ERROR_INVALID_CHANNEL = 0xA06 ;
     
    /** Maximum Write Timeout has occurred*/
    public static final int ERROR_WRITE_TIMEDOUT = 0xA07 ;


    /**
     * Logs and passes most known framework codes through unchanged. It folds both the local (1038)
     * and peer (1039) connection limits into 1037 and returns 0 for 0 without logging. Any
     * unlisted code, for example 1026, becomes 1280.
     */
    public static int resolveConnectionError(int connectionError) {
        switch (connectionError) {
            case 0:
                return 0;
            
            case 1025:
                Log.e(TAG, "Connection Failed due to invalid prameters");
                return 1025;
                
            case 1033:
                Log.e(TAG, "Peer is null");
                return 1033;
                
            case 1034:
                Log.e(TAG, "Local agent registration details not found");
                return 1034;
            
            case 1028:
                Log.e(TAG, "Requested device is not reachable");
                return 1028;
                
            case 1029:
                Log.e(TAG, "Connection already exists");
                return 1029;

            case 1030:
                Log.e(TAG, "Connection Request timed out");
                return 1030;
            
            case 1031:
                Log.e(TAG, "Peer rejected the connection request");
                return 1031;
                
            case 1059:
                Log.e(TAG, "ChannelId mismatch occurred.");
                return 1059;
            
            case 1038:
                Log.e(TAG, "Local connection limit reached.Connection rejected.");
                return 1037;
                
            case 1039:
                Log.e(TAG, "Connection Limit reached at Peer.Connection rejected.");
                return 1037;
                
            case 1040:
                Log.e(TAG, "Duplicate Connection request.Previous connection request is still being processed");
                return 1040;
                
            // Every unrecognised value is collapsed to 1280, so the original code survives only in
            // this log line.
            default:
                Log.e(TAG, "Connection failed! ErrorCode = " + connectionError);
                return 1280;
        }
    }
}
