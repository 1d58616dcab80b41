/*
 * Robolectric tests drive the framework service against an SAAccessoryStub attached over Wi-Fi,
 * using two APIs. One is ISAFrameworkManager, whose ResultReceiver callbacks are collected by
 * Results; the other is ISAFrameworkManagerV2, used by the SDK agent EchoAgent. start resets the
 * SDK's static framework connection, boots the host and binds. Each test launches a stub with
 * accessory(), waits until it is attached, and then checks both ends: the framework's sessions in
 * SASessionManager and the stub's SAServicePeer connections. Every waiting helper pumps the host
 * in a loop bounded by 10 seconds. EchoAgent and EchoSocket push each callback into the static
 * sEvents queue, which next(Class) drains and type-checks.
 */
package com.samsung.accessory.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.IDeathCallback;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.ISAPeerAgentAuthCallback;
import com.samsung.accessory.api.ISAServiceChannelCallback;
import com.samsung.accessory.api.ISAServiceConnectionCallback;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.accessory.stub.SAServicePeer;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.discovery.core.SAAccessoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Service connections between a client of the framework API and the stand-in accessory, attached
 * over the Wi-Fi link: connect both ways, data both ways (plain and encrypted), close, agent
 * authentication, the accessory's refusal and its link's end.
 */
@RunWith(RobolectricTestRunner.class)
public class SAServiceConnectionTest {
    /**
     * The package installed in the shadow package manager and granted permission before the first
     * test's framework connection is made under this name.
     */
    private static final String AGENT = "com.example.agent";
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();
    private ISAFrameworkManager mFramework;

    @Before
    public void start() throws ReflectiveOperationException {
        // The SDK's process-wide framework connection ends with the process: earlier tests' is gone
        java.lang.reflect.Field sdkConnection = SAAgentV2.class.getDeclaredField("sConnection");
        sdkConnection.setAccessible(true);
        ((android.content.ServiceConnection) sdkConnection.get(null)).onServiceDisconnected(null);
        ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        SAHost.boot();
        mFramework = ISAFrameworkManager.Stub.asInterface(SAHost.bind(ISAFrameworkManager.class.getName()));
        SAHost.pump(300);
    }

    @After
    public void stop() {
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    /**
     * Appends --wait 10 to the caller's arguments and returns the stub itself, so tests can reach
     * servicePeer() and drop(); run's result is not kept.
     */
    private SAAccessoryStub accessory(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList("--wait", "10"));
        final SAAccessoryStub accessory = new SAAccessoryStub(all.toArray(new String[0]));
        // The cast selects submit's Callable form for the method reference.
        mAccessories.submit((java.util.concurrent.Callable<Integer>) accessory::run);
        return accessory;
    }

