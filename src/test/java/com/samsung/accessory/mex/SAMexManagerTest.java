/*
 * Checks that an agent of this app, registered through ISAFrameworkManagerV2, can exchange
 * messages with the agent of an SAAccessoryStub that runs on a worker thread. start boots the
 * host, opens a framework connection and registers the XML profile. It then looks up the local
 * agent id and registers a callback that copies each onSent and onReceived bundle into its own
 * queue. Each test attaches an accessory with accessory(), sends framed messages with send(), and
 * drains the queues with next(), which pumps the host while it waits. mClientId and mAgentId are
 * set once in start and used by every send.
 */
package com.samsung.accessory.mex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.ISAMexCallback;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.discovery.core.SAAccessoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Message exchange between an agent bound as an SDK client and the stand-in accessory's agent.
 */
@RunWith(RobolectricTestRunner.class)
public class SAMexManagerTest {
    /**
     * The profile id /system/stub is what accessory() matches on, and the serviceImpl
     * test.MexAgent is the name getLocalAgentId looks up in start.
     */
    private static final String XML = "<application name=\"MexTest\"><serviceProfile serviceImpl=\"test.MexAgent\""
            + " name=\"MexTest\" role=\"provider\" id=\"/system/stub\" version=\"2.0\" serviceLimit=\"ANY\""
            + " serviceTimeout=\"10\"><transport type=\"TRANSPORT_WIFI\"/><serviceChannel id=\"104\" dataRate=\"Low\""
            + " priority=\"Low\" reliability=\"enable\" class=\"others\"/><feature type=\"message\"/>"
            + "</serviceProfile></application>";
    /**
     * A cached pool gives each accessory() call its own thread, so the test thread stays free to
     * pump the host; stop interrupts these threads with shutdownNow.
     */
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();
    /**
     * Filled by the callback's onSent and read by next(); it also receives the timeout result of
     * an unanswered message.
     */
    private final BlockingQueue<Bundle> mSent = new LinkedBlockingQueue<>();
    private final BlockingQueue<Bundle> mReceived = new LinkedBlockingQueue<>();
    private ISAFrameworkManagerV2 mFramework;
    private long mClientId;
    private String mAgentId;

    @Before
    public void start() throws Exception {
        ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        SAHost.boot();
        SAHost.pump(300);
        mFramework = ISAFrameworkManagerV2.Stub.asInterface(SAHost.bind(ISAFrameworkManagerV2.class.getName()));
        // The clientId is taken from the returned bundle, and every later framework call needs it.
        mClientId = mFramework.makeFrameworkConnection(9, SAHost.app().getPackageName(), null, android.os.Process.myPid(), null)
                .getLong("clientId");
        // Registration must come first, because getLocalAgentId finds the agent by the serviceImpl
        // name inside this XML.
        mFramework.registerComponent(mClientId, XML.getBytes(StandardCharsets.UTF_8));
        mAgentId = mFramework.getLocalAgentId(mClientId, "test.MexAgent").getString("agentId");
        mFramework.registerMexCallback(mClientId, mAgentId, new ISAMexCallback.Stub() {
            @Override
            public void onReceived(Bundle bundle) {
                // The bytes go back to the buffer pool once this returns.
                int offset = bundle.getInt("com.samsung.accessory.adapter.extra.READ_OFFSET");
                // Only READ_LENGHT bytes starting at READ_OFFSET belong to the message, so they
                // are copied out under "data"; for offset 4 and length 5, bytes 4 to 8 are kept.
                bundle.putByteArray("data", Arrays.copyOfRange(bundle.getByteArray("com.samsung.accessory.adapter.extra.READ_BYTES"),
                        offset, offset + bundle.getInt("com.samsung.accessory.adapter.extra.READ_LENGHT")));
                mReceived.add(bundle);
            }

            @Override
            public void onSent(Bundle bundle) {
                mSent.add(bundle);
            }
        });
    }

