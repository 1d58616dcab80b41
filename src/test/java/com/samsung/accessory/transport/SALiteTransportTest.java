/*
 * Runs a lite sender (SALiteRetransmitter with a SALiteFragmenter) and a lite receiver
 * (SALiteAcknowledger with an SAReassembler) against each other through a queue of Runnables
 * standing in for the link. The sender's sendMessage callback parses each outgoing frame, queues
 * its dispatch completion and, unless mDrops says to lose it, queues its delivery to the receiver.
 * Control frames from either side are composed to bytes, parsed back and queued to the other side.
 * pump drains the queue on the test thread, after optionally advancing the Robolectric clock so
 * the ack and NAK timers fire. Tests inspect the recorded ack bitmaps, abort initiators, delivery
 * statuses and reassembled payloads.
 */
package com.samsung.accessory.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.transport.acknowledge.ITlAckCallBack;
import com.samsung.accessory.transport.acknowledge.SALiteAcknowledger;
import com.samsung.accessory.transport.assemble.SALiteFragmenter;
import com.samsung.accessory.transport.assemble.SAReassembler;
import com.samsung.accessory.transport.transmit.ITlTransmitterCallBack;
import com.samsung.accessory.transport.transmit.SALiteRetransmitter;
import com.samsung.accessory.utils.SAFrameUtils;
import com.samsung.accessory.utils.SAProtocolFrameUtils;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.samsung.discovery.core.SAAccessoryEventItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A lite sender (fragmenter + retransmitter) and receiver (acknowledger + reassembler) joined by a
 * link that can lose chosen frames; frames cross it as the bytes SAProtocolFrameUtils writes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SALiteTransportTest {
    private static final long ACC = 7;
    private static final long SESSION = 1025;

    /**
     * Link traffic in order: each Runnable is one frame arriving, or one dispatch completing; pump
     * runs them, and running one may queue more.
     */
    private final LinkedBlockingQueue<Runnable> mLink = new LinkedBlockingQueue<>();
    /**
     * Sequence number to how many more times a frame with that number is lost; a missing entry or
     * zero lets it through.
     */
    private final Map<Long, Integer> mDrops = new HashMap<>();
    /**
     * Each ack's bitmap as read from the parsed control frame's seqNum field, in arrival order, so
     * tests can check which frames were acknowledged per window.
     */
    private final List<Long> mAckBitmaps = new ArrayList<>();
    private final List<Integer> mAbortInitiators = new ArrayList<>();
    private final List<Integer> mStatuses = new ArrayList<>();
    private final List<byte[]> mReceived = new ArrayList<>();
    private SALiteRetransmitter mSender;
    private SALiteAcknowledger mReceiver;

    /**
     * Turns a composed frame back into ProtocolParams from its raw payload bytes, so both sides
     * see only what the codec wrote; fails the test if the bytes do not parse as a lite frame.
     */
    private SAFrameUtils.ProtocolParams parse(SAMessage frame) {
        SAFrameUtils.ProtocolParams params = SAProtocolFrameUtils.parseProtocolFrame(
                SABufferPool.wrapPayload(frame.getPayload().extractPayload(), 0));
        assertTrue(SAProtocolFrameUtils.parseLiteFrame(params));
        return params;
    }

    private void start(int fragmentSize) {
        // The window must exist for the accessory before either side is built; the handler is a
        // singleton.
        SALiteWindowHandler.getInstance().addWindow(ACC);
        ITlTransmitterCallBack tx = new SALinkSide() {
            @Override
            public int sendMessage(long accessoryId, long sessionId, final SAMessageItem item) {
                final SAFrameUtils.ProtocolParams params = parse(item.getMessage());
                Integer drops = mDrops.get(params._seqNum);
                // The dispatch completion is queued for every frame, lost or not, so the sender
                // always sees its send finish and only a missing ack reveals the loss.
                mLink.add(() -> {
                    item.setStatus(0);
                    mSender.messageDispatched(accessoryId, item);
                });
                // A lost frame uses up one of its drops; with 100 drops, as in the abort test,
                // every retry is lost too.
                if (drops != null && drops > 0) {
                    mDrops.put(params._seqNum, drops - 1);
                } else {
                    mLink.add(() -> mReceiver.processDataFrame(params));
                }
                return 0;
            }

            @Override
            public void sendAbort(long accessoryId, long sessionId, SAFrameUtils.ProtocolParams params) {
                sendLiteAck(accessoryId, sessionId, params);
            }

            @Override
            public void messageDeliveryStatus(long accessoryId, long sessionId, SAMessageItem msgItem, int ret) {
                mStatuses.add(ret);
            }
        };
        // With a fragment size of 12 each fragment carries 10 payload bytes, so 400 bytes make the
        // 40 fragments the first test counts.
        mSender = new SALiteRetransmitter(ACC, SESSION, tx, 1, new SALiteFragmenter(fragmentSize, 3));
        ITransportListener app = new SALinkSide() {
            @Override
            public void onMessageReceived(long accessoryId, long sessionId, SAMessage message) {
                mReceived.add(message.getPayload().extractPayload());
            }
        };
        // The same callback object serves the receiver, so its acks and aborts go through
        // SALinkSide.sendLiteAck like the sender's.
        mReceiver = new SALiteAcknowledger(ACC, SESSION, (ITlAckCallBack) tx, new SAReassembler(SESSION, app));
    }

    /**
     * Advances the shadow clock first so pending timers come due, then runs link events until the
     * queue stays empty for the poll timeout.
     */
    private void pump(long advanceMillis) throws InterruptedException {
        if (advanceMillis > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMillis));
        }
        Runnable r;
        // After a clock advance the wait is 300 ms rather than 50, giving timer work that posts
        // onto the link time to arrive before pumping stops.
        while ((r = mLink.poll(advanceMillis > 0 ? 300 : 50, java.util.concurrent.TimeUnit.MILLISECONDS)) != null) {
            r.run();
        }
    }

    private SAMessageItem message(int length) {
        SAMessage msg = SAMessage.createToSendDataPacket(ACC, SESSION, length);
        for (int i = 0; i < length; i++) {
            // Byte i is i*7 truncated to a byte, so misplaced fragments change the compared
            // payload.
            msg.setPayloadData(i, (byte) (i * 7));
        }
        msg.setIsReliable(true);
        SAMessageItem item = new SAMessageItem(ACC, SESSION);
        item.setMessage(msg);
        return item;
    }

    @Test
    public void fragmentsCrossWindowsAndALostOneIsSentAgain() throws Exception {
        start(12);
        SAMessageItem item = message(400);
        byte[] sent = item.getMessage().getPayload().extractPayload();
        mDrops.put(1L, 1);
        assertEquals(0, mSender.send(ACC, item));
        pump(0);

        // 40 fragments of 10 bytes: windows of 16, 16 and 8; seq 1 of the first window was lost once,
        // so that window was NAKed (every bit but seq 1's: bit 15 - s acknowledges seq s) and then acked.
        assertEquals(Long.valueOf(0xBFFF), mAckBitmaps.get(0));
        // The resent window now arrives whole, so all 16 bits are set.
        assertEquals(Long.valueOf(0xFFFF), mAckBitmaps.get(1));
        assertEquals(Long.valueOf(0xFFFF), mAckBitmaps.get(2));
        // The last window holds only 8 fragments (40 - 16 - 16), seq 0 to 7, which set bits 15
        // down to 8.
        assertEquals(Long.valueOf(0xFF00), mAckBitmaps.get(3));
        assertEquals(1, mReceived.size());
        assertArrayEquals(sent, mReceived.get(0));
        assertEquals(List.of(0), mStatuses);

        // Each message counts its NAKs afresh: two more that each lose a frame once go through too
        for (int i = 0; i < 2; i++) {
            mDrops.put(1L, 1);
            assertEquals(0, mSender.send(ACC, message(30)));
            pump(0);
        }
        assertEquals(3, mReceived.size());
        assertEquals(List.of(0, 0, 0), mStatuses);
    }

    @Test
    public void aFrameLostOnEveryRetryAbortsTheMessage() throws Exception {
        start(12);
        mDrops.put(1L, 100);
        assertEquals(0, mSender.send(ACC, message(30)));
        pump(0);
        // 30 bytes make three fragments, seq 0 to 2; seq 1 is lost, so only bit 15 (seq 0) and bit
        // 13 (seq 2) are set: 0x8000 + 0x2000.
        assertEquals(Long.valueOf(0xA000), mAckBitmaps.get(0));
        // Each retry of seq 1 is lost: the ack timer (3.5 s) and the receiver's NAK timer (4.5 s)
        // run until the sender has retried twice and gives the message up.
        for (int i = 0; i < 4 && mStatuses.isEmpty(); i++) {
            // Up to four 3.6 s steps, stopping once a status arrives; each step passes the 3.5 s
            // ack timer.
            pump(3600);
        }
        assertEquals(List.of(SATransportUtils.STATUS_MISSING_FRAME), mStatuses);
        assertTrue("the sender aborts", mAbortInitiators.contains(0));
        assertTrue(mReceived.isEmpty());

        // Both sides start over on a new window: the next message goes through.
        mDrops.clear();
        assertEquals(0, mSender.send(ACC, message(30)));
        pump(0);
        assertEquals(1, mReceived.size());
        assertEquals(List.of(SATransportUtils.STATUS_MISSING_FRAME, 0), mStatuses);
    }

    /** Both sides of the link: control frames go where the transport manager sends them. */
    private abstract class SALinkSide implements ITlTransmitterCallBack, ITlAckCallBack, ITransportListener {
        /**
         * Composes the control frame to bytes and parses it back; message type 1 is an ack,
         * anything else is handled as an abort.
         */
        public void sendLiteAck(long accessoryId, long sessionId, SAFrameUtils.ProtocolParams control) {
            final SAFrameUtils.ProtocolParams params = parse(SAProtocolFrameUtils.composeLiteControlFrame(accessoryId, sessionId, control));
            if (params._message.getMessageType() == 1) {
                mAckBitmaps.add(params._message.getSeqNum());
                mLink.add(() -> mSender.processControlFrame(params));
            } else {
                mAbortInitiators.add(params._controlLiteInfo.getInitiator());
                // An abort with initiator 1 goes to the sender; any other, such as the sender's
                // own initiator 0 abort, goes to the receiver.
                mLink.add(params._controlLiteInfo.getInitiator() == 1
                        ? () -> mSender.processControlFrame(params) : () -> mReceiver.processControlFrame());
            }
        }

        /**
         * No-op defaults so each anonymous side overrides only what it uses; sendMessage reports
         * success.
         */
        public void sendAck(long a, long s, byte f, List<SAFrameUtils.ControlInfo> c) { }
        public int sendMessage(long a, long s, SAMessageItem m) { return 0; }
        public void messageDeliveryStatus(long a, long s, SAMessageItem m, int r) { }
        public void sendAbort(long a, long s, SAFrameUtils.ProtocolParams p) { }
        public void parkAllDataQueue(long a) { }
        public void moveAllParkedQueue(long a, long s, List<SAMessageItem> h, List<SAMessageItem> n) { }
        public void moveParkedQueue(long a, long s, List<SAMessageItem> h, List<SAMessageItem> n) { }
        public void updateQueueStatus(long a, long s, boolean f, boolean e) { }
        public void handleTransmitFailure(long a, long s) { }
        public void onMessageReceived(long a, long s, SAMessage m) { }
        public void onMessageLost(long a, long s) { }
        public void onConnectionStateChanged(SAAccessoryEventItem i) { }
        public void onSessionSpaceAvailable(long a, long s) { }
        public void onSessionFlushed(long a, long s) { }
    }
}