    /**
     * Checks the condition before each 20 ms pump and fails with "no " + what once 10 seconds have
     * passed; the condition is evaluated on the test thread.
     */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            SAHost.pump(20);
        }
    }

    /**
     * Describes one channel, 104, under the given profile id; the same description serves both
     * registerComponent and the capability exchange.
     */
    static SAServiceDescription agentDescription(String profileId) {
        List<SAServiceChannelDescription> channels = new ArrayList<SAServiceChannelDescription>();
        channels.add(new SAServiceChannelDescription(104, 0, 0, 0));
        return new SAServiceDescription("Agent", "1.0", channels, 0, 0xFF, profileId, "", "");
    }

    /** A client's callback: its results in order. */
    private static final class Results extends ResultReceiver {
        private final LinkedBlockingQueue<Object[]> mResults = new LinkedBlockingQueue<>();

        Results() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mResults.add(new Object[] {resultCode, resultData});
        }

        /** The data of the next result, which must have the code. */
        Bundle next(int code) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                SAHost.pump(0);
                Object[] result = mResults.poll(20, TimeUnit.MILLISECONDS);
                if (result != null) {
                    assertEquals(code, result[0]);
                    return (Bundle) result[1];
                }
            }
            throw new AssertionError("no result " + code);
        }

        /** The bytes read, after the SDK header. */
        byte[] read() throws InterruptedException {
            Bundle b = next(201);
            int offset = b.getInt("com.samsung.accessory.adapter.extra.READ_OFFSET");
            int length = b.getInt("com.samsung.accessory.adapter.extra.READ_LENGHT");
            return Arrays.copyOfRange(b.getByteArray("com.samsung.accessory.adapter.extra.READ_BYTES"), offset + 1,
                    offset + length);
        }
    }

    /** The client's frame: the SDK header, the data, room for the cipher. */
    private static byte[] frame(int header, String data) {
        byte[] frame = new byte[1 + data.length() + 28];
        frame[0] = (byte) header;
        System.arraycopy(data.getBytes(), 0, frame, 1, data.length());
        return frame;
    }

    @Test
    public void clientConnectsExchangesDataAndClosesWithTheAccessory() throws Exception {
        ISAFrameworkManager framework = mFramework;
        PackageInfo agent = new PackageInfo();
        agent.packageName = AGENT;
        agent.applicationInfo = new ApplicationInfo();
        agent.applicationInfo.packageName = AGENT;
        // The package must be known and granted permission before makeFrameworkConnection is
        // called under its name.
        shadowOf(SAHost.app().getPackageManager()).installPackage(agent);
        SAPlatformPermissionUtils.registerPermissionGranted(AGENT);
        final long clientId = framework.makeFrameworkConnection(AGENT, new Results(), 6, new Bundle());
        // The returned local agent id is a string; it is later parsed as an int for the stub's own
        // connect.
        String local = framework.registerComponent(clientId, agentDescription("/system/stub"));
        SAAccessoryStub stub = accessory("--name", "Gear SC", "--services", "/system/stub", "--local", "127.0.0.31", "--hold", "30");

        // Attached and its services known
        final List<SAAccessory> attached = new ArrayList<>();
        // BooleanSupplier cannot throw, so a RemoteException is rethrown as an AssertionError; the
        // list is filtered by name so that only "Gear SC" counts.
        await("attached accessory", () -> {
            try {
                attached.clear();
                attached.addAll(framework.getAttachedDevices(clientId, 255));
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
            attached.removeIf(a -> !"Gear SC".equals(a.getName()));
            return !attached.isEmpty();
        });
        long acc = attached.get(0).getId();
        Results capex = new Results();
        framework.initiateCapabilityExchange(clientId, agentDescription("/system/stub"), acc, capex);
        // Expects the capability exchange's result with code 102 and a Size of 1.
        assertEquals(1, capex.next(102).getInt("Size"));
        List<SAServiceDescription> services = framework.getServicesSupported(clientId, acc);
        assertEquals("/system/stub", services.get(0).getProfileId());
        String peer = services.get(0).getComponentId().trim();

        // The client connects: each channel has its session on both ends
        Results setup = new Results();
        Results channel = new Results();
        Results events = new Results();
        // The channel id list and the receiver list are parallel, so channel 104 delivers to the
        // channel receiver.
        assertTrue(framework.createServiceConnection(clientId, acc, local, peer, setup, Arrays.asList("104"),
                Arrays.asList((ResultReceiver) channel), events));
        // The connection id from setup's code-100 result addresses both write and
        // closeServiceConnection.
        String connectionId = setup.next(100).getString("android.accessory.consumer.ServiceConnectionId");
        final SAServicePeer.Connection out = stub.servicePeer().connection("/system/stub");
        assertTrue(out.isConnected());
        // The stub's first session id must also exist in the framework's session manager under the
        // same accessory id.
        final long session = out.sessions().get(0);
        assertNotNull(SASessionManager.getInstance().getSession(acc, session));

        // Data written comes back, in the clear and encrypted
        assertTrue(framework.write(clientId, 104, connectionId, frame(0, "hello"), 0, 6));
        assertArrayEquals("hello".getBytes(), channel.read());
        // Header 0x04 with length 7 sends "secret"; the stub's second received entry must hold the
        // plain text, so the bytes arrive decrypted at the accessory.
        assertTrue(framework.write(clientId, 104, connectionId, frame(0x04, "secret"), 0, 7));
        assertArrayEquals("secret".getBytes(), channel.read());
        assertArrayEquals("secret".getBytes(), out.received().get(1));

        // Agent authentication: the accessory's certificate, decrypted
        Results auth = new Results();
        assertTrue(framework.sendAppAuthenticateRequest(clientId, local, peer, "/system/stub", acc, auth));
        // The authentication result has code 6 and carries a 32-byte PEER_AGENT_KEY.
        assertEquals(32, auth.next(6).getByteArray("PEER_AGENT_KEY").length);

        // The client closes: the sessions go
        assertTrue(framework.closeServiceConnection(clientId, connectionId));
        await("close", () -> !out.isConnected() && SASessionManager.getInstance().getSession(acc, session) == null);

        // The accessory asks; the client answers and the data flows the other way
        SAServicePeer.Connection in = stub.servicePeer().connect("/system/stub", Integer.parseInt(local), 104);
        Intent[] indication = new Intent[1];
        // Scans every broadcast sent so far and keeps the last one with the indication action; the
        // one-element array lets the lambda assign to it.
        await("indication", () -> {
            for (Intent i : shadowOf(SAHost.app()).getBroadcastIntents()) {
                indication[0] = "android.accessory.service.action.ACCESSORY_SERVICE_CONNECTION_IND".equals(i.getAction())
                        ? i : indication[0];
            }
            return indication[0] != null;
        });
        assertEquals(peer, indication[0].getStringExtra("android.accessory.device.extra.ServiceConsumerKey"));
        Results incoming = new Results();
        Results inEvents = new Results();
        // Accepts the request (true) on channel 104; a non-empty return means the framework took
        // the answer.
        assertFalse(framework.serviceConnectionResponse(clientId, acc, peer, local, true, Arrays.asList("104"),
                Arrays.asList((ResultReceiver) incoming), inEvents).isEmpty());
        await("accepted", in::isConnected);
        in.send(104, "ping".getBytes());
        assertArrayEquals("ping".getBytes(), incoming.read());
        final long inSession = in.sessions().get(0);
        assertNotNull(SASessionManager.getInstance().getSession(acc, inSession));

        // The accessory closes it
        in.close();
        // After the accessory closes, inEvents gets a code-300 result before the session is
        // released.
        inEvents.next(300);
        await("release", () -> SASessionManager.getInstance().getSession(acc, inSession) == null);

        // The link drops: the sessions left open are cleared, the accessory is gone
        assertTrue(framework.createServiceConnection(clientId, acc, local, peer, setup, Arrays.asList("104"),
                Arrays.asList((ResultReceiver) channel), events));
        setup.next(100);
        final long dangling = stub.servicePeer().connection("/system/stub").sessions().get(0);
        assertNotNull(SASessionManager.getInstance().getSession(acc, dangling));
        // Dropping the link must clear both the open session and the accessory's default session,
        // and then remove the accessory from the attached devices.
        stub.drop();
        await("cleanup", () -> SASessionManager.getInstance().getSession(acc, dangling) == null
                && SASessionManager.getInstance().getDefaultSession(acc) == null);
        await("detach", () -> {
            try {
                return framework.getAttachedDevices(clientId, 255).stream().noneMatch(a -> a.getId() == acc);
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** An SDK agent of the app, with its socket: what reaches it, in order. */
    public static final class EchoAgent extends SAAgentV2 {
        static final LinkedBlockingQueue<Object> sEvents = new LinkedBlockingQueue<>();

        public EchoAgent(Context context) {
            super("EchoAgent", context, EchoSocket.class);
        }

        @Override
        protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
            // On success the queue gets the peer array; otherwise it gets the result code as an
            // Integer, which makes next(SAPeerAgent[].class) fail and show the code.
            sEvents.add(result == 0 ? peerAgents : (Object) result);
        }

        @Override
        protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
            // The queue gets the socket, or the Integer result code when no socket was given.
            sEvents.add(socket != null ? socket : (Object) result);
        }

        void find() {
            requestPeerAgents();
        }

        void connect(SAPeerAgent peer) {
            requestServiceConnection(peer);
        }
    }

    public static final class EchoSocket extends SASocket {
        public EchoSocket() {
            super("EchoSocket");
        }

        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
            // Error messages are Strings just like received data, so next(String.class) accepts
            // either one.
            EchoAgent.sEvents.add(errorMessage);
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            EchoAgent.sEvents.add(new String(data));
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            // The "lost " prefix lets tests tell a lost connection apart from data with
            // startsWith.
            EchoAgent.sEvents.add("lost " + reason);
        }
    }

    /** The next of the queue, the app running meanwhile. */
    private static Bundle poll(LinkedBlockingQueue<Bundle> queue) throws InterruptedException {
        Bundle next = null;
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(10);
            next = queue.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(next);
        return next;
    }

    @SuppressWarnings("unchecked")
    private static <T> T next(Class<T> kind) throws InterruptedException {
        Object event = null;
        for (long end = System.currentTimeMillis() + 10000; event == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(10);
            event = EchoAgent.sEvents.poll(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(String.valueOf(event), kind.isInstance(event));
        return (T) event;
    }

    /**
     * The profile /system/echo on channel 104 uses EchoAgent as serviceImpl; the refusal test
     * derives a second profile from this text.
     */
    private static final byte[] ECHO_AGENT = ("<application name=\"Echo\"><serviceProfile serviceImpl=\""
            + EchoAgent.class.getName() + "\" name=\"echo\" role=\"provider\" id=\"/system/echo\" version=\"2.0\""
            + " serviceLimit=\"ANY\" serviceTimeout=\"10\"><transport type=\"TRANSPORT_WIFI\"/>"
            + "<serviceChannel id=\"104\" dataRate=\"Low\" priority=\"Low\" reliability=\"enable\" class=\"others\"/>"
            + "</serviceProfile></application>").getBytes();

    /** The app's framework connection for the SDK, with the echo agent registered: its id. */
    private static String registerEchoAgent(ISAFrameworkManagerV2 framework, long clientId) throws Exception {
        // Permission is granted before registering, and sEvents is cleared only after
        // registration, just before the agent id is looked up.
        SAPlatformPermissionUtils.registerPermissionGranted(SAHost.app().getPackageName());
        framework.registerComponent(clientId, ECHO_AGENT);
        EchoAgent.sEvents.clear();
        return framework.getLocalAgentId(clientId, EchoAgent.class.getName()).getString("agentId");
    }

    /**
     * Waits until an accessory with the friendly name is connected and reports state 10.
     */
    private static void awaitAttached(String name) {
        await("attached " + name, () -> {
            for (SAFrameworkAccessory a : SAAccessoryManager.getInstance().getConnectedAccessories(255)) {
                if (name.equals(a.getFriendlyName()) && a.getState() == 10) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void sdkAgentFindsConnectsExchangesAndCloses() throws Exception {
        ISAFrameworkManagerV2 framework = ISAFrameworkManagerV2.Stub.asInterface(SAHost.bind(ISAFrameworkManagerV2.class.getName()));
        final List<IBinder.DeathRecipient> deaths = new ArrayList<>();
        // The death callback captures the recipient the framework links, so the test can later
        // simulate the client's death by calling binderDied.
        long clientId = framework.makeFrameworkConnection(9, SAHost.app().getPackageName(), new IDeathCallback.Stub() {
            @Override
            public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
                deaths.add(recipient);
            }
        }, Process.myPid(), null).getLong("clientId");
        String agentId = registerEchoAgent(framework, clientId);
        SAAccessoryStub stub = accessory("--name", "Gear SDK", "--services", "/system/echo", "--local", "127.0.0.32", "--hold", "30");
        awaitAttached("Gear SDK");

        EchoAgent agent = new EchoAgent(SAHost.app());
        agent.find();
        // The first peer found must belong to the profile the stub serves.
        SAPeerAgent peer = next(SAPeerAgent[].class)[0];
        assertEquals("/system/echo", peer.getProfileId());
        agent.connect(peer);
        SASocket socket = next(SASocket.class);
        final SAServicePeer.Connection out = stub.servicePeer().connection("/system/echo");
        assertTrue(out.isConnected());

        // Plain, compressed and uncompressed sends are each echoed back; the stub's third received
        // entry shows the uncompressed bytes arrived as sent.
        socket.send(104, "one".getBytes());
        assertEquals("one", next(String.class));
        socket.sendCompressed(104, "two two two two".getBytes());
        assertEquals("two two two two", next(String.class));
        socket.sendUncompressed(104, "three".getBytes());
        assertEquals("three", next(String.class));
        assertEquals("three", new String(out.received().get(2)));

        // The peer agent's certificate
        final LinkedBlockingQueue<Bundle> auth = new LinkedBlockingQueue<>();
        // A 0 return only accepts the request; the certificate arrives in the callback carrying
        // the same transaction id, 7.
        assertEquals(0, framework.authenticatePeerAgent(clientId, agentId, peer, new ISAPeerAgentAuthCallback.Stub() {
            @Override
            public void onPeerAgentAuthenticated(Bundle data) {
                auth.add(data);
            }
        }, 7));
        Bundle certificate = poll(auth);
        assertEquals(7, certificate.getLong("transactionId"));
        assertEquals(32, certificate.getByteArray("PEER_AGENT_KEY").length);

        // The app's agent closes; both ends lose the connection
        socket.close();
        // Closing the socket yields a "lost" event, and the stub's connection then ends as well.
        assertTrue(next(String.class).startsWith("lost"));
        await("close", () -> !out.isConnected());

        // The accessory asks; the agent is told and accepts; the accessory closes
        SAServicePeer.Connection in = stub.servicePeer().connect("/system/echo", Integer.parseInt(agentId), 104);
        // The socket of the connection the accessory asked for arrives through
        // onServiceConnectionResponse.
        SASocket accepted = next(SASocket.class);
        await("accepted", in::isConnected);
        in.send(104, "four".getBytes());
        assertEquals("four", next(String.class));
        assertTrue(accepted.isConnected());
        in.close();
        assertTrue(next(String.class).startsWith("lost"));

        // Sending on the closed connection fails
        String closed = String.valueOf(SAFrameworkUtils.getConnectionUid(peer.getAccessoryId(), peer.getPeerId(), agentId));
        assertTrue(framework.send(clientId, closed, 1, new byte[20], true, 0, 104, 0) != 0);

        // An agent of another profile: the accessory refuses it
        framework.registerComponent(clientId, new String(ECHO_AGENT).replace("/system/echo", "/system/other")
                .replace(EchoAgent.class.getName(), "com.example.Other").getBytes());
        String other = framework.getLocalAgentId(clientId, "com.example.Other").getString("agentId");
        final LinkedBlockingQueue<Bundle> responses = new LinkedBlockingQueue<>();
        ISAServiceConnectionCallback callback = new ISAServiceConnectionCallback.Stub() {
            @Override
            public void onConnectionResponse(Bundle data) {
                responses.add(data);
            }

            @Override
            public void onConnectionLost(Bundle data) {
                responses.add(data);
            }
        };
        // The refused connection never carries data, so onRead ignores what it gets.
        ISAServiceChannelCallback channel = new ISAServiceChannelCallback.Stub() {
            @Override
            public void onRead(Bundle data) {
            }
        };
        // A 0 return only accepts the request; the refusal arrives later in the callback, with a
        // non-zero errorcode and no connection id.
        assertEquals(0, framework.requestServiceConnection(clientId, other, peer, callback, channel));
        Bundle refused = poll(responses);
        assertTrue(refused.getInt("errorcode") != 0);
        assertTrue(TextUtils.isEmpty(refused.getString("connectionId")));

        // The client dies: its connection with the accessory ends
        assertEquals(0, framework.requestServiceConnection(clientId, agentId, peer, callback, channel));
        assertFalse(TextUtils.isEmpty(poll(responses).getString("connectionId")));
        final SAServicePeer.Connection last = stub.servicePeer().connection("/system/echo");
        assertTrue(last.isConnected());
        // The client's entry is already gone when binderDied returns, but the accessory's side
        // closes later, so it is awaited.
        deaths.get(0).binderDied();
        assertNull(SAFrameworkService.getClientele(clientId));
        await("closed by the client's death", () -> !last.isConnected());
    }
}

