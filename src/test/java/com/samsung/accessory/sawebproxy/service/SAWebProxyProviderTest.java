/*
 * Drives the web proxy end to end under Robolectric. An HTTP server on a free loopback port serves
 * one page. The host is booted and bound, and the test waits until the capability registry holds
 * the provider's agent. An accessory client then runs on a worker thread, connects to
 * /system/webproxy and fetches that page. The same connection next carries a tunnel to a plain
 * loopback socket, and closing the connection from the accessory side must end that tunnel.
 * SAHost.pump is what advances the host's work, so every wait loops through it.
 */
package com.samsung.accessory.sawebproxy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.accessory.stub.SAServicePeer;
import com.samsung.accessory.stub.SAWebProxyPeer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The web proxy as the app runs it: the framework's start asks the app to register its agents
 * (REGISTER_AFTER_INSTALL), the stand-in accessory attached over Wi-Fi connects to
 * /system/webproxy, the connection indication creates SAWebProxyProvider, and the accessory's
 * request goes out to a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SAWebProxyProviderTest {
    /**
     * Runs the blocking accessory client and the tunnel read off the test thread, which must stay
     * free to pump the host; it is shut down in tearDown.
     */
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();

    @After
    public void tearDown() {
        // The worker threads are interrupted before SAHost.stop, so no accessory task keeps
        // running against a stopped host.
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    private static void await(BooleanSupplier condition) {
        // Polls for up to 10 s and pumps 50 ms of host work between checks. It returns quietly on
        // timeout, so each caller asserts afterwards.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
        }
    }

    @Test
    public void getFromTheAccessoryIsForwardedAndItsDetachReleasesTheProxy() throws Exception {
        // Port 0 picks a free port, which getAddress reads back to build the accessory's --proxy
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = "proxied page".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A listening socket with backlog 1 that never answers; it only receives the tunnel's TCP
        // connection, so the test can watch that socket close.
        try (ServerSocket origin = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            // The start: a client's bind creates the framework, whose start has the app's agents registered
            SAHost.boot();
            SAHost.bind(ISAFrameworkManager.class.getName());
            SAFrameworkServiceDescription[] sd = new SAFrameworkServiceDescription[1];
            // The array slot carries the found description out of the lambda; it stays null until
            // the provider's agent is registered.
            await(() -> (sd[0] = SACapabilityManager.getInstance().getLocalService(SAHost.app().getPackageName(),
                    SAWebProxyProvider.class.getName())) != null);
            assertNotNull(sd[0]);
            assertEquals("/system/webproxy", sd[0].getProfileId());

            SAAccessoryStub stub = new SAAccessoryStub(new String[] {"--services", "/system/webproxy", "--role", "consumer",
                    "--proxy", "http://127.0.0.1:" + server.getAddress().getPort() + "/page", "--wait", "5",
                    "--local", "127.0.0.33", "--hold", "30"});
            mAccessories.submit(() -> stub.run());
            // attached, it finds /system/webproxy, connects and sends its request
            SAServicePeer.Connection[] cs = new SAServicePeer.Connection[1];
            // Waits until the connection exists and its web proxy stream is closed, that is, until
            // the whole response has arrived.
            await(() -> (cs[0] = stub.servicePeer().connection("/system/webproxy")) != null
                    && cs[0].webProxy() != null && cs[0].webProxy().isClosed());
            SAServicePeer.Connection c = cs[0];
            String response = new String(c.webProxy().received(), StandardCharsets.US_ASCII);
            // Checks the whole response: the status line at the start and the 12-byte body after
            // the blank line. The response text is the failure message.
            assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n") && response.endsWith("\r\n\r\nproxied page"));

            // a tunnel is open when the accessory ends the connection: its client is closed
            new SAWebProxyPeer((channelId, data) -> c.send(channelId, data),
                    "https://127.0.0.1:" + origin.getLocalPort(), false, 2).start();
            // Bounds accept to 10 s, so a tunnel that never dials in fails the test instead of
            // hanging it.
            origin.setSoTimeout(10000);
            try (Socket tunnel = origin.accept()) {
                tunnel.setSoTimeout(10000);
                // Closing the accessory's end of the connection is the trigger. The read below
                // must then see end of stream.
                c.close();
                // The read blocks, so it runs on the pool while the test thread pumps the host
                // until it finishes. A result of -1 means the provider closed its side of the
                // tunnel.
                Future<Integer> read = mAccessories.submit(() -> tunnel.getInputStream().read());
                await(read::isDone);
                assertEquals(-1, (int) read.get());
            }
        } finally {
            // Stopped in finally with no delay, so a failed assertion still frees the port.
            server.stop(0);
        }
    }
}
