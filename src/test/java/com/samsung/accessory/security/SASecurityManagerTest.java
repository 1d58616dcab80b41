/*
 * Steps SASecurityManager through its handshake one frame at a time, with the test playing the
 * accessory through the WSM Client and Server classes. Every frame the manager sends lands in a
 * Recorder. The test pulls it out with take, feeds its security packet to the peer, wraps the
 * peer's answer with frame and hands it to onMessageReceived. onMessageDispatched reports each
 * send back to the manager; in the server role, success is only counted after the confirm frame's
 * dispatch is reported. The first test ends with a shared app cipher. The second covers a bad
 * proof, the peer asking for the server role, and the 30 s timeout.
 */
package com.samsung.accessory.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.protocol.SAAccessoryAuthenticateMessageParams;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAAuthFrameUtils;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.buffer.SABufferPool;
import com.sec.android.WSM.AppCipher;
import com.sec.android.WSM.AuthPacket;
import com.sec.android.WSM.Client;
import com.sec.android.WSM.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The app's side of an accessory authentication against a peer built from the WSM classes and the frame codec. */
@RunWith(RobolectricTestRunner.class)
public class SASecurityManagerTest {

    /**
     * Records the frames the manager sends and counts its results instead of delivering anything.
     * Each scenario takes a fresh one, so counts from earlier scenarios never mix in.
     */
    private static class Recorder implements ISASecurityCallback {
        final List<SAMessageItem> sent = new ArrayList<>();
        int successes;
        int errors;

        @Override
        public void dispatchMessage(SAMessageItem item) {
            sent.add(item);
        }

        @Override
        public void onAuthenticationSuccess(SAFrameworkAccessory accessory) {
            successes++;
        }

        @Override
        public void onAuthenticationError(SAFrameworkAccessory accessory) {
            errors++;
        }

        /** The one frame sent since the last call, checked for its type; returns its security packet. */
        byte[] take(int type) {
            // Exactly one frame must be pending; a missing or extra send fails here.
            assertEquals(1, sent.size());
            SABuffer frame = frame(sent.remove(0).getMessage());
            // Byte 0 holds the message type, masked so that values such as 0x20 compare unsigned.
            assertEquals(type, frame.getBuffer()[0] & 0xff);
            return SAAuthFrameUtils.parseAccessoryAuthenticateRequest(frame).securityPacket;
        }
    }

    /**
     * The id is appended to the address and keys every later manager call. Each scenario uses its
     * own id, 101 to 104, so its state stays apart from the others in the manager it shares.
     */
    private static SAFrameworkAccessory accessory(long id) {
        SAFrameworkAccessory accessory = new SAFrameworkAccessory("00:11:22:33:44:" + id, 1);
        accessory.setId(id);
        accessory.setLocalAddress("local");
        return accessory;
    }

    /** A sent message as the peer receives it: the frame from index 0. */
    private static SABuffer frame(SAMessage message) {
        // Copies the payload from the message's offset into a fresh buffer, so the frame starts at
        // index 0, as a received one would.
        SABuffer buffer = SABufferPool.obtain(message.getPayloadLength());
        System.arraycopy(message.getPayload().getBuffer(), message.getOffset(), buffer.getBuffer(), 0, message.getPayloadLength());
        return buffer;
    }

    private static SABuffer frame(int type, int authType, byte[] packet) {
        SAAccessoryAuthenticateMessageParams params = new SAAccessoryAuthenticateMessageParams();
        params.messageType = (byte) type;
        params.authType = (byte) authType;
        params.securityPacket = packet;
        // Composes the frame with the same codec the manager uses, then moves it to index 0
        // through frame(SAMessage).
        return frame(SAAuthFrameUtils.composeAccessoryAuthenticateMessage(params));
    }

    private static SAMessageItem dispatched(long id) {
        // Dispatch report for a sent frame of that accessory, passed to onMessageDispatched after
        // each take.
        return new SAMessageItem(id, -1L);
    }

