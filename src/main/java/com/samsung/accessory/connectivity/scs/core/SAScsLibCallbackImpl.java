/*
 * Receives callbacks from the seclib library and turns each into work on one of two Handlers,
 * doing nothing beyond logging in the callback itself. Peer status changes and new connections
 * become numbered Messages carrying the peer id. Presence events become empty Messages on the IO
 * handler. Received SMS text is trimmed and posted to the IO handler, where ReceiveSmsRunnable
 * hands it to the SAScsCore singleton.
 */
package com.samsung.accessory.connectivity.scs.core;

import android.os.Handler;
import android.os.Message;

import com.solvalor.seclib.PeerInfo;
import com.solvalor.seclib.SecLibCallbacks;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.logging.SALog;

public class SAScsLibCallbackImpl implements SecLibCallbacks {

    private static final String TAG = SAScsLibCallbackImpl.class.getSimpleName();

    private final Handler       mCoreIOHandler;
    private final Handler       mCoreDaemonHandler;

    SAScsLibCallbackImpl(Handler coreIOHandler, Handler coreDaemonHandler) {
        mCoreIOHandler = coreIOHandler;
        mCoreDaemonHandler = coreDaemonHandler;
    }

    /**
     * Null or whitespace-only text is logged and dropped here, so only non-empty trimmed text is
     * queued.
     */
    private void handleSMSReceived(String groupId, String peerId, String msg, int smsLength) {
        if (msg != null && msg.length() > 0) {
            msg = msg.trim();
            if (msg.length() > 0) {
                mCoreIOHandler.post(new ReceiveSmsRunnable(groupId, peerId, msg));
                return;
            }
        }
        SALog.w(TAG, "Ignoring empty SMS recevied!");
    }

    @Override
    public int groupPeerStatusNotify(PeerInfo pi) {
        SALog.v(TAG, "groupPeerStatusNotify() : "
                + "Peer: " + SAPlatformUtils.getAddrforLog(pi.getPeer_id())
                + " status[" + (int) pi.getPeer_status() + "]");
        // Status 0 goes to the daemon handler and status 1 to the IO handler; any other status is
        // only logged.
        if (pi.getPeer_status() == 0) {
            Message.obtain(mCoreDaemonHandler, 2,
                    pi.getPeer_id()).sendToTarget();
        } else if (pi.getPeer_status() == 1) {
            Message.obtain(mCoreIOHandler, 7,
                    pi.getPeer_id()).sendToTarget();
        }
        return 0;
    }

    @Override
    public int peerConnNotify(PeerInfo pi, int connId, char side) {
        String peerId = pi.getPeer_id();
        SALog.d(TAG, "peerConnNotify() : " + SAPlatformUtils.getAddrforLog(peerId)
                + "[" + connId + "]");
        // The connection id travels in arg1 and the peer id in obj; arg2 is fixed at -1.
        Message.obtain(mCoreDaemonHandler, 6,
                connId, -1, peerId).sendToTarget();
        return 0;
    }

    @Override
    public int messageNotify(String grpId, String peerId, String type, String msg, int msgLength) {
        return 0;
    }

    @Override
    public int presDisconnNotify(int reason) {
        SALog.w(TAG, "[presDisconnNotify] : Lost local presence!");
        mCoreIOHandler.sendEmptyMessage(8);
        // Unlike the other callbacks with return values, this one returns -1 to the library.
        return -1;
    }

    @Override
    public int presSendNotify(String grp_id, int nid) {
        SALog.v(TAG, "[presSendNotify called] group_id : "
                + SAPlatformUtils.getAddrforLog(grp_id) + " msg_id : " + nid);
        mCoreIOHandler.sendEmptyMessage(9);
        return 0;
    }

    @Override
    public void smsNotifyEx(String grp_id, String peer_id, String instanceId, String msg, int smsLength) {
        SALog.d(TAG, "<<<<<<<<<<<<<<<<<<<< [smsNotifyEx] :"
                + SAPlatformUtils.getAddrforLog(grp_id) + ": " + msg);
        // Handled exactly like smsNotify below, through the same trimming and posting path.
        handleSMSReceived(peer_id, grp_id, msg, smsLength);
    }

    @Override
    public void smsNotify(String grp_id, String peer_id, String msg, int smsLength) {
        SALog.d(TAG, "<<<<<<<<<<<<<<<<<<<< [smsNotify] :"
                + SAPlatformUtils.getAddrforLog(grp_id) + ": " + msg);
        handleSMSReceived(peer_id, grp_id, msg, smsLength);
    }

    @Override
    public void presConnNotify() {
        SALog.v(TAG, "[presConnNotify]");
        // No action
    }

    @Override
    public int d2dTimeoutNotify(int connId) {
        SALog.v(TAG, "[d2dTimeoutNotify]");
        // No action
        return 0;
    }

    @Override
    public int peerConnNidNotify(PeerInfo pi, int connId, char side, int nid) {
        return 0;
    }

    @Override
    public int terminateNotify() {
        SALog.v(TAG, "[terminateNotify called]");
        // No action
        return 0;
    }

    /**
     * Runs on the IO handler's thread and forwards the three stored strings unchanged to
     * SAScsCore.getInstance().onSmsReceived.
     */
    private static class ReceiveSmsRunnable implements Runnable {

        private String peerId;
        private String smsMsg;
        private String groupId;

        public ReceiveSmsRunnable(String groupId, String peerId, String msg) {
            this.peerId = peerId;
            smsMsg = msg;
            this.groupId = groupId;
        }

        @Override
        public void run() {
            SAScsCore.getInstance().onSmsReceived(groupId, peerId, smsMsg);
        }
    }
}
