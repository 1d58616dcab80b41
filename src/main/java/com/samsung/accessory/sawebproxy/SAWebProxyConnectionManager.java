/*
 * Routes parsed proxy request messages to one HTTP client per transaction ID and passes those
 * clients' socket events back through the response notifier. When a new transaction arrives while
 * the client map is empty, a shared read selector and a shared write selector are created or
 * re-initialised; their readiness events return through onSelectorEvent to drive each client's
 * read, flush and connect steps. Transactions that ask for mobile data are also kept in a separate
 * set. When the active network is Wi-Fi, one cellular network is requested under a timeout, and
 * the waiting clients connect once it becomes available. A handler thread delays release of that
 * network and fires the timeout. Without initializeHandlerThread, release happens at once and the
 * timeout never fires.
 */
package com.samsung.accessory.sawebproxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;

import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.sawebproxy.service.SAWebProxyResponseNotifier;
import com.samsung.accessory.utils.logging.SASPLog;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Calls come from the caller of processMessage, the selectors, ConnectivityManager callbacks and
 * the handler looper, so the collections are synchronized wrappers and the request flag is
 * volatile.
 */
public class SAWebProxyConnectionManager implements SAWebProxyClient.EventCallback, SAWebProxySelector.SelectorEventCallback {

    private static final String TAG = "SAWebProxyConnectionManager";
    private static final String MOBILE_DATA_SETTINGS = "mobile_data";
    /**
     * Grace period before a cellular network is released, so a mobile-data transaction arriving in
     * that window can reuse it; handleHttpRequest cancels the pending release in that case.
     */
    private static final int NETWORK_RELEASE_DELAY = 1000;//ms
    /**
     * Cellular network handed over by onAvailable; non-null means it can be reused; cleared on
     * release, loss or shutdown.
     */
    private Network mMobileDataNetwork = null;
    private SAWebProxyResponseNotifier mNotifier;
    private WebProxyNetworkCallback mNetworkCallback = null;
    /**
     * True from requestNetwork until onAvailable, onLost, timeout or release; while true, new
     * mobile-data transactions only join the waiting set.
     */
    private volatile boolean isMobileNetworkRequested = false;
    private WebProxyHandler mHandler;
    private HandlerThread mThread;
    /**
     * One client per transaction ID; an empty map tells handleHttpRequest to (re)initialise the
     * selectors.
     */
    private Map<Integer, SAWebProxyClient> mClients;
    /**
     * Transaction IDs that need cellular; onAvailable connects them, onLost and timeout send each
     * a FIN message, and the set becoming empty triggers release of the network.
     */
    private Set<Integer> mMobileDataTransactions;
    private SAWebProxySelector mSelectorReadThread;
    private SAWebProxySelector mSelectorWriteThread;
    private ConnectivityManager mConnManager;

    /**
     * If no cellular network arrives within 10 s, MSG_NETWORK_TIMEOUT fails every waiting
     * transaction.
     */
    private static final int NETWORK_CONNECT_TIMEOUT = 10000;// msec