    @Test
    public void serverRoleAuthenticatesAndCiphersAppData() throws Exception {
        SASecurityManager sm = SASecurityManager.getInstance(null);
        Recorder cb = new Recorder();
        Client peer = new Client("peer", "local");
        // In the server role the manager sends nothing until the peer's commitment arrives.
        assertTrue(sm.initializeAuthentication(accessory(101), SASecurityManager.ROLE_SERVER, cb));
        assertTrue(cb.sent.isEmpty());

        // A 0x20 frame carries the peer's commitment. The manager answers with a 0x10 challenge
        // and returns 0, while the 0x11 answer below returns 1.
        assertEquals(0, sm.onMessageReceived(101, frame(0x20, 0, peer.generateCommitment().getPayload())));
        byte[] challenge = cb.take(0x10);
        sm.onMessageDispatched(101, -1L, dispatched(101), 0);
        assertEquals(1, sm.onMessageReceived(101, frame(0x11, 0,
                peer.checkAndGenerateServerChallenge(new AuthPacket(challenge)).getPayload())));
        byte[] confirm = cb.take(0x12);
        assertEquals(0, cb.successes);
        sm.onMessageDispatched(101, -1L, dispatched(101), 0);
        assertEquals(1, cb.successes);
        assertTrue(sm.isAuthConfirmed(101));
        // The peer takes the confirm packet and so completes its side before its AppCipher is
        // built.
        peer.checkClientResponse(new AuthPacket(confirm));

        // App data of provider 5 and consumer 9, with the caller's 100 bytes of room
        byte[] clear = "app data".getBytes();
        // One leading byte, then the 8 clear bytes, then 100 bytes of room. Encryption works in
        // place, and its result may grow into that room.
        byte[] data = new byte[1 + clear.length + 100];
        System.arraycopy(clear, 0, data, 1, clear.length);
        int length = sm.encrypt(101, 5, 9, data, 1, clear.length);
        assertTrue(length > clear.length && length <= clear.length + 100);
        // The peer's cipher is keyed on provider and consumer packed as (5 << 32) | 9, the same
        // pair passed to encrypt.
        AppCipher peerCipher = new AppCipher(peer, 0, new long[] {(5L << 32) | 9});
        assertEquals(clear.length, peerCipher.decrypt(data, 1, length));
        assertArrayEquals(clear, Arrays.copyOfRange(data, 1, 1 + clear.length));

        length = peerCipher.encrypt(data, 1, clear.length);
        byte[] copy = data.clone();
        // With provider and consumer swapped, decrypt returns -1. It works on a copy, so the real
        // buffer is left for the decrypt on the next line.
        assertEquals(-1, sm.decrypt(101, 9, 5, copy, 1, length));
        assertEquals(clear.length, sm.decrypt(101, 5, 9, data, 1, length));
        assertArrayEquals(clear, Arrays.copyOfRange(data, 1, 1 + clear.length));
        sm.cleanUp(101);
        // After cleanUp the accessory has no cipher, so encrypt returns -1.
        assertEquals(-1, sm.encrypt(101, 5, 9, data, 1, clear.length));
    }

    @Test
    public void wrongResponseRoleSwitchAndTimeout() throws Exception {
        // A wrong proof from the client: refused, no confirm, no cipher
        SASecurityManager sm = SASecurityManager.getInstance(null);
        Recorder cb = new Recorder();
        Client peer = new Client("peer", "local");
        sm.initializeAuthentication(accessory(102), SASecurityManager.ROLE_SERVER, cb);
        sm.onMessageReceived(102, frame(0x20, 0, peer.generateCommitment().getPayload()));
        byte[] answer = peer.checkAndGenerateServerChallenge(new AuthPacket(cb.take(0x10))).getPayload();
        sm.onMessageDispatched(102, -1L, dispatched(102), 0);
        // Flipping the low bit of the last byte spoils the proof.
        answer[answer.length - 1] ^= 1;
        sm.onMessageReceived(102, frame(0x11, 0, answer));
        // The bad answer gets no confirm frame, one error, and no cipher for encrypt.
        assertTrue(cb.sent.isEmpty());
        assertEquals(0, cb.successes);
        assertEquals(1, cb.errors);
        assertFalse(sm.isAuthConfirmed(102));
        assertEquals(-1, sm.encrypt(102, 5, 9, new byte[200], 0, 10));

        // The peer asks for the server role (auth type 1): the app goes on as the client
        cb = new Recorder();
        Server peerServer = new Server("peer", "local");
        sm.initializeAuthentication(accessory(103), SASecurityManager.ROLE_SERVER, cb);
        sm.onMessageReceived(103, frame(0x20, 0, new Client("peer", "local").generateCommitment().getPayload()));
        cb.take(0x10);
        sm.onMessageDispatched(103, -1L, dispatched(103), 0);
        // A 0x10 frame with auth type 1 and an empty packet makes the manager switch roles, and it
        // answers with its own 0x20 commitment.
        assertEquals(0, sm.onMessageReceived(103, frame(0x10, 1, new byte[0])));
        byte[] commitment = cb.take(0x20);
        sm.onMessageReceived(103, frame(0x10, 0, peerServer.generateClientChallenge(Arrays.copyOf(commitment, 136)).getPayload()));
        byte[] clientAnswer = cb.take(0x11);
        // In the client role success comes with the peer's 0x12 response, with no dispatch report
        // needed in between.
        sm.onMessageReceived(103, frame(0x12, 0, peerServer.checkAndGenerateClientResponse(new AuthPacket(clientAnswer)).getPayload()));
        assertEquals(1, cb.successes);
        assertEquals(0, cb.errors);
        assertTrue(sm.isAuthConfirmed(103));

        // No answer within 30 s
        cb = new Recorder();
        sm.initializeAuthentication(accessory(104), SASecurityManager.ROLE_SERVER, cb);
        // 29 s of main-looper time leave the error unreported; one more second, 30 s in total,
        // fires it.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(0, cb.errors);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, cb.errors);
    }
}
