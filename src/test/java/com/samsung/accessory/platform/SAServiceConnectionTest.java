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
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.SAAccessory;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.session.SASessionManager;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.accessory.stub.SAServicePeer;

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
    private static final String AGENT = "com.example.agent";
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();

    @Before
    public void start() {
        ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        SAHost.boot();
        SAHost.pump(300);
    }

    @After
    public void stop() {
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    private SAAccessoryStub accessory(String... args) {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList("--services", "/system/stub", "--wait", "5"));
        final SAAccessoryStub accessory = new SAAccessoryStub(all.toArray(new String[0]));
        mAccessories.submit((java.util.concurrent.Callable<Integer>) accessory::run);
        return accessory;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            SAHost.pump(20);
        }
    }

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
        ISAFrameworkManager framework = ISAFrameworkManager.Stub.asInterface(SAHost.bind(ISAFrameworkManager.class.getName()));
        SAPlatformPermissionUtils.registerPermissionGranted(AGENT);
        final long clientId = framework.makeFrameworkConnection(AGENT, new Results(), 0, new Bundle());
        String local = framework.registerComponent(clientId, agentDescription("/system/stub"));
        SAAccessoryStub stub = accessory("--name", "Gear SC", "--local", "127.0.0.31", "--hold", "30");

        // Attached and its services known
        final List<SAAccessory> attached = new ArrayList<>();
        await("attached accessory", () -> {
            try {
                attached.addAll(framework.getAttachedDevices(clientId, 255));
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
            return !attached.isEmpty();
        });
        assertEquals("Gear SC", attached.get(0).getName());
        long acc = attached.get(0).getId();
        Results capex = new Results();
        framework.initiateCapabilityExchange(clientId, agentDescription("/system/stub"), -1, capex);
        assertEquals(1, capex.next(102).getInt("Size"));
        List<SAServiceDescription> services = framework.getServicesSupported(clientId, acc);
        assertEquals("/system/stub", services.get(0).getProfileId());
        String peer = services.get(0).getComponentId().trim();

        // The client connects: each channel has its session on both ends
        Results setup = new Results();
        Results channel = new Results();
        Results events = new Results();
        assertTrue(framework.createServiceConnection(clientId, acc, local, peer, setup, Arrays.asList("104"),
                Arrays.asList((ResultReceiver) channel), events));
        String connectionId = setup.next(100).getString("android.accessory.consumer.ServiceConnectionId");
        final SAServicePeer.Connection out = stub.servicePeer().connection("/system/stub");
        assertTrue(out.isConnected());
        final long session = out.sessions().get(0);
        assertNotNull(SASessionManager.getInstance().getSession(acc, session));

        // Data written comes back, in the clear and encrypted
        assertTrue(framework.write(clientId, 104, connectionId, frame(0, "hello"), 0, 6));
        assertArrayEquals("hello".getBytes(), channel.read());
        assertTrue(framework.write(clientId, 104, connectionId, frame(0x04, "secret"), 0, 7));
        assertArrayEquals("secret".getBytes(), channel.read());
        assertArrayEquals("secret".getBytes(), out.received().get(1));

        // Agent authentication: the accessory's certificate, decrypted
        Results auth = new Results();
        assertTrue(framework.sendAppAuthenticateRequest(clientId, local, peer, "/system/stub", acc, auth));
        assertEquals(32, auth.next(6).getByteArray("PEER_AGENT_KEY").length);

        // The client closes: the sessions go
        assertTrue(framework.closeServiceConnection(clientId, connectionId));
        await("close", () -> !out.isConnected() && SASessionManager.getInstance().getSession(acc, session) == null);

        // The accessory asks; the client answers and the data flows the other way
        SAServicePeer.Connection in = stub.servicePeer().connect("/system/stub", Integer.parseInt(local), 104);
        Intent[] indication = new Intent[1];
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
        assertFalse(framework.serviceConnectionResponse(clientId, acc, peer, local, true, Arrays.asList("104"),
                Arrays.asList((ResultReceiver) incoming), inEvents).isEmpty());
        await("accepted", in::isConnected);
        in.send(104, "ping".getBytes());
        assertArrayEquals("ping".getBytes(), incoming.read());
        final long inSession = in.sessions().get(0);
        assertNotNull(SASessionManager.getInstance().getSession(acc, inSession));

        // The accessory closes it
        in.close();
        inEvents.next(300);
        await("release", () -> SASessionManager.getInstance().getSession(acc, inSession) == null);
    }
}
