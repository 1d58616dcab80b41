/*
 * Manages one proxied connection to a remote host for requests from the accessory side, identified
 * by the transaction ID of its first request. Requests come in through the constructor and
 * sendMessage and wait in mPendingMessages. connect looks up a system proxy, opens a non-blocking
 * SocketChannel and registers it on the read selector for OP_CONNECT or OP_READ, with this object
 * attached to the key; finishConnect, read and flushPendingMessage handle the matching readiness
 * events. Once the channel is connected, a CONNECT with no intermediate proxy gets a local 200
 * reply, while other requests are written out, registering OP_WRITE when the socket cannot take a
 * whole message. Socket data and closure go back through EventCallback.
 */
package com.samsung.accessory.sawebproxy;

import android.net.Network;
import android.os.Build;

import com.samsung.accessory.utils.logging.SASPLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SAWebProxyClient {
    private static final String TAG = "SAWebProxyClient";
    /**
     * Event codes passed to onEvent: closure with the FIN message, the local reply to a direct
     * CONNECT, and data read from the socket.
     */
    public static final int EVENT_SOCKET_CLOSED = 0;
    public static final int EVENT_SSL_CONNECTED = 1;
    public static final int EVENT_SOCKET_DATA_IND = 2;
    
    /**
     * Transaction ID of the first request; every response message and log line carries it.
     */
    private int mClientId = -1;
    private SocketChannel mChannel = null;
    /**
     * A concurrent queue, so the head can be peeked and removed outside this object's lock, as
     * flushPendingMessage does. The head is the message currently being written.
     */
    private Queue<SAWebProxyRequestMessage> mPendingMessages = new ConcurrentLinkedQueue<SAWebProxyRequestMessage>();
    private boolean mIsSecure = false; // is it a HTTPS request
    /**
     * Set when a partial write registers OP_WRITE, and cancelled once the queue has drained.
     */
    private SelectionKey mWriteKey = null;
    private SAWebProxyRequestLine mConnectionDetail = null;

    /**
     * True once a system proxy is chosen. The channel then goes to the proxy, the flag is passed
     * to getData, and a CONNECT is forwarded instead of answered locally.
     */
    private boolean mIsViaProxy = false;

    private EventCallback mEventCallback = null;
    private SAWebProxySelector mWriteSelector = null;
    private SAWebProxySelector mReadSelector = null;
    private boolean mIsShutdown = false;
    private boolean mIsMobileDataRequested = false;
    private boolean mIsChunked = false;
    
    private ProxySelector mProxySelector = null;
    private ByteBuffer mBuffer = null;

    /**
     * Chooses the receive buffer size in onConnected.
     */
    private int mTransportType = 0;

    public interface EventCallback {
        public void onEvent(int event, SAWebProxyResponseMessage message, boolean removeClient);
    }

    /**
     * The first message is queued at once and supplies the client ID and the mobile-data flag. The
     * default ProxySelector is taken here and used for every later lookup.
     */
    SAWebProxyClient(SAWebProxyRequestMessage message, EventCallback eventCallback,
            SAWebProxySelector selector_read, SAWebProxySelector selector_write, int transportType) {
        mPendingMessages.add(message);
        mClientId = message.getTransactionID();
        mEventCallback = eventCallback;
        mReadSelector = selector_read;
        mWriteSelector = selector_write;
        mProxySelector = ProxySelector.getDefault();
        mTransportType = transportType;
        mIsMobileDataRequested = message.isMobileDataRequested();
    }

    /**
     * Only the first call opens a channel, because mChannel stays set even after shutDown; every
     * later call is ignored.
     */
    void connect(Network network) {
        if (mChannel != null) {
            SASPLog.w(TAG, "Connection is already established or in progress! Ignoring..");
            return;
        }

        boolean connected = false;
        int port = 80;
        String host = "";
        try {
            // The queue head decides the host, the port and the secure and chunked flags. An empty
            // queue or an unparsable request ends the client with a close event.
            if (!mPendingMessages.isEmpty()) {
                mConnectionDetail = fetchConnectionDetails(mPendingMessages.peek());
            } else{
                SASPLog.e(TAG, "mPendingMessages Queue is empty ");
                shutDown(true, true);
                return;
            }
        } catch (SAWebProxyBadRequestException e) {
            SASPLog.e(TAG, "Failed to parse Http request: " + e);
            shutDown(true, true);
            return;
        }

        Proxy proxy = resolveProxy();
        if (mConnectionDetail != null) {
            SASPLog.d(TAG, "Client: " + mClientId + " Connect: ");
            host = mConnectionDetail.getHost();
            port = mConnectionDetail.getPort();
            if (proxy != null) {
                // connect to the intermediate proxy instead of the target host
                mIsViaProxy = true;
                InetSocketAddress inetSocketAddress = (InetSocketAddress) proxy.address();
                // getHostString avoids a reverse name lookup but exists only from API 19, so older
                // releases use getHostName.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    host = inetSocketAddress.getHostName();
                } else {
                    host = inetSocketAddress.getHostString();
                }
                port = inetSocketAddress.getPort();
                SASPLog.d(TAG, "Proxy Host:" + host + " Proxy port:" + port);
            }

            try {
                mChannel = SocketChannel.open();
                mChannel.configureBlocking(false);
                mChannel.socket().setSoTimeout(70000);
                // For this host the channel is opened but never connected or registered. A later
                // sendMessage then finds it neither connected nor pending and shuts the client
                // down.
                if ("com.samsung.accessory.sawebproxy".equalsIgnoreCase(host)) {
                    SASPLog.w(TAG, "Skip connecting to the requested url.");
                    return;
                }
                // From API 21 the socket is bound to the given network and the name is resolved
                // through it, so traffic uses that network. With no network, or on older releases,
                // the system resolves and routes the address.
                if (network != null && !SAWebProxyConfig.isApiLevelBelowLollipop()) { //API LEVEL 21 and above
                    network.bindSocket(mChannel.socket());
                    InetAddress address = network.getByName(host);
                    // A non-blocking connect returns true only if it finished immediately;
                    // otherwise OP_CONNECT is awaited and finishConnect completes it.
                    connected = mChannel.connect(new InetSocketAddress(address, port));
                } else { //API LEVEL below 21
                    connected = mChannel.connect(new InetSocketAddress(host, port));
                }

                if (connected) {
                    SelectionKey key = mReadSelector.registerChannel(mChannel, SelectionKey.OP_READ);
                    // A null key from registerChannel counts as a failure and closes the client
                    // with a close event.
                    if (key == null) {
                        shutDown(true, true);
                        return;
                    }
                    key.attach(SAWebProxyClient.this);
                    onConnected();
                } else {
                    SelectionKey key = mReadSelector.registerChannel(mChannel, SelectionKey.OP_CONNECT);
                    if (key == null) {
                        shutDown(true, true);
                        return;
                    }
                    key.attach(SAWebProxyClient.this);
                }
            } catch (UnresolvedAddressException e) {
                SASPLog.e(TAG, "connect failed:Unresolved address:  client: " + mClientId);
                shutDown(true, true);
            } catch (UnsupportedAddressTypeException e) {
                SASPLog.e(TAG, "connect failed:Unsupported address type:  client: " + mClientId);
                shutDown(true, true);
            } catch (SocketTimeoutException e) {
                SASPLog.e(TAG, "connect failed:Socket Timeout:  client: " + mClientId);
                shutDown(true, true);
            } catch (IOException e) {
                SASPLog.e(TAG, "Socket channel error: " + e);
                shutDown(true, true);
            }
        } else {
            SASPLog.w(TAG, "Connection detail is null");
        }
    }

    private SAWebProxyRequestLine fetchConnectionDetails(SAWebProxyRequestMessage message)
            throws SAWebProxyBadRequestException {
        if (message == null) {
            throw new SAWebProxyBadRequestException("Null Message in queue ");
        }
        SAWebProxyRequestLine line = message.getRequestLine();
        if (line.getMethod().equalsIgnoreCase("CONNECT")) {
            mIsSecure = true;
        }
        if (line.isChunked()) {
            mIsChunked = true;
        }
        return line;
    }

    /**
     * Builds a URI from the request's scheme, host and port and keeps the selector's first proxy
     * unless it is DIRECT. It returns null when there is no proxy or the URI is invalid. Example:
     * a list starting with DIRECT gives null, even if proxies follow it.
     */
    private Proxy resolveProxy() {
        Proxy proxy = null;
        try {
            @SuppressWarnings ("deprecation")
            URI uri = new URI(mConnectionDetail.getScheme(), "", mConnectionDetail.getHost(),
                    mConnectionDetail.getPort(), "", "", "");
            SASPLog.d(TAG, "Connect URL: ");
            proxy = getProxyConfig(uri);
            if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
                SASPLog.d(TAG, "Intermediate Proxy required:" + proxy.address().toString());
                return proxy;
            }
            SASPLog.v(TAG, "No proxy needed.");
        } catch (URISyntaxException e) {
            SASPLog.e(TAG, "Proxy resolution failed! " + e);
        }
        return null;
    }

    /**
     * Returns only the list's first entry; a null or empty list gives null.
     */
    private Proxy getProxyConfig(URI uri) {
        List<Proxy> proxyList = mProxySelector.select(uri);
        if (proxyList != null && !proxyList.isEmpty()) {
            for (Proxy proxyCfg : proxyList) {
                return proxyCfg;
            }
        }
        return null;
    }

    /**
     * Allocates the receive buffer under the lock, then either answers a direct CONNECT itself or
     * starts writing the queued requests.
     */
    private void onConnected() {
        synchronized (this) {
            // The read buffer size depends on the transport: type 1 gets 61609 bytes and type 2
            // gets 30720 bytes (30 KiB), as does any other type.
            if (mTransportType == SAWebProxyConfig.TRANSPORT_WIFI) {
                mBuffer = ByteBuffer.allocateDirect(SAWebProxyConfig.MAX_CLIENT_RX_DATA_SIZE_WIFI);
            } else if (mTransportType == SAWebProxyConfig.TRANSPORT_BT) {
                mBuffer = ByteBuffer.allocateDirect(SAWebProxyConfig.MAX_CLIENT_RX_DATA_SIZE_BT);
            } else {
                SASPLog.w(TAG, "Transport type " + mTransportType + ": BT read buffer size used");
                mBuffer = ByteBuffer.allocateDirect(SAWebProxyConfig.MAX_CLIENT_RX_DATA_SIZE_BT);
            }
        }
        // With no proxy, the socket itself is the tunnel, so the queued CONNECT is dropped unsent
        // and a 200 reply is produced here. Through a proxy the CONNECT is sent on, so the proxy
        // answers it.
        if (mIsSecure && !mIsViaProxy) {
            SASPLog.d(TAG, "SSL Socket connected to ." + "Notifying connection");
            mPendingMessages.clear();
            String response = "HTTP/1.1 200 Connection established\r\n\r\n";
            SAWebProxyResponseMessage message = new SAWebProxyResponseMessage(mClientId,
                    false, false, response.getBytes(Charset.forName("US-ASCII")));
            try {
                mEventCallback.onEvent(EVENT_SSL_CONNECTED, message, false);
            } finally {
                // recycle is called even if the callback throws.
                message.recycle();
            }
        } else {
            flushPendingMessage();
        }
    }

    /**
     * Writes at once only when the channel is connected and the queue is empty, which keeps
     * requests in order. Example: if two requests were queued during the connect, a third goes in
     * behind them and flushPendingMessage writes all three in that order.
     */
    void sendMessage(SAWebProxyRequestMessage message) {
        boolean success = true;
        synchronized (this) {
            if (isConnected()) {
                if (mPendingMessages.isEmpty()) { // Fresh Send request
                    // Some requests can't be fully sent through this try
                    //, specially large request messages
                    try {
                        SASPLog.d(TAG, "Send message");
                        // false means the socket took only part of the data. The message then
                        // becomes the queue head, and OP_WRITE on the write selector resumes it.
                        if (!sendMessageInternal(message)) {
                            // can't send the message yet, enqueue it.
                            SASPLog.d(TAG, "Could not write message. Registering for OP_WRITE event");
                            mPendingMessages.add(message);
                            SelectionKey key = mWriteSelector.registerChannel(mChannel, SelectionKey.OP_WRITE);
                            mWriteKey = key;
                            if (key == null) {
                                throw new IOException("Selector thread was closed!");
                            }
                            key.attach(SAWebProxyClient.this);
                        }
                    } catch (IOException e) {
                        SASPLog.e(TAG, "Failed to send message " + mClientId + " " + e.getMessage());
                        success = false;
                    }
                } else { // still have data yet to be written
                    mPendingMessages.add(message);
                    SASPLog.d(TAG, "Queue not empty ," + "Request queued." + message.getDataLength());
                }
            } else if (isConnectInProgress()) {
                // While the connect is pending, messages only wait in the queue; onConnected
                // flushes them.
                mPendingMessages.add(message);
                SASPLog.d(TAG, "Channel not yet open.Request queued." + message.getDataLength());
            } else {
                // A closed or never-started channel fails the send, and the client is shut down
                // after the lock is released.
                success = false;
                SASPLog.e(TAG, "Write Failed. Channel already closed");
            }
        }

        // shutDown runs outside the lock because it takes the lock itself and then calls the
        // callback.
        if (!success) {
            shutDown(true, true);
        }
    }

    /**
     * Writes queued messages from the head until one is only partly written or the client is shut
     * down. Once the queue is empty the OP_WRITE key is cancelled, so the write selector stops
     * reporting this channel. A failed write has already shut the client down in
     * sendMessageInternal before it reaches this catch.
     */
    void flushPendingMessage() {
        try {
            while (!mPendingMessages.isEmpty() && !isShutDown()) {
                SASPLog.v(TAG, "Writing pending messages:  " + mPendingMessages.size());
                if (!sendMessageInternal(mPendingMessages.peek())) {
                    SASPLog.w(TAG, "Could not write all pending messages. Waiting for OP_WRITE event");
                    break;
                }
            }
            if (mPendingMessages.isEmpty() && mWriteKey != null) {
                mWriteKey.cancel();
            }
        } catch (IOException e) {
            SASPLog.e(TAG, "Failed to flush pending messages: " + mClientId + " " + e.getMessage());
        }
    }

    // return true if we have finished with the message, false otherwise
    private boolean sendMessageInternal(SAWebProxyRequestMessage message) throws IOException {
        if (message == null ) {
            throw new IOException("Message or Queue is empty");
        }
        IOException exception;
        synchronized (SAWebProxyClient.this) {
            try {
                // The wire form depends on the secure, proxy and chunked flags; a null result
                // counts as a finished message.
                ByteBuffer[] src = message.getData(mIsSecure,mIsViaProxy,mIsChunked);

                if(src != null){
                    ByteBuffer[] temp = src;
                    // One gathering write. On a non-blocking channel it may take only part of the
                    // data, leaving bytes in some of the buffers.
                    mChannel.write(src);

                    // check if we are done with this request message
                    // written in the input buffer
                    boolean requestPartial = false;
                    // check each source buffer
                    for (ByteBuffer srcBuffer : temp) {
                        // Any buffer with bytes left means the write was partial, so false is
                        // returned and the message stays at the head. Example: buffers of 100 and
                        // 5000 bytes with 3000 bytes written leave 2100 in the second buffer,
                        // giving false.
                        if (srcBuffer.hasRemaining()) {
                            // we can't write more at this time
                            requestPartial = true;
                            break;
                        }
                    }
                    if (requestPartial) {
                        SASPLog.d(TAG, "Client: " + mClientId + " Pending, IsSecure:" + mIsSecure
                                + " IsProxy:" + mIsViaProxy + " IsChunked " + mIsChunked);
                        return false;
                    }
                    SASPLog.d(TAG, "Client: " + mClientId + " Completed, IsSecure:" + mIsSecure
                            + " IsProxy:" + mIsViaProxy + " IsChunked " + mIsChunked);
                    // When called from flushPendingMessage, the head is the message just written.
                    // A direct send from sendMessage finds the queue empty, so nothing is removed.
                    if (!mPendingMessages.isEmpty()) {
                        mPendingMessages.remove();
                    }
                }
                else{
                    SASPLog.v(TAG, "No message to write for client: " + mClientId);
                    // A queued message with nothing to write is dropped, so the flush moves on.
                    if (!mPendingMessages.isEmpty()) {
                        mPendingMessages.remove();
                    }
                }
                return true;
            } catch (IOException e) {
                SASPLog.e(TAG, "channel write failed for client: " + mClientId + " " + e.getMessage());
                exception = e;
            }
        }
        // The client is shut down outside the lock, then the write error is passed on to the
        // caller.
        shutDown(true, true);
        throw exception;
    }

    /**
     * Reads once into the receive buffer and hands the bytes to the callback as a data event. End
     * of stream (-1) or any read error closes the client after the lock is released.
     */
    void read() {
        boolean shouldClose = false;
        synchronized (this) {
            if (isConnected()) {
                // Clearing first makes the buffer's whole capacity available; the same buffer
                // serves every read.
                mBuffer.clear();
                try {
                    int readBytes = mChannel.read(mBuffer);
                    if (readBytes >= 0) {
                        if (readBytes > 0) {
                            SASPLog.d(TAG, "Message coming from server for : " + readBytes + " " + mClientId);
                            mBuffer.flip();
                            SAWebProxyResponseMessage message = new SAWebProxyResponseMessage(
                                    mClientId, false, false);
                            // After the flip, the position is 0 and the limit equals readBytes.
                            // For example, reading 1200 bytes gives a 1200-byte payload.
                            message.setPayload(mBuffer, readBytes);
                            try {
                                mEventCallback.onEvent(EVENT_SOCKET_DATA_IND, message, false);
                            } finally {
                                mBuffer.compact();
                                message.recycle();
                            }
                        }
                    } else {
                        shouldClose = true;
                        SASPLog.d(TAG, "End of stream for client: " + mClientId);
                    }
                } catch (ClosedChannelException e) {
                    SASPLog.e(TAG, "Socket channel read error: by client:" + mClientId + " " + e.getMessage());
                    shouldClose = true;
                } catch (IOException e) {
                    SASPLog.e(TAG, "Socket channel read error: by client:" + mClientId + " " + e.getMessage());
                    shouldClose = true;
                }
            }
        }
        if (shouldClose) {
            shutDown(true, true);
        }
    }

    /**
     * Completes a pending non-blocking connect after OP_CONNECT. A false result or a connect error
     * closes the client with a close event, and a client that is already shut down is skipped.
     */
    void finishConnect() {
        if (isShutDown()) {
            SASPLog.w(TAG, "finishConnect, already shutdown: " + mClientId);
            return;
        }
        try {
            if (mChannel.finishConnect()) {
                onConnected();
            } else {
                SASPLog.e(TAG, "Failed to connect to " + mConnectionDetail.getHost() + ":" + mConnectionDetail.getPort() + " for client: " + mClientId);
                shutDown(true, true);
            }
        } catch (IOException e) {
            SASPLog.e(TAG, "Failed to connect to " + mConnectionDetail.getHost() + ":" + mConnectionDetail.getPort() + " for client: " + mClientId + " " + e);
            shutDown(true, true);
        }
    }

    /**
     * Idempotent. The first call closes the channel and emits EVENT_SOCKET_CLOSED with the FIN
     * message once; clearing the callback stops any later events. removeClient is passed on as
     * the callback's removeClient argument.
     */
    void shutDown(boolean emiteEvent, boolean removeClient) {
        // Only the flag check and set are locked; closing the channel and running the callback
        // happen outside the lock.
        synchronized (this) {
            if (mIsShutdown) {
                return;
            }
            mIsShutdown = true;
        }
        SASPLog.d(TAG, "Shut down for Client: " + mClientId);

        mPendingMessages.clear();
        try {
            if (mChannel != null) {
                mChannel.close();
            }
        } catch (IOException e) {
            SASPLog.e(TAG, "Error while closing channel. " + e);
        }
        // If emiteEvent is false, no event is sent and the callback stays set.
        if (emiteEvent && mEventCallback != null) {
            SAWebProxyResponseMessage responseMessage = new SAWebProxyResponseMessage(mClientId,
                    true, false, SAWebProxyConfig.WPROXY_FIN_MESSAGE);
            try {
                mEventCallback.onEvent(EVENT_SOCKET_CLOSED, responseMessage, removeClient);
            } finally {
                responseMessage.recycle();
                mEventCallback = null;
            }
        }
    }

    int getId() {
        return mClientId;
    }

    boolean isMobileDataRequested() {
        return mIsMobileDataRequested;
    }

    boolean isShutDown() {
        return mIsShutdown;
    }

    /**
     * After shutDown this returns false without asking the channel.
     */
    boolean isConnected() {
        if (!isShutDown() && mChannel != null) {
            return mChannel.isConnected();
        }
        return false;
    }

    /**
     * True only between a non-blocking connect call and its completion.
     */
    boolean isConnectInProgress() {
        if (!isShutDown() && mChannel != null) {
            return (mChannel.isConnectionPending());
        }
        return false;
    }
}
