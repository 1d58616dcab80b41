/*
 * Tests the app's Bluetooth discovery paths. The app connects out to a bonded accessory, and an
 * accessory connects in to the app's listener. The tests also cover connection errors and a scale
 * sending data to a second listener. start shadows an enabled adapter with two bonded devices,
 * boots the app and registers a ResultReceiver that queues error bundles for reported(). Each
 * accessory side is an SAAccessoryStub run on a thread pool against a shadow socket's stream pair.
 * Meanwhile the test thread pumps the app and polls the accessory manager, the broadcast list or
 * the error queue until a deadline.
 */
package com.samsung.discovery.connectivity.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.discovery.core.SAAccessoryManager;
import com.samsung.discovery.core.SADiscoveryCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app reaches a bonded accessory over RFCOMM (Robolectric's Bluetooth sockets). */
@RunWith(RobolectricTestRunner.class)
public class SABtClientDeviceTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String ADDRESS2 = "00:11:22:33:44:77";
    /**
     * Runs the SAAccessoryStub sides; shutdownNow in stop interrupts them.
     */
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();
    /**
     * Holds the extras of event 111 only, filled by the receiver added in start.
     */
    private final BlockingQueue<Bundle> mErrors = new LinkedBlockingQueue<>();
    private BluetoothDevice mDevice;
    private BluetoothDevice mDevice2;

    @Before
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:00:01");
        mDevice = adapter.getRemoteDevice(ADDRESS);
        shadowOf(mDevice).setName("Gear BT");
        mDevice2 = adapter.getRemoteDevice(ADDRESS2);
        shadowOf(mDevice2).setName("Gear In");
        // Both devices are bonded; connectErrors relies on an address outside this set, and the
        // scale device is never added.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(mDevice, mDevice2)));
        SAHost.boot();
        // This gives boot's queued work 300 ms on the loopers before the discovery receiver is
        // added.
        SAHost.pump(300);
        SADiscoveryCore.getInstance().addReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int event, Bundle extras) {
                if (event == 111) {
                    mErrors.add(extras);
                }
            }
        });
    }

    @After
    public void stop() {
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    private static void connect(String address) {
        // Transport type 2 is the same value the tests later look accessories up by and read back
        // as connectivity flags.
        SAHost.app().sendBroadcast(new Intent("android.accessory.device.action.CONNECT")
                .putExtra("EXTRA_TRANSPORT_TYPE", 2).putExtra("EXTRA_TRANSPORT_ADDRESS", address));
        SAHost.pump(100);
    }

    /** The RFCOMM socket the app connects with (Robolectric hands out one). */
    private BluetoothSocket socket() throws Exception {
        return socket(mDevice);
    }

    private static BluetoothSocket socket(BluetoothDevice device) throws Exception {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("a49eb41e-cb06-495c-9f4f-bb80a90cdf00"));
        // The shadow socket carries no remote device of its own, so mDevice is set on it by
        // reflection.
        ReflectionHelpers.setField(socket, "mDevice", device);
        return socket;
    }

    private Future<Integer> accessory(BluetoothSocket socket, String... args) {
        final ShadowBluetoothSocket shadow = shadowOf(socket);
        // The stub reads what the app writes through the output sink and writes into the input
        // feeder, so its bytes arrive on the app's input stream.
        return mAccessories.submit(() -> new SAAccessoryStub(args).run(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()));
    }

    private static Intent broadcast(String action, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while checks at least once, and every pass rescans all broadcasts sent so far, so
        // an intent sent earlier in the test still matches.
        do {
            for (Intent intent : shadowOf(SAHost.app()).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            SAHost.pump(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private boolean reported(int error, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // This drains the queued errors, skipping other codes, and returns true on the first
            // match; it returns false only after the deadline.
            for (Bundle b; (b = mErrors.poll()) != null; ) {
                if (b.getInt("android.accessory.device.extra.Error") == error) {
                    return true;
                }
            }
            SAHost.pump(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void bondedAccessoryAttachesAndDetaches() throws Exception {
        Future<Integer> accessory = accessory(socket(), "--pd", "legacy", "--name", "Gear BT", "--product", "SM-R2",
                "--address", ADDRESS, "--hold", "3", "--auth", "local");
        connect(ADDRESS);

        // Peer description (F2 on the legacy UUID), then attached on the RFCOMM link
        SAFrameworkAccessory listed = null;
        // This polls for up to 12 s until the accessory manager lists the address on transport 2.
        for (long end = System.currentTimeMillis() + 12000; listed == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
            listed = SAAccessoryManager.getInstance().getAccessory(ADDRESS, 2);
        }
        assertNotNull(listed);
        assertEquals("Gear BT", listed.getFriendlyName());
        assertEquals(2, listed.getConnectivityFlags());
        assertEquals(512, listed.getVersion());

        // The stub's exit status, 0 on its success, must arrive within 10 s.
        assertEquals(0, (int) accessory.get(10, TimeUnit.SECONDS));
        // The accessory dropped the socket: detached (no broadcast before the capability exchange)
        long id = listed.getId();
        // This looks the accessory up by id until it is gone, for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; listed != null && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
            listed = SAAccessoryManager.getInstance().getAccessoryById(id);
        }
        assertEquals(null, listed);
    }

    /**
     * The accessory connects to the app's listener on the first UUID; the app connects back on the
     * second and runs the binary peer description (F1) there; the accessory, as the side that
     * connected, opens the legacy capability connection, and is attached.
     */
    @Test
    public void accessoryConnectsToTheListener() throws Exception {
        android.bluetooth.BluetoothServerSocket server = null;
        // The listener socket appears only after boot work runs, so it is polled for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; server == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
            server = SABtServerDevice.getDefaultBtServer(SADiscoveryCore.getDiscoveryHandler()).getServerSocket();
        }
        // The stub is attached to the RFCOMM socket for mDevice2 before the inbound connection is
        // signalled, so it is already serving when the app connects back.
        Future<Integer> accessory = accessory(socket(mDevice2), "--name", "Gear In", "--product", "SM-R3", "--hold", "3", "--auth", "local");
        // deviceConnected hands the app's accept a socket, which is given its remote device by
        // reflection like the outgoing ones.
        ReflectionHelpers.setField(shadowOf(server).deviceConnected(mDevice2), "mDevice", mDevice2);

        SAFrameworkAccessory listed = null;
        for (long end = System.currentTimeMillis() + 12000; listed == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
            listed = SAAccessoryManager.getInstance().getAccessory(ADDRESS2, 2);
        }
        assertNotNull(listed);
        assertEquals(518, listed.getVersion());
        // The accessory made the link: it opens the capability connection, and is attached
        for (long end = System.currentTimeMillis() + 3000; listed.getState() != 10 && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
        }
        assertEquals(10, listed.getState());
        assertEquals(0, (int) accessory.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectErrors() throws Exception {
        // An address that is not bonded
        connect("66:77:88:99:AA:BB");
        assertTrue(reported(-1879048171, 8000));

        // A connect that never completes: the 45 s timer closes the socket
        shadowOf(socket()).blockConnect();
        connect(ADDRESS);
        SAHost.pump(5000);
        // After 5 s of pumping, advancing the main looper by 45 s fires the timer without waiting
        // that long in real time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(45));
        assertTrue(reported(-1610612726, 3000));
    }

    /** A scale named EI-HS10 connects to the listener the app's start opened on the second UUID. */
    @Test
    public void scaleDataIsBroadcast() throws Exception {
        BluetoothDevice scale = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(scale).setName("EI-HS10");
        android.bluetooth.BluetoothServerSocket server = null;
        for (long end = System.currentTimeMillis() + 5000; server == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
            // This listener comes from SAPeerDescriptionServer, not from the SABtServerDevice
            // listener used for accessories.
            server = SAPeerDescriptionServer.getDefaultBtServer(SADiscoveryCore.getDiscoveryHandler()).getServerSocket();
        }
        BluetoothSocket socket = shadowOf(server).deviceConnected(scale);
        ReflectionHelpers.setField(socket, "mDevice", scale);
        // Bytes written to the feeder become the app's input, and what the app writes is read back
        // from the sink.
        java.io.OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        java.io.InputStream fromApp = shadowOf(socket).getOutputStreamSink();

        // Session open: the app accepts it
        toApp.write(new byte[] {0x7e, 0x20, (byte) 0xff, 0x00, 0x04, 0x60, (byte) 0x83, 0x0a, 0x01, 0x7e});
        byte[] accepted = new byte[10];
        // readFully blocks until exactly 10 reply bytes arrive; only the seventh byte is checked.
        new java.io.DataInputStream(fromApp).readFully(accepted);
        assertEquals((byte) 0x83, accepted[6]);

        // Data: broadcast to the health package with its permission
        toApp.write(new byte[] {0x7e, 0x20, 0x01, 0x00, 0x03, 0x60, 0x11, 0x22, 0x7e});
        // This polls the sent broadcasts for up to 5 s for the scale data action.
        Intent data = broadcast("android.accessory.service.action.SCALE_DATA_IND", 5000);
        assertNotNull(data);
        assertEquals("com.sec.android.service.health", data.getPackage());
        assertNotNull(data.getByteArrayExtra("SCALE_DATA"));
    }
}
