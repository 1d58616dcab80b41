/*
 * Runs a background thread that waits on one NIO Selector and forwards ready channel events to a
 * SelectorEventCallback. The SAWebProxyClient attached to each key tells the callback which client
 * an event belongs to. registerChannel and the thread's loop share a ReentrantLock. Registration
 * holds it while waking the selector and registering, and the loop briefly takes it before each
 * select, so the thread cannot block in select again while a registration is underway. close shuts
 * the selector and stops the thread, and init can then open a fresh selector and thread.
 */
package com.samsung.accessory.sawebproxy;

import com.samsung.accessory.utils.logging.SASPLog;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

class SAWebProxySelector {
    private static final String TAG = "SAWebProxySelector";

    private SAWebProxySelectorThread mSelectorThread;
    private Selector mSelector;
    private SelectorEventCallback mEventCallback;
    private ReentrantLock mLock;

    SAWebProxySelector(SelectorEventCallback selectorCallback) throws IOException {
        init(selectorCallback);
    }

    /**
     * Does nothing while the current selector is open, so repeated calls do not start a second
     * thread. After close it replaces the selector, lock, callback and thread.
     */
    public synchronized void init(SelectorEventCallback selectorCallback) throws IOException {
        if (mSelector == null || !mSelector.isOpen()) {
            SASPLog.d(TAG, "Initializing Selector");
            mSelector = Selector.open();
            mLock = new ReentrantLock();
            mEventCallback = selectorCallback;
            mSelectorThread = new SAWebProxySelectorThread();
            mSelectorThread.start();
        }
    }

    /**
     * Returns null once close has cleared the thread. Keys created here need a SAWebProxyClient
     * attachment, because processSelectionKey skips keys without one.
     */
    synchronized SelectionKey registerChannel(SelectableChannel channel, int operation)
            throws IOException {
        if (mSelectorThread == null) {
            SASPLog.w(TAG, "Selector Thread is null. Cannot proceed with register channel");
            return null;
        }

        try {
            mLock.lock();
            if (!mSelector.isOpen()) {
                throw new IOException("Selector closed!");
            }
            // Makes a blocked select() return, so the thread reaches the lock and waits there
            // until register finishes.
            mSelector.wakeup();

            return channel.register(mSelector, operation);
        } finally {
            mLock.unlock();
        }
    }

    interface SelectorEventCallback {
        void onSelectorEvent(SAWebProxyClient client, int operation);

        void onSelectorError();
    }

    /**
     * Closing the selector also ends the thread's loop. Afterwards registerChannel returns null
     * until init runs again.
     */
    synchronized void close() {
        try {
            SASPLog.v(TAG, "Closing down the selector thread..");
            if (mSelector.isOpen()) {
                mSelector.close();
            }

            if (mSelectorThread != null) {
                mSelectorThread.interrupt();
                mSelectorThread = null;
            }

        } catch (IOException ioe) {
            SASPLog.e(TAG, "Error while closing selector:" + ioe.getMessage());
        }
    }

    class SAWebProxySelectorThread extends Thread {
        public SAWebProxySelectorThread() {
        }

        @Override
        public void run() {
            SASPLog.v(TAG, "Selector started");
            while (mSelector.isOpen()) {
                // An IOException, ClosedSelectorException or CancelledKeyException reports
                // onSelectorError once and ends the thread, so a selector closed during select can
                // count as an error.
                try {
                    mLock.lock();
                    mLock.unlock();
                    if (mSelector.select() > 0 && mSelector.isOpen()) {
                        Iterator<SelectionKey> selectionKeys = mSelector.selectedKeys()
                                .iterator();
                        // Keys not yet visited when the thread is interrupted stay in the selected
                        // set.
                        while (!isInterrupted() && selectionKeys.hasNext()) {
                            SelectionKey selectionKey = selectionKeys.next();
                            // Removed before handling, so a key is reported again only if it
                            // becomes ready in a later select.
                            selectionKeys.remove();
                            processSelectionKey(selectionKey);
                        }
                    }
                } catch (IOException ioe) {
                    SASPLog.e(TAG, "Selector Error:" + ioe);
                    mEventCallback.onSelectorError();
                    break;
                } catch (ClosedSelectorException cse) {
                    SASPLog.e(TAG, "Selector Error:" + cse);
                    mEventCallback.onSelectorError();
                    break;
                } catch (CancelledKeyException cke) {
                    SASPLog.e(TAG, "Selector Error:" + cke);
                    mEventCallback.onSelectorError();
                    break;
                }
            }
        }

        /**
         * Reports at most one event per key per round, preferring read over write over connect.
         */
        private void processSelectionKey(SelectionKey selectionKey) {
            try {
                Object mAttachment = selectionKey.attachment();
                SAWebProxyClient client = null;
                if (null != mAttachment) {
                    client = (SAWebProxyClient) mAttachment;

                    if (selectionKey.isValid() && selectionKey.isReadable()) {
                        mEventCallback.onSelectorEvent(client, SelectionKey.OP_READ);
                    } else if (selectionKey.isValid() && selectionKey.isWritable()) {
                        mEventCallback.onSelectorEvent(client, SelectionKey.OP_WRITE);
                    } else if (selectionKey.isValid() && selectionKey.isConnectable()) {
                        SASPLog.i(TAG, "Connectable:" + client.getId());
                        // Interest is switched to read before the callback, so the connect event
                        // is not selected again.
                        selectionKey.interestOps(SelectionKey.OP_READ);
                        mEventCallback.onSelectorEvent(client, SelectionKey.OP_CONNECT);
                    }
                }
            } catch (CancelledKeyException e) {
                SASPLog.w(TAG, "Cancelled key found!");
            }
        }
    }

}
