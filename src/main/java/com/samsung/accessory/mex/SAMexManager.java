package com.samsung.accessory.mex;

import android.os.Bundle;
import android.os.Handler;

import com.samsung.accessory.api.ISAMexCallback;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.mex.lite.SAMexLiteSessionHandler;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.SAFrameworkServiceConstants;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.android.sdk.accessory.SASdkWrapper;
import com.samsung.discovery.core.SAAccessoryManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message exchange (MEX) between local agents and the agents of attached accessories. It owns the
 * transport interface, the session handler keeping each accessory's reserved sessions and
 * transactions, and one SAMexAgentInfo per local agent, which holds the agent's callback and the
 * messages that wait for it. A message travels as source agent id (2) | destination agent id (2)
 * | data behind the MEX lite header.
 */
public class SAMexManager implements IMexListener {
    private static final String TAG = SAMexManager.class.getSimpleName();
    private static final int AGENT_IDS_LENGTH = 4;
    /** Room the SDK keeps in a message before its data (its MSG_HEADER_LEN) and after it. */
    private static final int SDK_MSG_HEADER_LENGTH = 16;
    private static final int SDK_MSG_FOOTER_LENGTH = 2;
    private static final int TRANSPORT_ALL = 255;

    private static SAMexManager sInstance;

    private final SAMexTransportInterface mTransportInterface;
    private final IMexHandlerInterface mSessionHandler;
    private final Map<String, SAMexAgentInfo> mAgents = new ConcurrentHashMap<String, SAMexAgentInfo>();
    /** Sent transactions by accessory and id, until their delivery status is known. */
    private final Map<String, SAMexTransaction> mTransactions = new ConcurrentHashMap<String, SAMexTransaction>();
    private Handler mHandler;

    public static synchronized SAMexManager getInstance() {
        if (sInstance == null) {
            sInstance = new SAMexManager();
        }
        return sInstance;
    }

    private SAMexManager() {
        mTransportInterface = new SAMexTransportInterface();
        mSessionHandler = new SAMexLiteSessionHandler(mTransportInterface, this);
    }

    public void createReservedSession(SAFrameworkAccessory accessory, Handler handler) {
        mHandler = handler;
        mSessionHandler.createReservedSession(accessory, handler);
    }

    /**
     * The accessory's transactions in flight end with 1793 (peer not reachable).
     */
    public boolean closeReservedSession(long accessoryId) {
        mTransportInterface.cleanUp(accessoryId);
        return mSessionHandler.closeReservedSession(accessoryId);
    }

    /**
     * Sends an agent's message to a peer agent; data holds the SDK's header and footer room around
     * it. Returns the transaction id, whose status comes later to the agent's onSent, or an SDK
     * error code (-1801 when no attached accessory has that peer agent).
     */
    public int sendMessage(String agentId, String peerAgentId, byte[] data, int sdkPriority) {
        SAFrameworkAccessory accessory = findAccessory(peerAgentId);
        int length = data.length - SDK_MSG_HEADER_LENGTH - SDK_MSG_FOOTER_LENGTH;
        if (accessory == null || length < 0) {
            SALog.w(TAG, "sendMessage: peer agent " + peerAgentId + " not reachable");
            return SAMexSdkErrorCodes.DISCONNECTED;
        }
        SAMessage message = SAMessage.createToSendDataPacket(accessory.getId(),
                SAMexUtils.getLiteSessionId(SAMexUtils.getMexPriority(sdkPriority)), AGENT_IDS_LENGTH + length);
        int src = Integer.parseInt(agentId.trim());
        int dst = Integer.parseInt(peerAgentId.trim());
        message.setPayloadDataRange(new byte[] {(byte) (src >> 8), (byte) src, (byte) (dst >> 8), (byte) dst}, 0, 0,
                AGENT_IDS_LENGTH);
        message.setPayloadDataRange(data, SDK_MSG_HEADER_LENGTH, AGENT_IDS_LENGTH, length);
        message.setMessageType(SAMexConstants.MSG_TYPE_DATA);
        message.setSrcAgentId(agentId);
        message.setDstAgentId(peerAgentId);
        int result = mSessionHandler.write(accessory.getId(), message);
        if (result > 0) {
            mTransactions.put(accessory.getId() + "_" + result, new SAMexTransaction(result, accessory.getId(), agentId, peerAgentId));
        }
        return result;
    }

    private static SAFrameworkAccessory findAccessory(String peerAgentId) {
        for (SAFrameworkAccessory accessory : SAAccessoryManager.getInstance().getConnectedAccessories(TRANSPORT_ALL)) {
            if (findService(accessory, peerAgentId) != null) {
                return accessory;
            }
        }
        return null;
    }

