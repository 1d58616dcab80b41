/*
 * Tests SAWebProxyConnectionManager on its own. Messages built by SAWebProxyPeer go straight into
 * processMessage, and a notifier catches the manager's replies into a queue that the peer or the
 * test reads back. Local origins on loopback, an HttpServer or a bare ServerSocket, serve plain
 * and chunked HTTP, CONNECT tunnels, and the cellular path of mobile-data requests. Bad requests,
 * unknown message types, a missing SIM and a shutdown are checked to end in a FIN or a closed
 * socket. setUp builds the manager and starts its handler thread, and tearDown shuts it down.
 */
package com.samsung.accessory.sawebproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.safiletransfer.FileTransferUtil;
import com.samsung.accessory.sawebproxy.service.SAWebProxyResponseNotifier;
import com.samsung.accessory.stub.SAWebProxyPeer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The web proxy as SAWebProxyProvider joins it for one accessory: a connection manager fed the
 * messages the accessory's socket delivers (built by the stand-in accessory's web proxy part), its
 * replies taken where the provider's connection sends them on channel 502 (the whole path through
 * the app: SAWebProxyProviderTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SAWebProxyConnectionManagerTest {
    /**
     * Each entry is one reply, trimmed to a whole message.
     */
    private final LinkedBlockingQueue<byte[]> mReplies = new LinkedBlockingQueue<>();
    private SAWebProxyConnectionManager mManager;

    @Before
    public void setUp() {
        FileTransferUtil.setContext(SAHost.app());
        mManager = new SAWebProxyConnectionManager(new SAWebProxyResponseNotifier() {
            public void notifyClient(byte[] data) {
                // Bytes 4 to 7 hold the payload length big-endian, after an 8-byte header. With 00
                // 00 01 02 there, the length is 258 and 266 bytes are kept, so each reply compares
                // exactly with SAWebProxyPeer.message output.
                int length = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
                mReplies.add(Arrays.copyOf(data, 8 + length));
            }

            public int getTransportType() {
                return 16; // an accessory reached over the relay
            }
        });
        // The handler thread is started before any message is processed.
        mManager.initializeHandlerThread();
    }

    @After
    public void tearDown() {
        // Tests that shut the manager down themselves get a second shutdown call here.
        mManager.shutdown(false);
    }

    /** The stand-in accessory's web proxy part for the URL, its channel feeding the manager. */
    private SAWebProxyPeer peer(String url, boolean mobileData, int transactionId) {
        // The channel id is ignored: every message the peer sends goes to processMessage.
        return new SAWebProxyPeer((channelId, data) -> mManager.processMessage(data), url, mobileData, transactionId);
    }

    /** The app's replies to the peer until its FIN. */
    private SAWebProxyPeer exchange(SAWebProxyPeer peer) throws InterruptedException {
        // Feeds each reply to the peer until it returns false or 5 s pass with no reply; by then
        // the peer must have seen its FIN and be closed.
        for (byte[] reply; (reply = mReplies.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (!peer.onReceive(reply)) {
                break;
            }
        }
        assertTrue(peer.isClosed());
        return peer;
    }

    @Test
    public void chunkedResponsesAndRequestsAreForwardedWhole() throws Exception {
        // Port 0 picks a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/chunked", exchange -> {
            // A response length of 0 makes the JDK's HttpServer send a chunked body, and the flush
            // between the writes sends "first-" and "second" as two chunks.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("first-".getBytes(StandardCharsets.US_ASCII));
            exchange.getResponseBody().flush();
            exchange.getResponseBody().write("second".getBytes(StandardCharsets.US_ASCII));
            exchange.close();
        });
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            SAWebProxyPeer peer = peer(base + "/chunked", false, 8);
            peer.start();
            String response = new String(exchange(peer).received(), StandardCharsets.US_ASCII);
            // The header name is matched without its first letter, so either capitalisation
            // passes.
            assertTrue(response, response.contains("ransfer-encoding: chunked\r\n"));
            // Each chunk is 6 bytes, so its size line is "6", and "0" with an empty line ends the
            // body.
            assertTrue(response, response.endsWith("\r\n\r\n6\r\nfirst-\r\n6\r\nsecond\r\n0\r\n\r\n"));

            // a chunked request body follows in further messages of the transaction
            peer = peer(base + "/echo", false, 9);
            // The peer for transaction 9 is not started. The request head and a first chunk of 5
            // bytes go in directly with that transaction id, and the peer's send() delivers the
            // last chunk.
            mManager.processMessage(SAWebProxyPeer.message(1, 1, 9, ("POST " + base + "/echo HTTP/1.1\r\nHost: h\r\n"
                    + "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n5\r\nhello\r\n").getBytes(StandardCharsets.US_ASCII)));
            peer.send("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            response = new String(exchange(peer).received(), StandardCharsets.US_ASCII);
            // The echo handler answers with a fixed length, so the body follows the headers as
            // plain "hello", showing both messages reached the origin as one request.
            assertTrue(response, response.endsWith("\r\n\r\nhello"));
        } finally {
            server.stop(0);
        }
    }

    /** The device's DNS of one network, which Robolectric's Network has not. */
    @Implements(Network.class)
    public static class ShadowCellularNetwork extends ShadowNetwork {
        @Implementation
        protected InetAddress getByName(String host) throws java.net.UnknownHostException {
            // Resolves through the JVM's resolver, so a lookup through the Network gives the
            // loopback address.
            return InetAddress.getByName(host);
        }
    }

    @Test
    @Config(shadows = ShadowCellularNetwork.class)
    public void mobileDataRequestsTakeACellularNetworkWhileWifiIsActive() throws Exception {
        ConnectivityManager cm = SAHost.app().getSystemService(ConnectivityManager.class);
        // Wi-Fi is the active network while the request asks for mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            peer("https://127.0.0.1:" + server.getLocalPort(), true, 1).start();
            // The manager asked for a network with exactly one callback; the test then reports a
            // cellular Network as available through it.
            assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
            Network cellular = ShadowNetwork.newInstance(100);
            shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cellular);
            try (Socket origin = server.accept()) {
                // One socket bound to the cellular Network shows that the origin connection went
                // through it.
                assertEquals(1, shadowOf(cellular).boundSocketCount());
                assertArrayEquals(SAWebProxyPeer.message(1, 2, 1, "HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII)), mReplies.poll(5, TimeUnit.SECONDS));
            }
        }
        // Closing the origin socket and the server ends the tunnel with the FIN of transaction 1.
        assertArrayEquals(SAWebProxyPeer.message(1, 4, 1, new byte[] {1}), mReplies.poll(5, TimeUnit.SECONDS));
        // without a SIM card the request gets the FIN
        shadowOf(SAHost.app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        peer("http://127.0.0.1:1/", true, 2).start();
        assertArrayEquals(SAWebProxyPeer.message(1, 4, 2, new byte[] {1}), mReplies.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectTunnelsBadRequestsGetFinAndClosesEndTheClient() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            // An https URL makes the peer open a CONNECT tunnel, which the manager answers with
            // "200 Connection established" once the origin has accepted.
            SAWebProxyPeer peer = peer("https://127.0.0.1:" + server.getLocalPort() + "/", false, 3);
            peer.start();
            try (Socket origin = server.accept()) {
                origin.setSoTimeout(5000);
                // The first reply is the tunnel's established line, passed to the peer so
                // received() holds it.
                peer.onReceive(mReplies.poll(5, TimeUnit.SECONDS));
                assertEquals("HTTP/1.1 200 Connection established\r\n\r\n",
                        new String(peer.received(), StandardCharsets.US_ASCII));

                // bytes tunnel both ways
                peer.send(new byte[] {0x16, 3, 1});
                InputStream in = origin.getInputStream();
                assertArrayEquals(new byte[] {0x16, 3, 1}, new byte[] {(byte) in.read(), (byte) in.read(), (byte) in.read()});
                OutputStream out = origin.getOutputStream();
                out.write(new byte[] {0x17, 3, 3});
                out.flush();
                assertArrayEquals(SAWebProxyPeer.message(1, 2, 3, new byte[] {0x17, 3, 3}), mReplies.poll(5, TimeUnit.SECONDS));

                // the accessory's close notification closes the client
                peer.close();
                // read() returning -1 means the origin reached the end of its stream.
                assertEquals(-1, in.read());
            }

            // a bad request line, and an unknown message type, get the FIN
            byte[] fin = {1};
            // A request line with a relative path is not forwarded, and transaction 4 gets the
            // FIN.
            mManager.processMessage(SAWebProxyPeer.message(1, 1, 4,
                    "GET /relative HTTP/1.1\r\nHost: h\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
            assertArrayEquals(SAWebProxyPeer.message(1, 4, 4, fin), mReplies.poll(5, TimeUnit.SECONDS));
            // Message type 9 is unknown to the manager, and transaction 5 gets the FIN.
            mManager.processMessage(SAWebProxyPeer.message(1, 9, 5, "x".getBytes(StandardCharsets.US_ASCII)));
            assertArrayEquals(SAWebProxyPeer.message(1, 4, 5, fin), mReplies.poll(5, TimeUnit.SECONDS));

            // the accessory detaches: its manager shuts its clients down
            peer("https://127.0.0.1:" + server.getLocalPort(), false, 6).start();
            try (Socket origin = server.accept()) {
                origin.setSoTimeout(5000);
                // Takes the established reply out of the queue before shutting down.
                mReplies.poll(5, TimeUnit.SECONDS);
                // The shutdown closes this client's origin connection, which then reads end of
                // stream.
                mManager.shutdown(false);
                assertEquals(-1, origin.getInputStream().read());
            }
        }
    }
}
