/*
 * Tests the WSM handshake between Client and Server, and the AppCipher keyed from it. handshake()
 * runs commitment, challenge, answer and response in order, after which both sides must hold the
 * same 32-byte key. The negative cases flip a byte, pair an answer with the wrong commitment, send
 * a bogus response or a short challenge, and expect a WSMException and no key. The cipher test
 * encrypts and decrypts in place at an offset, then checks that another pair id, another session
 * or a changed byte makes decryption fail.
 */
package com.sec.android.WSM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;

public class WSMAuthenticationTest {

    /** Runs commitment, challenge, answer and response; returns {client, server}. */
    private static Object[] handshake() throws WSMException {
        Client client = new Client("server-id", "client-id");
        Server server = new Server("server-id", "client-id");
        // The calls nest in protocol order: the client's commitment goes to the server's
        // challenge, the challenge to the client's answer, the answer to the server's response,
        // and the response to the client's check. Arrays.copyOf pads the commitment with zeros, or
        // cuts it, to exactly 136 bytes.
        AuthPacket answer = client.checkAndGenerateServerChallenge(
                server.generateClientChallenge(Arrays.copyOf(client.generateCommitment().getPayload(), 136)));
        client.checkClientResponse(server.checkAndGenerateClientResponse(answer));
        return new Object[] {client, server};
    }

    /**
     * Only a WSMException counts as a refusal. A normal return fails the test, and any other
     * exception propagates.
     */
    private static void expectRefused(String what, ThrowingRunnable step) {
        try {
            step.run();
            fail(what + " was accepted");
        } catch (WSMException expected) {
        }
    }

    private interface ThrowingRunnable {
        void run() throws WSMException;
    }

    @Test
    public void handshakeAgreesOnSessionKeyAndRefusesWrongResponses() throws Exception {
        Object[] pair = handshake();
        ESAPKey clientKey = ((Client) pair[0]).getESAPKey();
        ESAPKey serverKey = ((Server) pair[1]).getESAPKey();
        assertNotNull(clientKey);
        assertArrayEquals(serverKey.toByteArray(), clientKey.toByteArray());
        assertEquals(32, clientKey.toByteArray().length);

        // A changed byte in the client's proof
        final Client client = new Client("s", "c");
        final Server server = new Server("s", "c");
        final AuthPacket answer = client.checkAndGenerateServerChallenge(
                server.generateClientChallenge(Arrays.copyOf(client.generateCommitment().getPayload(), 136)));
        final byte[] forged = answer.getPayload().clone();
        // Flips the lowest bit of the proof's last byte.
        forged[forged.length - 1] ^= 1;
        expectRefused("forged proof", () -> server.checkAndGenerateClientResponse(new AuthPacket(forged)));
        // A refused answer must leave the server with no session key.
        assertNull(server.getESAPKey());

        // An answer from a client other than the one that committed
        final Server committed = new Server("s", "c");
        final AuthPacket challenge = committed.generateClientChallenge(
                Arrays.copyOf(new Client("s", "c").generateCommitment().getPayload(), 136));
        final AuthPacket otherAnswer = new Client("s", "c").checkAndGenerateServerChallenge(challenge);
        expectRefused("uncommitted key", () -> committed.checkAndGenerateClientResponse(otherAnswer));

        // A wrong server response, and a truncated challenge
        final Client waiting = new Client("s", "c");
        final Server honest = new Server("s", "c");
        // Puts the client in the state after it has answered a challenge, so that
        // checkClientResponse is reached. A 32-byte zero response must then be refused and leave
        // no key.
        waiting.checkAndGenerateServerChallenge(honest.generateClientChallenge(new byte[70]));
        expectRefused("wrong server response", () -> waiting.checkClientResponse(new AuthPacket(new byte[32])));
        assertNull(waiting.getESAPKey());
        expectRefused("short challenge", () -> new Client("s", "c").checkAndGenerateServerChallenge(new AuthPacket(new byte[10])));
    }

    @Test
    public void appCipherRoundTripAndWrongKeyFails() throws Exception {
        Object[] pair = handshake();
        // Both ciphers use the pair {7}; one is keyed from the client side and one from the server
        // side of the same handshake.
        AppCipher sender = new AppCipher((Client) pair[0], 1L, new long[] {7L});
        AppCipher receiver = new AppCipher((Server) pair[1], 2L, new long[] {7L});

        byte[] clear = "hello accessory".getBytes();
        // Three bytes before the text and 100 after give encrypt room to work in place. It grows
        // the text by 28 bytes, which fits in the 100.
        byte[] data = new byte[3 + clear.length + 100];
        System.arraycopy(clear, 0, data, 3, clear.length);
        int encrypted = sender.encrypt(data, 3, clear.length);
        assertEquals(clear.length + 28, encrypted);
        // Taken before decrypt, since decrypt overwrites data with the clear text.
        byte[] copy = data.clone();

        assertEquals(clear.length, receiver.decrypt(data, 3, encrypted));
        assertArrayEquals(clear, Arrays.copyOfRange(data, 3, 3 + clear.length));

        // Another socket pair's key, another session's key, a changed byte
        final AppCipher otherPair = new AppCipher((Server) pair[1], 2L, new long[] {8L});
        final AppCipher otherSession = new AppCipher((Server) handshake()[1], 2L, new long[] {7L});
        expectRefused("other pair", () -> otherPair.decrypt(copy.clone(), 3, encrypted));
        expectRefused("other session", () -> otherSession.decrypt(copy.clone(), 3, encrypted));
        final byte[] changed = copy.clone();
        // Offset 3 + 14 lies inside the encrypted bytes.
        changed[3 + 14] ^= 1;
        expectRefused("changed byte", () -> receiver.decrypt(changed, 3, encrypted));

        // No cipher before the handshake has ended
        expectRefused("unauthenticated", () -> new AppCipher(new Client("s", "c"), 1L, new long[] {7L}));
    }
}