    @After
    public void stop() {
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    /** Connects the stand-in accessory and returns its agent's id once the accessory is attached. */
    private String accessory(String local, String... options) {
        String[] args = {"--name", "Mex " + local, "--local", local, "--wait", "5"};
        final String[] all = Arrays.copyOf(args, args.length + options.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        // The future completes when the stub's run returns, and that ends the polling loop below
        // early.
        Future<Integer> accessory = mAccessories.submit(() -> new SAAccessoryStub(all).run());
        long end = System.currentTimeMillis() + 10000;
        while (!accessory.isDone() && System.currentTimeMillis() < end) {
            for (SAFrameworkAccessory acc : SAAccessoryManager.getInstance().getConnectedAccessories(255)) {
                for (SAFrameworkServiceDescription sd : acc.getService()) {
                    // Both the profile id and the friendly name "Mex " + local must match, so only
                    // this call's accessory is picked.
                    if ("/system/stub".equals(sd.getProfileId()) && ("Mex " + local).equals(acc.getFriendlyName())) {
                        // The trimmed component id is the peer id that send passes to sendMessage.
                        return sd.getComponentId().trim();
                    }
                }
            }
            SAHost.pump(50);
        }
        throw new AssertionError("accessory not attached");
    }

    /** A message as the SDK hands it over: its header room (16), the data, its footer room (2). */
    private int send(String peerId, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // For "hello" the array is 16 + 5 + 2 = 23 bytes, with the text in bytes 16 to 20 and the
        // rest left zero.
        byte[] message = new byte[16 + data.length + 2];
        System.arraycopy(data, 0, message, 16, data.length);
        // The returned int is checked as a positive transaction id after a successful send and
        // compared to an error code once the peer has gone.
        return mFramework.sendMessage(mClientId, mAgentId, peerId, 0, message, true, 0, 0, 0, 0);
    }

    /**
     * Pumps the host 20 ms between polls and returns null after 10 seconds, so callers assert on
     * the result or fail when they dereference it.
     */
    private static Bundle next(BlockingQueue<Bundle> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Bundle bundle;
        while ((bundle = queue.poll()) == null && System.currentTimeMillis() < end) {
            SAHost.pump(20);
        }
        return bundle;
    }

    @Test
    public void messageIsDeliveredToTheAccessoryAgent() throws Exception {
        String peer = accessory("127.0.0.21", "--hold", "2");
        int transaction = send(peer, "hello");
        assertTrue(transaction > 0);

        Bundle sent = next(mSent);
        assertNotNull(sent);
        // The id returned by send must come back in onSent, which ties the callback to this
        // message.
        assertEquals(transaction, sent.getLong("transactionId"));
        assertEquals(mAgentId, sent.getString("agentId"));
        assertEquals(SAMexSdkErrorCodes.DELIVERED, sent.getInt("errorcode"));
    }

    @Test
    public void receiveTimeoutAndDetach() throws Exception {
        String peer = accessory("127.0.0.22", "--hold", "2", "--mex-ack", "1");

        // The accessory's agent answers the first message: it reaches onReceived
        assertTrue(send(peer, "hello") > 0);
        assertEquals(SAMexSdkErrorCodes.DELIVERED, next(mSent).getInt("errorcode"));
        Bundle received = next(mReceived);
        assertNotNull(received);
        assertEquals(mAgentId, received.getString("agentId"));
        // The accessory's agent answers with the text reversed, so "hello" comes back as "olleh".
        assertArrayEquals("olleh".getBytes(StandardCharsets.UTF_8), received.getByteArray("data"));

        // The second is never acknowledged: the sender's timeout ends it
        int unanswered = send(peer, "again");
        assertTrue(unanswered > 0);
        // Pumping first lets the second message reach the accessory before the Robolectric clock
        // jumps past MEX_LITE_SENDER_TRANSACTION_TIME_OUT by a further 1000 ms.
        SAHost.pump(200);
        ShadowSystemClock.advanceBy(Duration.ofMillis(SAMexConstants.MEX_LITE_SENDER_TRANSACTION_TIME_OUT + 1000));
        // The timeout result also arrives through onSent, carrying the unanswered transaction id.
        Bundle timedOut = next(mSent);
        assertEquals(unanswered, timedOut.getLong("transactionId"));
        assertEquals(SAMexSdkErrorCodes.TIMED_OUT, timedOut.getInt("errorcode"));

        // Once the accessory has detached, a message to its agent fails at once
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for no accessory to be connected; this loop does not fail on its
        // own, so the assertion below catches a late detach.
        while (!SAAccessoryManager.getInstance().getConnectedAccessories(255).isEmpty() && System.currentTimeMillis() < end) {
            SAHost.pump(50);
        }
        assertEquals(SAMexSdkErrorCodes.DISCONNECTED, send(peer, "gone"));
    }
}