    private static SAFrameworkServiceDescription findService(SAFrameworkAccessory accessory, String agentId) {
        if (accessory != null && accessory.getService() != null) {
            for (SAFrameworkServiceDescription service : accessory.getService()) {
                if (service.getComponentId().trim().equals(agentId)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Messages that came before the callback are delivered now.
     */
    public void registerCallback(String agentId, ISAMexCallback callback) {
        SAMexAgentInfo agent = getAgent(agentId);
        agent.registerCallback(callback);
        agent.clearTimer(mHandler);
        if (!agent.isQueueEmpty()) {
            agent.deliverPendingMessages();
        }
    }

    /**
     * The agent's messages not yet sent are dropped with it.
     */
    public void unregisterCallback(String agentId) {
        SAMexAgentInfo agent = mAgents.remove(agentId);
        if (agent != null) {
            agent.clearTimer(mHandler);
            if (!agent.isQueueEmpty()) {
                agent.cleanup();
            }
        }
        mSessionHandler.clearPendingTransactions(agentId);
    }

    private SAMexAgentInfo getAgent(String agentId) {
        synchronized (mAgents) {
            SAMexAgentInfo agent = mAgents.get(agentId);
            if (agent == null) {
                agent = new SAMexAgentInfo(agentId);
                mAgents.put(agentId, agent);
            }
            return agent;
        }
    }

    /**
     * A peer's message for a local agent. An agent without a callback keeps it for
     * RECEIVER_TRANSACTION_TIME_OUT.
     */
    @Override
    public int onDataReceived(long accessoryId, SAMessage message) {
        if (message.getPayloadLength() < AGENT_IDS_LENGTH) {
            message.getPayload().recycle();
            return -1;
        }
        String src = String.valueOf(((message.getPayloadData(0) & 0xFF) << 8) | (message.getPayloadData(1) & 0xFF));
        String dst = String.valueOf(((message.getPayloadData(2) & 0xFF) << 8) | (message.getPayloadData(3) & 0xFF));
        message.incrementOffset(AGENT_IDS_LENGTH);
        Bundle payload = createBundle(accessoryId, dst, src, message.getTransactionId());
        payload.putByteArray(SAFrameworkServiceConstants.EXTRA_READ_BYTES, message.getPayload().getBuffer());
        payload.putInt(SAFrameworkServiceConstants.EXTRA_READ_OFFSET, message.getOffset());
        payload.putInt(SAFrameworkServiceConstants.EXTRA_READ_LENGHT, message.getPayloadLength());
        SAMexAgentInfo agent = getAgent(dst);
        boolean waiting = agent.isQueueEmpty();
        agent.sendToApp(message.getTransactionId(), payload);
        if (waiting && !agent.isQueueEmpty()) {
            agent.scheduleTimer(mHandler);
        }
        return 0;
    }

    @Override
    public void onAckReceived(SAMexTransaction transaction, int status) {
        mTransactions.remove(transaction.getAccessoryId() + "_" + transaction.getId());
        deliverStatusToAgent(transaction.getAccessoryId(), transaction.getSourceId(), transaction.getDestinationId(),
                transaction.getId(), status);
    }

    /**
     * The delivery status of a sent transaction reaches the agent that sent it, once.
     */
    public void sendMessageDeliveryStatus(long accessoryId, int transactionId, int status) {
        SAMexTransaction transaction = mTransactions.remove(accessoryId + "_" + transactionId);
        if (transaction == null) {
            SALog.w(TAG, "No transaction<" + transactionId + "> for accessory " + accessoryId + ", status " + status);
            return;
        }
        deliverStatusToAgent(accessoryId, transaction.getSourceId(), transaction.getDestinationId(), transactionId, status);
    }

    public void deliverStatusToAgent(long accessoryId, String srcAgentId, String dstAgentId, int transactionId, int status) {
        SALog.d(TAG, "Transaction<" + transactionId + "> of " + srcAgentId + " status: " + status);
        Bundle bundle = createBundle(accessoryId, srcAgentId, dstAgentId, transactionId);
        bundle.putInt(SAFrameworkServiceConstants.EXTRA_ERROR_CODE, status);
        getAgent(srcAgentId).sendStatusToApp(transactionId, bundle);
    }

    private static Bundle createBundle(long accessoryId, String agentId, String peerAgentId, int transactionId) {
        Bundle bundle = new Bundle();
        bundle.putString(SAFrameworkServiceConstants.EXTRA_AGENT_ID, agentId);
        bundle.putLong(SAFrameworkServiceConstants.EXTRA_TRANSACTION_ID, transactionId);
        SAFrameworkAccessory accessory = SAAccessoryManager.getInstance().getAccessoryById(accessoryId);
        SAFrameworkServiceDescription service = findService(accessory, peerAgentId);
        if (service != null) {
            bundle.putParcelable(SAFrameworkServiceConstants.EXTRA_PEER_AGENT, SASdkWrapper.createPeerAgent(accessory, service));
        }
        return bundle;
    }
}