    public SAWebProxyConnectionManager(SAWebProxyResponseNotifier notifier) {
    	// android.util.ArrayMap is only available from API 19, so older releases fall back to
    	// HashMap.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
    		SASPLog.d(TAG, "Hashmap used below KITKAT");
    		mClients = Collections.synchronizedMap(new HashMap<Integer, SAWebProxyClient>());
    	} else {
    		SASPLog.d(TAG, "ArrayMap used in KITKAT or Above");
    		mClients = Collections.synchronizedMap(new ArrayMap<Integer, SAWebProxyClient>());
    	}
    	mMobileDataTransactions = Collections.synchronizedSet(new HashSet<Integer>());
    	mNotifier = notifier;
    	// NetworkCallback and requestNetwork need API 21, so below Lollipop the callback stays
    	// null and no cellular request is ever made.
    	if (!SAWebProxyConfig.isApiLevelBelowLollipop()) {
    		mNetworkCallback = new WebProxyNetworkCallback();
    	}
    	// If no context is available, mConnManager stays null; getActiveNetworkInfo is then never
    	// called, so every new transaction receives a FIN message.
    	if (FileTransferUtil.getContext() != null) {
    		mConnManager = (ConnectivityManager) FileTransferUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	}
    }

    public void initializeHandlerThread() {
    	if (!SAWebProxyConfig.isApiLevelBelowLollipop()) {
    		mThread = new HandlerThread("WebProxy-Handler");
    		mThread.start();
    		// HandlerThread.getLooper waits for the started thread and returns null only if that
    		// thread is no longer alive; mHandler then stays null.
    		if (mThread.getLooper() != null) {
    			mHandler = new WebProxyHandler(mThread.getLooper());
    		}
    	} else {
    		SASPLog.w(TAG, "HandlerThread not initialized below Lollipop.");
    	}
    }

    public void processMessage(byte[] message) {
        SASPLog.v(TAG, "Received request for processing " + message.length);
        SAWebProxyRequestMessage request = null;
        // On a parse failure nothing is sent back, since sendErrorToClient needs a parsed request
        // to take the transaction ID from.
        try {
        	request = new SAWebProxyRequestMessage(message);
        } catch(SAWebProxyBadRequestException ex) {
        	SASPLog.e(TAG, "Bad Request: Failed to parse request header " + ex);
        	return;
        }

        if (request.isHttpRequest()) {
            handleHttpRequest(request);
        } else if (request.isNotification()) {
            handleNotification(request);
        } else {
        	SASPLog.e(TAG, "Unknown request Type: " + request.getMainCommand() + " " +
        	                          request.getSubCommand() + " " + request.getTypeOfCommand());
        	sendErrorToClient(request, SAWebProxyConfig.ERROR_BAD_REQEUST,
        	        SAWebProxyConfig.ERROR_BAD_REQUEST_MESSAGE);
        }
    }

    void handleHttpRequest(SAWebProxyRequestMessage request) {
        // A known transaction ID forwards the message to its existing client; an unknown ID runs
        // the setup below.
        SAWebProxyClient clientToServer = mClients.get(Integer.valueOf(request.getTransactionID()));
        if (clientToServer == null) {
            // An empty map means the selectors were never created or were closed by shutdown, so
            // existing selector objects are re-initialised instead of being replaced.
            if (mClients.isEmpty()) {
                SASPLog.i(TAG, "Received first http request. Starting Selector");
                try {
                	// Locked on this because shutdown closes the same selector fields under the
                	// same lock.
                	synchronized(this) {
                		if (mSelectorReadThread == null) {
                			mSelectorReadThread = new SAWebProxySelector(this);
                		} else {
                			mSelectorReadThread.init(this);
                		}
                		if (mSelectorWriteThread == null) {
                			mSelectorWriteThread = new SAWebProxySelector(this);
                		} else {
                			mSelectorWriteThread.init(this);
                		}
                	}
                } catch (IOException ex) {
                    SASPLog.e(TAG, "Failed to start Selector!.Ignoring request");
                    sendErrorToClient(request, SAWebProxyConfig.ERROR_PROXY_INTERNAL,
                            SAWebProxyConfig.ERROR_PROXY_INTERNAL_MESSAGE);
                    return;
                }
            }

            NetworkInfo networkInfo = null;
            if (mConnManager != null) {
            	networkInfo = mConnManager.getActiveNetworkInfo();
            }
            // With no active network, the transaction gets a FIN message and is never registered.
            if (networkInfo == null) {
            	SASPLog.w(TAG, "Internet connection is not available!");
            	SAWebProxyResponseMessage errorMessage = new SAWebProxyResponseMessage(
            			request.getTransactionID(), true, true, SAWebProxyConfig.WPROXY_FIN_MESSAGE);
            	mNotifier.notifyClient(errorMessage.encode());
            	return;
            }

            if (request.isMobileDataRequested()) {
            	// Below Lollipop isSimCardExists always returns false, so there every mobile-data
            	// request ends here with a FIN message.
            	if (!isSimCardExists() || !isMobileDataEnabled()) {
            		SASPLog.w(TAG, "No SIM card or Mobile data is not enabled");
            		SAWebProxyResponseMessage errorMessage = new SAWebProxyResponseMessage(
            				request.getTransactionID(), true, true, SAWebProxyConfig.WPROXY_FIN_MESSAGE);
            		mNotifier.notifyClient(errorMessage.encode());
            		return;
            	}
            }

            SASPLog.i(TAG, "Adding new HTTP client for transaction ID:" + request.getTransactionID());
            synchronized(this) {
            	clientToServer = new SAWebProxyClient(request, this, mSelectorReadThread, mSelectorWriteThread, mNotifier.getTransportType());
            }
            // The client is registered before any connect, so socket events and onAvailable can
            // look it up by transaction ID.
            mClients.put(Integer.valueOf(request.getTransactionID()), clientToServer);

            Network network = null;
            // Three outcomes follow: a request already pending means wait; a held network is
            // reused and its pending release cancelled; on Wi-Fi a cellular network is requested.
            // In any other case, such as an active mobile connection, the code falls through and
            // connects with a null network.
            if (clientToServer.isMobileDataRequested()) {
            	SASPLog.i(TAG, "Mobile data is required for this transaction. Requested : "
            			+ isMobileNetworkRequested + " Network : " + mMobileDataNetwork);
            	mMobileDataTransactions.add(request.getTransactionID());
            	if (isMobileNetworkRequested) {
            		return;
            	} else if (mMobileDataNetwork != null) {
            		network = mMobileDataNetwork;
            		if (mHandler != null) {
            			mHandler.removeMessages(WebProxyHandler.MSG_RELEASE_NETWORK);
            		}
            	} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            		SASPLog.i(TAG, "Request for enabling mobile data");
            		NetworkRequest req = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            		// Request Mobile Network
            		if (mConnManager != null) {
            			// The flag is set before requestNetwork, so a second transaction arriving
            			// before onAvailable joins the waiting set instead of requesting again.
            			isMobileNetworkRequested = true;
            			mConnManager.requestNetwork(req, mNetworkCallback);
            			startNetworkTimer();
            		}
            		return;
            	}
            }
            SASPLog.i(TAG, "connecting to network");
            clientToServer.connect(network);
        } else {
        	clientToServer.sendMessage(request);
        }
    }

    private void startNetworkTimer() {
    	if (mHandler != null) {
    		mHandler.sendEmptyMessageDelayed(WebProxyHandler.MSG_NETWORK_TIMEOUT, NETWORK_CONNECT_TIMEOUT);
    	}
    }

    private void stopNetworkTimer() {
    	if (mHandler != null) {
    		mHandler.removeMessages(WebProxyHandler.MSG_NETWORK_TIMEOUT);
    	}
    }

    /**
     * Iterating a synchronized set needs a manual lock on it. Only the set is emptied here; the
     * clients stay in mClients.
     */
    private void clearMobileDataTransactions() {
    	synchronized (mMobileDataTransactions) {
    		for (int txnId : mMobileDataTransactions) {
    			SAWebProxyResponseMessage errorMsg = new SAWebProxyResponseMessage(txnId, true, true,
    					SAWebProxyConfig.WPROXY_FIN_MESSAGE);
    			mNotifier.notifyClient(errorMsg.encode());
    		}
    		mMobileDataTransactions.clear();
    	}
    }

    /**
     * Reads the global mobile_data setting, treating a missing value as 1. A 0 is read as enabled
     * on one manufacturer's devices. Below Lollipop or with no context the result is false.
     */
    private boolean isMobileDataEnabled() {
    	int mobileDataEnabled = 0;
    	if (!SAWebProxyConfig.isApiLevelBelowLollipop() && FileTransferUtil.getContext() != null) {
    		mobileDataEnabled = Settings.Global.getInt(FileTransferUtil.getContext().getContentResolver(), MOBILE_DATA_SETTINGS, 1);
    		if (mobileDataEnabled == 0 && Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
    			mobileDataEnabled = 1;
    		}
    	}
    	SASPLog.w(TAG, "Mobile Data state: " + mobileDataEnabled);
    	// Only exactly 1 counts as enabled; a stored 2 gives false.
    	return (mobileDataEnabled == 1) ? true : false;
    }

    private boolean isSimCardExists() {
    	boolean simCardFound = false;
    	if (!SAWebProxyConfig.isApiLevelBelowLollipop() && FileTransferUtil.getContext() != null) {
    		TelephonyManager telephonyManager = (TelephonyManager) FileTransferUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    		// Any SIM state other than ABSENT, locked or unknown included, counts as present.
    		if (telephonyManager != null && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
    			SASPLog.w(TAG, "SIM card state : " + telephonyManager.getSimState());
    			simCardFound = true;
    		} else {
    			SASPLog.w(TAG, "No SIM card exists.");
    		}
    	} else {
    		SASPLog.i(TAG, "skip checking SIM below Lollipop");
    	}
    	return simCardFound;
    }

    void handleNotification(SAWebProxyRequestMessage request) {
        if (request.getDataLength() == 0) {
            SASPLog.e(TAG, "Invalid notification data:null");
            return;
        }

        // Only a one-byte payload equal to the connection-closed code is acted on; the client is
        // then shut down and removed. Longer payloads are logged as unknown.
        if (request.getDataLength() == 1  && request.getDataByte() == SAWebProxyConfig.WPROXY_MSG_NOTI_CONNECTION_CLOSED) {
            SASPLog.i(TAG, "Request to close the socket by cleint:" + request.getTransactionID());
            // Close the Client Connection
            removeClient(request.getTransactionID(), true);
        } else {
            SASPLog.e(TAG, "Received unknown notification:" + (int) request.getDataByte() + " " + request.getTransactionID());
        }
    }

    @Override
    public void onEvent(int event, SAWebProxyResponseMessage notification, boolean removeClient) {
        if (mNotifier == null) {
            return;
        }
        
        switch (event) {
            case SAWebProxyClient.EVENT_SOCKET_CLOSED:
                SASPLog.i(TAG, "Socket closure for client: " + notification.getTransactionID());
                // The client reports a closed socket itself, so it is removed without calling
                // shutDown on it again; removal happens before the peer is notified.
                if (removeClient) {
                    removeClient(notification.getTransactionID(), false);
                }
                mNotifier.notifyClient(notification.encode());
                break;
            case SAWebProxyClient.EVENT_SSL_CONNECTED:
                SASPLog.i(TAG, "SSL connection for client: " + notification.getTransactionID());
                mNotifier.notifyClient(notification.encode());
                break;
            case SAWebProxyClient.EVENT_SOCKET_DATA_IND:
                SASPLog.d(TAG, "Incoming data for client: " + notification.getTransactionID());
                mNotifier.notifyClient(notification.encode());
                break;
            default:
            	SASPLog.w(TAG, "Unknwon Http client event received!:" + event);
                break;
        }
    }

    /**
     * The map lock makes the remove atomic against shutdown's iteration. When the last mobile-data
     * transaction leaves while a network is held, release is scheduled through
     * disconnectMobileNetwork.
     */
    private void removeClient(int transactionID, boolean closeClient) {
        SAWebProxyClient client = null;

        synchronized (mClients) {
            client = mClients.remove(Integer.valueOf(transactionID));
        }

        if (client == null) {
            SASPLog.w(TAG, "Remove client: Client not found for transaction: " + transactionID);
        } else {
            if (closeClient) {
                client.shutDown(false, false);
            }

            SASPLog.i(TAG, "Client removed successfully for TID: " + transactionID);

            if (!SAWebProxyConfig.isApiLevelBelowLollipop() && client.isMobileDataRequested()) {
                mMobileDataTransactions.remove(transactionID);
                if (mMobileDataTransactions.isEmpty() && mMobileDataNetwork != null) {
                    disconnectMobileNetwork();
                }
            }
        }
    }

    private void sendErrorToClient(SAWebProxyRequestMessage request, int statusCode, String reason) {
        if (mNotifier != null) {
            // The response is recycled after encoding, so it must not be used after this call.
            SAWebProxyResponseMessage response = new SAWebProxyResponseMessage(request.getTransactionID(), true, false, SAWebProxyConfig.WPROXY_FIN_MESSAGE);
            mNotifier.notifyClient(response.encode());
            response.recycle();
        }
    }

    /**
     * Teardown order is clients, then selectors, then handler, then cellular request;
     * sessionDropped is passed on to each client's shutDown.
     */
    public void shutdown(boolean sessionDropped) {

        SASPLog.i(TAG, "Connection manager is shutting down..!");
        SASPLog.i(TAG, "Shutting down http clients.");
        // Iterating a synchronized map needs its lock; entries are removed through the iterator so
        // the loop can keep going.
        synchronized (mClients) {
            for (Iterator<Map.Entry<Integer, SAWebProxyClient>> it = mClients.entrySet().iterator(); it.hasNext();) {
                SAWebProxyClient client = it.next().getValue();
                if (client == null) {
                    continue;
                }

                client.shutDown(sessionDropped, false);
                try {
                    it.remove();
                } catch (IndexOutOfBoundsException ex) {
	                SASPLog.i(TAG, "IndexOutOfBoundsException Occur");
	                break;
                }
            }
        }

        synchronized(this) {
        	if (mSelectorReadThread != null) {
        		SASPLog.i(TAG, "Terminating read selector thread");
        		mSelectorReadThread.close();
        	}
        	if (mSelectorWriteThread != null) {
        		SASPLog.i(TAG, "Terminating write selector thread");
        		mSelectorWriteThread.close();
        	}
        }

        if (!SAWebProxyConfig.isApiLevelBelowLollipop()) {
        	mMobileDataTransactions.clear();
        	if (mHandler != null) {
        		// Quitting the looper ends the handler thread. With mHandler null, later releases
        		// happen at once until initializeHandlerThread is called again.
        		mHandler.removeCallbacksAndMessages(null);
        		mHandler.getLooper().quit();
        		mHandler = null;
        	}
        	if (mMobileDataNetwork != null || isMobileNetworkRequested) {
        		SASPLog.i(TAG, "Releasing Mobile data network due to shutdown..");
        		mMobileDataNetwork = null;
        		isMobileNetworkRequested = false;
        		stopNetworkTimer();
        		if (mConnManager != null) {
        			// Unregistering the callback also withdraws any pending requestNetwork request
        			// made with it.
        			mConnManager.unregisterNetworkCallback(mNetworkCallback);
        		}
        	}
        }
    }

	@Override
    public void onSelectorEvent(SAWebProxyClient client, int ops) {
        if (ops == SelectionKey.OP_READ) {
            client.read();
        } else if (ops == SelectionKey.OP_WRITE) {
            client.flushPendingMessage();
        } else if (ops == SelectionKey.OP_CONNECT) {
            client.finishConnect();
        }
    }
    
    @Override
    public void onSelectorError() {
        SASPLog.w(TAG, "Shutting down due to selector error");
        // Treated as a dropped session; the next new transaction re-initialises the selectors,
        // since the client map is then empty.
        shutdown(true);
    }

    private void disconnectMobileNetwork() {
    	// Clearing the flag lets MSG_RELEASE_NETWORK go ahead unless a new request sets it again
    	// within the delay.
    	isMobileNetworkRequested = false;
    	stopNetworkTimer();
    	if (mHandler == null) {
    		SASPLog.i(TAG, "Releasing Mobile data network..");
    		mMobileDataNetwork = null;
    		if (mConnManager != null) {
    			mConnManager.unregisterNetworkCallback(mNetworkCallback);
    		}
    	} else {
    		SASPLog.i(TAG, "Waiting for " + NETWORK_RELEASE_DELAY + "ms before releasing network.");
    		// Any earlier release message is removed first, so only one is ever pending.
    		mHandler.removeMessages(WebProxyHandler.MSG_RELEASE_NETWORK);
    		mHandler.sendEmptyMessageDelayed(WebProxyHandler.MSG_RELEASE_NETWORK, NETWORK_RELEASE_DELAY);
    	}
    }

    /**
     * A single callback instance serves every cellular request, so unregistering it drops both the
     * request and the held network.
     */
    class WebProxyNetworkCallback extends ConnectivityManager.NetworkCallback {
    	@Override
    	public void onAvailable(Network network) {
    		SASPLog.i(TAG, "Mobile data is now available");
    		isMobileNetworkRequested = false;
    		mMobileDataNetwork = network;
    		stopNetworkTimer();
    		// The network can arrive after every waiting transaction has finished; it is then
    		// released after the usual delay.
    		if (mMobileDataTransactions.isEmpty()) {
    			SASPLog.v(TAG, "No clients available to use Mobile network, disconnecting ...");
    			// No request available to use mobile, remove after delay
    			disconnectMobileNetwork();
    			return;
    		}
    		// A copy is taken under the lock, so connect runs without holding the set lock and
    		// without clashing with concurrent removals.
    		Set<Integer> clients = new HashSet<Integer>();
    		synchronized (mMobileDataTransactions) {
    			clients.addAll(mMobileDataTransactions);
    		}
    		for (int clientId : clients) {
    			SAWebProxyClient client = mClients.get(clientId);
    			if (client != null) {
    				client.connect(network);
    			}
    		}
    	}

    	@Override
    	public void onLost(Network network) {
    		SASPLog.w(TAG, "Mobile data is now lost");
    		isMobileNetworkRequested = false;
    		stopNetworkTimer();
    		if (mMobileDataNetwork != null) {
    			SASPLog.i(TAG, "Releasing Mobile data network due to onLost.");
    			mMobileDataNetwork = null;
    			if (mConnManager != null) {
    				mConnManager.unregisterNetworkCallback(mNetworkCallback);
    			}
    		}
    		clearMobileDataTransactions();
    	}
    }

    /**
     * Runs on the WebProxy-Handler thread, so delayed release and the timeout run apart from the
     * selectors and the network callback.
     */
    class WebProxyHandler extends Handler {

    	private static final int MSG_RELEASE_NETWORK = 1;
    	private static final int MSG_NETWORK_TIMEOUT = 2;

	    WebProxyHandler(Looper looper) {
    		super(looper);
    	}

	    @Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case MSG_RELEASE_NETWORK:
    			// A new transaction that started a request within the delay keeps the callback
    			// registered.
    			if (isMobileNetworkRequested) {
    				SASPLog.d(TAG, "Mobile data requested again....skip releasing network");
    			} else if (mMobileDataNetwork != null) {
    				SASPLog.i(TAG, "Releasing Mobile data network after " + NETWORK_RELEASE_DELAY + "ms..");
    				mMobileDataNetwork = null;
    				if (mConnManager != null) {
    					mConnManager.unregisterNetworkCallback(mNetworkCallback);
    				}
    			}
    			break;
    		case MSG_NETWORK_TIMEOUT:
    			// The timeout only acts if no network arrived in time. It withdraws the request
    			// and fails every waiting transaction; for example, two waiting IDs each receive a
    			// FIN message.
    			if (mMobileDataNetwork == null) {
    				isMobileNetworkRequested = false;
    				stopNetworkTimer();
    				if (mConnManager != null) {
    					mConnManager.unregisterNetworkCallback(mNetworkCallback);
    				}
    				clearMobileDataTransactions();
    			}
    			break;
    		default:
    			SASPLog.w(TAG, "Invalid message received " + msg.what);
    			break;
    		}
    	}
    }

}
