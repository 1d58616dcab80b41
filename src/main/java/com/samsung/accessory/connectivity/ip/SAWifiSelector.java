/*
 * Runs one non-blocking NIO selector on a handler thread that serves both a listening server
 * socket and outgoing client connections to the same port, and splits incoming bytes into frames
 * per channel. init() opens the selector and posts the loop. connect() and the accept path add
 * channels, each tied to an SASocketChannelData entry in a map guarded by DATA_MAP_LOCK. Reads
 * walk a staged frame (2-byte length, optional 2-byte length CRC, payload, optional payload CRC),
 * and the channel's callback picks each next stage. Writes go straight out while the channel's
 * queue is empty and otherwise wait in the queue for OP_WRITE. Threads that register channels hold
 * mSelectorLock and wake the selector, so the loop cannot re-enter select() mid-registration.
 */
package com.samsung.accessory.connectivity.ip;

import android.os.Handler;

import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.accessory.utils.thread.SAThreadUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class SAWifiSelector implements Runnable
{
    private static final String TAG = SAWifiSelector.class.getSimpleName();
    private Selector mSelector;
    private ServerSocketChannel mServerSocket;
    /**
     * Port the server socket listens on, and remote port used by connect().
     */
    private final int serverPort = 8230;
    private SASelectorServerAcceptCallback mWifiSelectorServerListener;
    private Handler mHandler;
    /**
     * The single shared instance; it is also the Runnable posted to the handler thread.
     */
    private static SAWifiSelector sSAWifiSelector;
    /**
     * Per-channel state kept between selector events, so a frame split across several reads
     * resumes where it stopped.
     */
    private static class SASocketChannelData
    {
        /**
         * Bytes of the head queued message already written; one counter per channel suffices
         * because only the head message is ever partially written.
         */
        private int bytesWritten;
        /**
         * Holds the 2-byte length header; it fills across calls and is cleared once a full length
         * has been consumed.
         */
        private ByteBuffer mPayloadLenBuffer = ByteBuffer.wrap(SABufferPool.obtainExact(2).getBuffer());
        private ByteBuffer mPayloadLenCRCBuffer = ByteBuffer.wrap(SABufferPool.obtainExact(2).getBuffer());
        private ByteBuffer mPayloadCRCBuffer = ByteBuffer.wrap(SABufferPool.obtainExact(2).getBuffer());
        /**
         * Wraps the pooled payload array with limit payloadLength, so reads stop at the frame end
         * whatever the array's size.
         */
        private ByteBuffer mPayloadBuffer;
        /**
         * Current stage, one of the READ_* codes; it starts at 0 (READ_NONE), so a new channel
         * begins by reading a length.
         */
        private int readType;
        private SABuffer mSABuffer;
        private SASelectorEventCallback mChannelEventListener;
        private final Object mPendingMessageLock = new Object();
        /**
         * Created on the first incomplete write and only touched under mPendingMessageLock.
         */
        private Queue<SAMessageItem> mPendingMessages;
    }
    /**
     * Entries are added by connect and setChannelCallback and removed by close; the HashMap is
     * used by both the selector thread and callers, hence DATA_MAP_LOCK around every access.
     */
    private Map<SocketChannel, SASocketChannelData> mChannelDataMap;
    /**
     * Held by any thread that wakes the selector and registers a channel; the loop takes and drops
     * it before each select().
     */
    private final ReentrantLock mSelectorLock = new ReentrantLock();
    private final Object DATA_MAP_LOCK = new Object();
    /**
     * Stage codes 0 to 4; the read callbacks return one of them to choose what readData reads
     * next.
     */
    static final int READ_NONE = 0;
    static final int READ_CRC = READ_NONE + 1;
    static final int READ_PAYLOAD_WITH_CRC = READ_CRC + 1;
    static final int READ_PAYLOAD_WITHOUT_CRC = READ_PAYLOAD_WITH_CRC + 1;
    static final int READ_FAILURE = READ_PAYLOAD_WITHOUT_CRC + 1;

    protected SAWifiSelector()
    {
        mChannelDataMap = new HashMap<SocketChannel, SASocketChannelData>();
    }

    /**
     * Creates the instance lazily under the class monitor, so concurrent first calls share one
     * object.
     */
    public static SAWifiSelector getInstance()
    {
        synchronized (SAWifiSelector.class)
        {
            if (sSAWifiSelector == null)
            {
                sSAWifiSelector = new SAWifiSelector();
            }
            return sSAWifiSelector;
        }
    }

    //Sets the listener notified of accepted connections.
    public void setServerListener(SASelectorServerAcceptCallback listener)
    {
        // A null listener is ignored and the previous one stays.
        if(listener != null) {
            mWifiSelectorServerListener = listener;
        }
    }

    //Sets the listener that receives the events for the provided socketchannel.
    public void setChannelCallback(SocketChannel channel, SASelectorEventCallback listener)
    {
        // Creates an entry when the channel has none, as for accepted channels; readData ignores
        // data on channels without an entry.
        if(listener != null && channel != null)
        {
            SASocketChannelData data = null;
            synchronized(DATA_MAP_LOCK)
            {
                data = mChannelDataMap.get(channel);
            }
            if (data == null)
            {
                data = new SASocketChannelData();
                synchronized(DATA_MAP_LOCK)
                {
                    mChannelDataMap.put(channel, data);
                }
            }
            data.mChannelEventListener = listener;
        }
        else
        {
            SALog.e(TAG, "setChannelCallback error");
        }
    }

    /**
     * Handler thread 2 runs the selector loop; run() blocks that thread for as long as the
     * selector stays open. The selector is opened here, so channels can be registered at once, and
     * the server socket is opened when a server listener is set.
     */
    public synchronized void init()
    {
        // Handler 2 is the thread that will run the selector loop.
        mHandler = SAThreadUtil.getInstance().getHandler(2);
        try
        {
            // The loop is posted only when a fresh selector is opened, so repeated init() calls do
            // not start a second loop.
            if (mSelector == null || !mSelector.isOpen())
            {
                mSelector = Selector.open();
                postRunnable(sSAWifiSelector);
            }
            // Held across wakeup and the register in openServerSocket, so the woken loop waits on
            // the lock until registration is done.
            mSelectorLock.lock();
            mSelector.wakeup();
            openServerSocket();
        }
        catch (IOException e)
        {
            SALog.e(TAG, "init: exception: " + e);
        }
        finally
        {
            // The lock is not held when Selector.open() threw before lock().
            if (mSelectorLock.isHeldByCurrentThread())
            {
                mSelectorLock.unlock();
            }
        }
    }

    /**
     * Listens on serverPort on every local address, once a server listener is set.
     */
    private void openServerSocket() throws IOException
    {
        // Without a listener no server socket is opened; a later init() after setServerListener
        // opens it, and an open socket makes this a no-op.
        if (mWifiSelectorServerListener != null && (mServerSocket == null || !mServerSocket.isOpen()))
        {
            mServerSocket = ServerSocketChannel.open();
            mServerSocket.configureBlocking(false);
            // Address reuse lets the port be bound again soon after an earlier socket on it
            // closed.
            mServerSocket.socket().setReuseAddress(true);
            mServerSocket.socket().bind(new InetSocketAddress(serverPort));
            mServerSocket.register(mSelector, SelectionKey.OP_ACCEPT);
        }
    }

    /**
     * A read of -1 (end of stream) means the peer closed the channel.
     */
    private int read(SocketChannel socketChannel, ByteBuffer buffer) throws IOException
    {
        // A non-blocking read returns 0 when nothing is available; only a negative count means end
        // of stream.
        int bytesRead = socketChannel.read(buffer);
        if (bytesRead < 0)
        {
            throw new ClosedChannelException();
        }
        return bytesRead;
    }

    private void startListening()
    {
        SALog.d(TAG, "inside: startListening");
        try
        {
            while (mSelector.isOpen())
            {
                // Taking and dropping the lock makes the loop wait for any thread in the middle of
                // wakeup and register before blocking again.
                mSelectorLock.lock();
                mSelectorLock.unlock();
                // select() also returns 0 after a wakeup, which just loops back past the lock.
                int eventCount = mSelector.select();
                if (eventCount > 0)
                {
                    Set<SelectionKey> selKeys = mSelector.selectedKeys();
                    Iterator<SelectionKey> selKeysIterator = selKeys.iterator();
                    while (selKeysIterator.hasNext())
                    {
                        SelectionKey key = selKeysIterator.next();
                        // Removing the key from the selected set is required, otherwise it would
                        // be reported again on the next pass.
                        selKeysIterator.remove();
                        processSelectionKey(key);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Closing the selector ends the loop and run() returns; connect() or init() open a new
            // selector and post the loop again.
            SALog.e(TAG, "startListening: exception: " + e);
            try {
                mSelectorLock.lock();
                if(mSelector != null && mSelector.isOpen()) {
                    mSelector.close();
                }
                mSelectorLock.unlock();
                if(mServerSocket != null && mServerSocket.isOpen()) {
                    mServerSocket.socket().close();
                    mServerSocket.close();
                }
            } catch (IOException fe) {
                if (mSelectorLock.isLocked()) {
                    mSelectorLock.unlock();
                }
                SALog.e(TAG, "startListening: IOException: " + fe);
            }
        }
        //Raised when a selection key gets cancelled while it is being processed.
        catch(CancelledKeyException e) {
            SALog.e(TAG, "startListening: exception: " + e);
            try {
                mSelectorLock.lock();
                if(mSelector != null && mSelector.isOpen()) {
                    mSelector.close();
                }
                mSelectorLock.unlock();
                if(mServerSocket != null && mServerSocket.isOpen()) {
                    mServerSocket.socket().close();
                    mServerSocket.close();
                }
            } catch (IOException fe) {
                SALog.e(TAG, "startListening: IOException: " + fe);
            }
        }
    }

    public void run()
    {
        startListening();
    }

    /**
     * Connects to address on serverPort and reports the result through
     * channelEventListener.onConnect, with the channel on success or null on failure.
     */
    void connect(String address, SASelectorEventCallback channelEventListener)
    {
        if (address == null)
        {
            return;
        }
        SocketChannel client = null;
        final InetSocketAddress socketAddress = new InetSocketAddress(
                address, serverPort);
        try 
        {
            boolean connectionState = false;
            // When the selector is not running, it is opened and its task posted first.
            if(null == mSelector || !mSelector.isOpen()){
                init();
            }
            client = openChannel();
            // The entry is stored before connecting, so the connect event on the selector thread
            // finds the listener.
            SASocketChannelData data = new SASocketChannelData();
            data.mChannelEventListener = channelEventListener;
            synchronized(DATA_MAP_LOCK)
            {
                mChannelDataMap.put(client, data);
            }
            client.configureBlocking(false);
            // In non-blocking mode connect returns true only when the connection completes at
            // once; otherwise finishConnect runs on the connect event.
            connectionState = client.connect(socketAddress);
            //If connection to server is successful then we start listening to read events.
            if (connectionState) {
                channelEventListener.onConnect(client);
                // ReentrantLock is reentrant, so the init() calls below can take it again on this
                // thread.
                mSelectorLock.lock();
                if (mSelector.isOpen()) {
                    mSelector.wakeup();
                    client.register(mSelector, SelectionKey.OP_READ);
                } else {
                    // A new selector is opened and its loop posted, then this attempt is still
                    // reported as failed.
                    init();
                    throw new IOException("Selector is already closed!");
                }
            } else {
                mSelectorLock.lock();
                //If connection to server is not successful(asynchronous) then we register for connection event.
                if (mSelector.isOpen()) {
                    mSelector.wakeup();
                    client.register(mSelector, SelectionKey.OP_CONNECT);
                } else {
                    init();
                    throw new IOException("Selector is already closed!");
                }
            }
        } catch (IOException e) {
            // Any failure closes the channel, removes its entry and reports onConnect(null).
            e.printStackTrace();
            if (client != null) {
                close(client);
            }
            channelEventListener.onConnect(null);
        } finally {
            if (mSelectorLock.isHeldByCurrentThread()) {
                mSelectorLock.unlock();
            }
        }
    }

    /**
     * Closes the channel, drops its map entry and cancels its key; a null channel is ignored.
     */
    void close(SocketChannel client)
    {
        SALog.d(TAG, "close()");
        if(null == client)
        {
            return;
        }
        // The key is looked up before the channel is closed and cancelled afterwards.
        SelectionKey key = client.keyFor(mSelector);
        try
        {
            closeChannel(client);
            synchronized(DATA_MAP_LOCK)
            {
                mChannelDataMap.remove(client);
            }
        }
        catch (IOException e)
        {
            SALog.e(TAG, "close() exception:" + e);
            e.printStackTrace();
        }
        if (key != null)
        {
            key.cancel();
        }
    }

    /*
     * Handles the accept, connect, read and write events of a selected key.
     */
    private void processSelectionKey(SelectionKey key)
    {
        try
        {
            if (key.isAcceptable())
            {
                SALog.v(TAG, "processSelectionKey: accept event");
                SocketChannel socketChannel = mServerSocket.accept();
                socketChannel.configureBlocking(false);
                // The listener runs before OP_READ is registered; readData drops data for channels
                // without an entry, so setChannelCallback has to have run for this channel by the
                // first read.
                mWifiSelectorServerListener.onConnectionAccepted(socketChannel);
                //At this point the new connection has made, will register for read events.
              try
                {
                    socketChannel.register(mSelector, SelectionKey.OP_READ);
                }
                catch (ClosedChannelException e)
                {
                    e.printStackTrace();
                }
            }
            else if (key.isConnectable())
            {
                SALog.v(TAG, "processSelectionKey: connect event");
                SocketChannel socketChannel = (SocketChannel) key.channel();
                // finishConnect returns false while the connection is still pending and throws if
                // it failed, which lands in the catch below.
                if (socketChannel.finishConnect())
                {
                    // Once the connection is established, register for read event.
                    SASocketChannelData data;
                    synchronized(DATA_MAP_LOCK)
                    {
                        data = mChannelDataMap.get(socketChannel);
                    }
                    if ( null != data && null != data.mChannelEventListener)
                    {
                        data.mChannelEventListener.onConnect(socketChannel);
                    }
                    socketChannel.register(mSelector, SelectionKey.OP_READ);
                }
                else
                {
                    // Connection still pending, register for connect event again.
                    socketChannel.register(mSelector, SelectionKey.OP_CONNECT);
                }
            }
            else if (key.isReadable())
            {
                SocketChannel socketChannel = (SocketChannel) key.channel();
                readData(socketChannel);
            }
            else if (key.isWritable())
            {
                /*
                 * Write when the channel is ready. The max size of this buffer
                 * is the send limit on the socket channel.
                 */
                SALog.d(TAG, "processSelectionKey: write event.");
                // Interest is reset to OP_READ first, so reading resumes once the queue is empty;
                // the flush registers OP_WRITE again if data remains.
                key.interestOps(SelectionKey.OP_READ);
                SocketChannel socketChannel = (SocketChannel) key.channel();
                flushPendingMessage(socketChannel);
            }
        } catch (Exception e) {
            // Any failure while handling a key cancels that key and reports state 2 with error 1;
            // the channel itself is closed here only when it never got connected.
            SALog.w(TAG, "processSelectionKey:" + e);
            // For the server socket's key this is null, and the map lookup with null finds no
            // entry.
            SocketChannel socketChannel = key.channel() instanceof SocketChannel ? (SocketChannel) key.channel() : null;
            //Cancel the key so the channel is no longer selected.
            key.cancel();
            SASocketChannelData data;
            synchronized (DATA_MAP_LOCK)
            {
                data = mChannelDataMap.get(socketChannel);
            }
            if (data != null && data.mChannelEventListener != null)
            {
                data.mChannelEventListener.onConnectionStateChanged(2, 1);
            }
            // Connected channels stay open here; only their key is cancelled.
            if (socketChannel != null && !socketChannel.isConnected())
            {
                close(socketChannel);
            }
        }
    }

    /**
     * Called once per readable event; when enough bytes are present, one call runs several stages,
     * since each following if rechecks the updated local readType.
     */
    private void readData(SocketChannel socketChannel) throws IOException
    {
        SASocketChannelData data = null;
        synchronized(DATA_MAP_LOCK)
        {
            data = mChannelDataMap.get(socketChannel);
        }
        if (data == null)
        {
            return;
        }
        if (data != null && data.mChannelEventListener != null)
        {
            SASelectorEventCallback listener = data.mChannelEventListener;
            int readType = data.readType;
            if(readType == READ_NONE) {
                ByteBuffer payloadLenBuffer = data.mPayloadLenBuffer;
                int bytesRead = read(socketChannel, payloadLenBuffer);

                if(payloadLenBuffer.hasRemaining()) {
                    SALog.w(TAG, "read payloadLen: "+"bytesRead:"+bytesRead+" remaining:"+payloadLenBuffer.remaining());
                    return;
                }
                // Big-endian unsigned: bytes 0x01 0x2C give 256 + 44 = 300, so the range is 0 to
                // 65535 and only 0 takes the next branch.
                int payloadLength = (payloadLenBuffer.array()[0] & 0xFF) << 8 | payloadLenBuffer.array()[1] & 0xFF ;
                if(payloadLength <= 0)
                {
                    // A zero-length frame reports state 2 with error 2 and closes the channel.
                    listener.onConnectionStateChanged(2, 2);
                    close(socketChannel);
                }
                else
                {
                    data.mSABuffer = SABufferPool.obtain(payloadLength);
                    data.mPayloadBuffer = ByteBuffer.wrap(data.mSABuffer.getBuffer(), 0, payloadLength);

                    // The listener chooses READ_CRC, or goes straight to the payload with or
                    // without a trailing CRC.
                    readType = listener.onPayloadLengthRead(payloadLength);
                    data.readType = readType;
                    ((Buffer) payloadLenBuffer).clear();
                }
            } 

            if(readType == READ_CRC) {
                ByteBuffer payloadLenCRCBuffer = data.mPayloadLenCRCBuffer;
                int bytesRead = read(socketChannel, payloadLenCRCBuffer);

                if(payloadLenCRCBuffer.hasRemaining()) {
                    SALog.w(TAG, "read payloadLen CRC : "+"bytesRead:"+bytesRead+" remaining:"+payloadLenCRCBuffer.remaining());
                    return;
                }
                if(bytesRead <= 0)
                {
                    listener.onConnectionStateChanged(2, 2);
                    close(socketChannel);
                }
                else
                {
                    byte[] lenCRCBytes = payloadLenCRCBuffer.array();
                    // The listener gets both the CRC bytes and the raw length bytes to check them
                    // against each other.
                    readType = listener.onPayloadlengthCRCRead(lenCRCBytes, data.mPayloadLenBuffer.array());
                    data.readType = readType;
                    ((Buffer) payloadLenCRCBuffer).clear();
                }
            }

            // The payload buffer keeps its position, so a payload spread over several events keeps
            // filling the same buffer.
            if(readType == READ_PAYLOAD_WITH_CRC || readType == READ_PAYLOAD_WITHOUT_CRC) {
                ByteBuffer payloadBuffer = data.mPayloadBuffer;
                int bytesRead = read(socketChannel, payloadBuffer);

                if(payloadBuffer.hasRemaining()) {
                    SALog.w(TAG, "read payload : "+"bytesRead:"+bytesRead+" remaining:"+payloadBuffer.remaining());
                    return;
                }

                if (readType == READ_PAYLOAD_WITH_CRC) {
                    ByteBuffer payloadCRCBuffer = data.mPayloadCRCBuffer;
                    // On a later event a full payload buffer reads 0 bytes and passes straight on
                    // to this CRC read.
                    bytesRead = read(socketChannel, payloadCRCBuffer);
                    if (payloadCRCBuffer.hasRemaining()) {
                        SALog.w(TAG, "read payload CRC: " + "bytesRead:" + bytesRead + " remaining:" + payloadCRCBuffer.remaining());
                        return;
                    }

                    byte[] CRCBytes = payloadCRCBuffer.array();
                    readType = listener.onPayloadRead(data.mSABuffer, CRCBytes);
                    ((Buffer) payloadCRCBuffer).clear();
                } else {
                    SALog.d(TAG, "read WITHOUT_CRC: "  + "bytesRead:" + bytesRead);
                    readType = listener.onPayloadRead(data.mSABuffer, null);
                }
                // The returned stage decides the next frame's first read, or READ_FAILURE.
                data.readType = readType;
                ((Buffer) payloadBuffer).clear();
            }

            // Failure cancels the key, so the channel is no longer selected; the channel itself is
            // not closed here.
            if(readType== READ_FAILURE) {
                SALog.e(TAG, "readData: readType == READ_FAILURE");
                SelectionKey key = socketChannel.keyFor(mSelector);//cancel socket channel
                key.cancel();
            }
        }
    }

    /*
     * Send the data over the specified socket channel.
     * The input parameter data will not be modified.
     */
    public void sendData(SocketChannel socketChannel, SAMessageItem messageItem, long sessionId)
    {
        // Null arguments and empty payloads are dropped without any callback.
        if(null == messageItem || messageItem.getMessage().getPayload().getLength() == 0 || null == socketChannel)
        {
            return;
        }
        SASocketChannelData data;
        synchronized (DATA_MAP_LOCK)
        {
            data = mChannelDataMap.get(socketChannel);
        }
        if (data == null)
        {
            // A channel without an entry is dropped silently.
            return;
        }
        try
        {
            
            /*
             * queue and register for write when earlier data is still pending
             * for this channel or the write is incomplete.
             */
            boolean isWriteComplete = true;
            // This lock serialises direct writes and flushes per channel, so bytes of two messages
            // never interleave.
            synchronized (data.mPendingMessageLock)
            {
                if (null != data.mPendingMessages)
                {
                    // A non-empty queue means an earlier message is still waiting, so the new one
                    // goes behind it to keep order.
                    if (!data.mPendingMessages.isEmpty())
                    {
                        isWriteComplete = false;
                    }
                }
                if (isWriteComplete)
                {
                    isWriteComplete = sendMessageInternal(socketChannel, messageItem, sessionId);
                }
                if (!isWriteComplete)
                {
                    if (null == data.mPendingMessages)
                    {
                        data.mPendingMessages = new LinkedList<SAMessageItem>();
                    }
                    // A partly written message is queued; its progress is already stored in
                    // data.bytesWritten.
                    data.mPendingMessages.add(messageItem);
                    try
                    {
                        mSelectorLock.lock();
                        if (mSelector.isOpen())
                        {
                            mSelector.wakeup();
                            // Registering an already registered channel replaces its interest set
                            // with OP_WRITE alone, so reads are not selected until the write event
                            // sets OP_READ again.
                            socketChannel.register(mSelector,
                                    SelectionKey.OP_WRITE);
                        }
                    } catch (CancelledKeyException e) {
                        // register throws this when the channel's key was cancelled but not yet
                        // removed; it is reported with error type 4 like I/O errors.
                        SALog.e(TAG, "Cancelled Key Exception. " + e);
                        if(data != null && data.mChannelEventListener != null) {
                          data.mChannelEventListener.onError(e.getMessage(), messageItem, 4);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            SALog.e(TAG, "sendData: exception: " + e);
            if(data != null && data.mChannelEventListener != null) {
              data.mChannelEventListener.onError(e.getMessage(), messageItem, 4);
            }
        } finally {
            if (mSelectorLock.isHeldByCurrentThread()) {
                mSelectorLock.unlock();
            }
        }
    }


    /**
     * Closes the selector under the lock, which ends the loop, then the server socket.
     */
    private void stopListening()
    {
        try
        {
            mSelectorLock.lock();
            if(mSelector != null && mSelector.isOpen()) {
                mSelector.close();
            }
            mSelectorLock.unlock();
            if (mServerSocket != null)
            {
                mServerSocket.socket().close();
                mServerSocket.close();
            }
        }
        catch (IOException e)
        {
            if (mSelectorLock.isLocked()) {
                mSelectorLock.unlock();
            }
            SALog.e(TAG, "stopListening: exception: " + e);
        }
    }

    /**
     * Try to write all the data in the queue.
     * OP_WRITE event will be unregistered if all the data is written though this API
     * but it need to be registered outside of this API.
     *
     * @param socketChannel
     */
    private void flushPendingMessage(SocketChannel socketChannel)
    {
        if (null == socketChannel)
        {
            return;
        }
        SASocketChannelData data;
        synchronized (DATA_MAP_LOCK)
        {
            data = mChannelDataMap.get(socketChannel);
        }
        if (data == null)
        {
            return;
        }
        try
        {   synchronized (data.mPendingMessageLock)
            {
                if (null != data.mPendingMessages && !data.mPendingMessages.isEmpty())
                {
                    // The head message is sent from its saved progress and removed only once fully
                    // written, so a partial write stays first in line.
                    while (!data.mPendingMessages.isEmpty())
                    {
                        if (!sendMessageInternal(socketChannel,
                                data.mPendingMessages.peek(), data.mPendingMessages.peek().getSessionId()))
                        {
                            // The rest of the queue waits for the next write event.
                            socketChannel.register(mSelector,
                                    SelectionKey.OP_WRITE);
                            return;
                        }
                        else
                        {
                            data.mPendingMessages.poll();
                        }
                    }

                }
            }
        }
        catch (IOException e)
        {
            SALog.e(TAG, "flushPendingMessage: exception: " + e);
            if(data != null && data.mChannelEventListener != null) {
              // A flush failure has no single message to name, so it reports null.
              data.mChannelEventListener.onError(e.getMessage(), null, 4);
            }
        }
    }

    /**
     * Writes only one message. <br>
     * Returns boolean to indicated whether the write is complete.
     * 
     * @param socketChannel
     * @param messageItem
     * @return boolean
     * @throws IOException
     */
    private boolean sendMessageInternal(SocketChannel socketChannel,
            SAMessageItem messageItem, long sessionId) throws IOException
    {
        if(null == socketChannel)
        {
            return false;
        }
        SASocketChannelData data;
        synchronized (DATA_MAP_LOCK)
        {
            data = mChannelDataMap.get(socketChannel);
        }
        if (data == null)
        {
            return false;
        }
        // The write starts bytesWritten bytes past the message's own offset.
        int offset = data.bytesWritten;
        boolean isWriteComplete = false;

        // Example: offset 4 and bytesWritten 40 pass only if the message length is at least 44.
        boolean offsetInRange = offset + messageItem.getMessage().getOffset() <= messageItem.getMessage().getLength();
        if (offsetInRange)
        {
        	offset += messageItem.getMessage().getOffset();
        }
        else
        {
            SALog.e(TAG, "sendMessageInternal: Failed to update offset!!!");
            return false;
        }
        // Example: offset 4, payload length 100 and bytesWritten 40 wrap 60 bytes starting at
        // index 44.
        ByteBuffer messageBuffer = ByteBuffer.wrap(messageItem.getMessage().getPayload().getBuffer(), offset, messageItem.getMessage().getPayloadLength() - data.bytesWritten);

        int bytes_written = 0;
        // A non-blocking write may take fewer bytes than offered, even 0.
        bytes_written = socketChannel.write(messageBuffer);
        SALog.d(TAG, "sendMessageInternal() written:" + bytes_written
              + " payloadLen:" + messageItem.getMessage().getPayloadLength());
        if (messageBuffer.hasRemaining())
        {
            // The partial count accumulates, so the next call resumes after the bytes already
            // sent.
            data.bytesWritten = data.bytesWritten + bytes_written; 
            SALog.d(TAG, "Could not write complete message");
        }
        else
        {
            // Reset so the next message starts at its own offset.
            data.bytesWritten = 0;
            isWriteComplete = true;
        }
        ((Buffer) messageBuffer).clear();
        if (isWriteComplete)
        {
            if (data != null && data.mChannelEventListener != null)
            {
                // onDataWrite fires once per message, only after its last byte is written.
                data.mChannelEventListener.onDataWrite(messageItem, sessionId);
            }
        }
        return isWriteComplete;
    }


    /**
     * Stops the selector and server socket, then quits handler thread 2 that ran the loop.
     */
    public void deinit()
    {
        stopListening();
        quitThread();
    }

    public void stopServerListner()
    {
        if (mServerSocket != null)
        {
            try
            {
                mServerSocket.socket().close();
                mServerSocket.close();
                // The port is freed once the selector drops the cancelled key.
                for (int i = 0; i < 50 && mServerSocket.isRegistered(); i++)
                {
                    // Up to 50 wakeups 10 ms apart, about half a second, before it stops waiting.
                    mSelector.wakeup();
                    Thread.sleep(10);
                }
            }
            catch (IOException | InterruptedException e)
            {
                SALog.e(TAG, "stopServerListner: exception: " + e);
                e.printStackTrace();
            }
        }
    }

    protected void postRunnable(Runnable runnable)
    {
        if(mHandler != null)
        {
            mHandler.post(sSAWifiSelector);
        }
    }

    protected void quitThread()
    {
        SAThreadUtil.getInstance().quitThread(2);
    }

    protected SocketChannel openChannel() throws IOException
    {
        return SocketChannel.open();
    }

    protected void closeChannel(SocketChannel client) throws IOException
    {
        // The socket is closed before the channel.
        client.socket().close();
        client.close();
    }

    /**
     * Called on the selector thread with each accepted, non-blocking channel.
     */
    interface SASelectorServerAcceptCallback
    {
        void onConnectionAccepted(SocketChannel client);
    }

    /**
     * All methods are called on the selector thread or the caller's thread; the three read
     * callbacks return a READ_* code for the next stage.
     */
    interface SASelectorEventCallback
    {
        /*
         * @return the next read type once the payload length is read.
         */
        int onPayloadLengthRead(int available);

        /*
         * @return the next read type once the payload length CRC is read.
         */
        int onPayloadlengthCRCRead(byte[] crc, byte[] payloadLen);

        /*
         * @return the next read type once the payload is read.
         */
        int onPayloadRead(SABuffer data, byte[] crc);
        
        /**
         * This is the callback from SAWifiSelector when a channel requested for is connected
         * @param channel
         */
        void onConnect(SocketChannel channel);

        void onDataWrite(SAMessageItem messageItem, long sessionId);

        /**
         * This class reports status 2 with error 1 when handling a key fails and with error 2 for
         * a zero-length frame or a CRC read that ended empty.
         */
        void onConnectionStateChanged(int status, int error);

        /**
         * This class passes error type 4 for every send or flush failure.
         */
        void onError(String msgID, SAMessageItem messageItem, int errorType);
        
    }

}
