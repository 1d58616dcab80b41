/*
 * Checks how BLE links are set up and kept by driving Robolectric's shadow GATT in place of a
 * radio. Each test boots the host with Bluetooth enabled and stops it afterwards. The test then
 * plays connection callbacks into the GATT objects that the code under test opens, and covers
 * three cases: a link that keeps failing, a GATT opened by the platform's auto connection, and a
 * sticky connection that is dropped. nextGatt waits by polling the GATT holder, keyed by address,
 * while pumping the host. onDiscoveryThread posts calls to the discovery handler and blocks until
 * they have run, so they run on the same thread as the reconnections.
 */
package com.samsung.discovery.core.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IConnectionEventListener;
import com.samsung.accessory.connectivity.SAConnectivityManager;
import com.samsung.accessory.connectivity.ble.SABleAccessory;
import com.samsung.accessory.connectivity.ble.SABleConnection;
import com.samsung.accessory.connectivity.ble.SAGattHolder;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.android.sdk.accessorymanager.SamAccessoryManager;
import com.samsung.android.sdk.accessorymanager.SamAccessoryManagerTest;
import com.samsung.discovery.core.SADiscoveryCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** BLE links on Robolectric's GATT: a GATT error is retried; a dropped device is connected again. */
@RunWith(RobolectricTestRunner.class)
public class SAAutoConnectionManagerTest {
    /**
     * Each scenario uses its own address, so one scenario's GATT in the holder never answers
     * another scenario's nextGatt.
     */
    private static final String RETRIED = "00:11:22:33:44:01";
    private static final String PLATFORM_AC = "00:11:22:33:44:02";
    private static final String TIMER_AC = "00:11:22:33:44:03";

    @Before
    public void start() {
        // The adapter is enabled before SAHost.boot, so the boot runs with Bluetooth on; the 300
        // ms pump lets the boot's posted work run before the test starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SAHost.boot();
        SAHost.pump(300);
    }

    @After
    public void stop() {
        SAHost.stop();
    }

    /** The next GATT connected for the address (a new object after previous). */
    private static BluetoothGatt nextGatt(String address, BluetoothGatt previous) {
        // Polls for up to 5 s of uptime, pumping 20 ms per round. It returns null on timeout, so
        // the caller's assertNotNull reports the failure. The identity check against previous
        // separates a reconnection's new GATT from the old one that is still held.
        long end = SystemClock.uptimeMillis() + 5000;
        while (SystemClock.uptimeMillis() < end) {
            BluetoothGatt gatt = SAGattHolder.INSTANCE.getBluetoothGatt(address);
            if (gatt != null && gatt != previous) {
                return gatt;
            }
            SAHost.pump(20);
        }
        return null;
    }

    /**
     * Runs the step on the discovery thread, where the app's callers (SADiscoveryNative) run it and
     * where its reconnections run, and waits for it.
     */
    private static void onDiscoveryThread(Runnable step) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // If step throws, countDown is never reached, so the await times out and the assertTrue
        // fails after 5 s.
        SADiscoveryCore.getDiscoveryHandler().post(() -> {
            step.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void gattErrorRetriesAndDroppedDeviceReconnects() throws Exception {
        // A GATT internal error (0x85) is retried four times; the fifth fails the link
        final BlockingQueue<int[]> states = new LinkedBlockingQueue<>();
        SABleAccessory accessory = new SABleAccessory(RETRIED);
        accessory.setId(7);
        SABleConnection.obtain().connect(accessory, new IConnectionEventListener() {
            @Override
            public int onMessageReceived(long connectionId, SABuffer buffer) {
                return 0;
            }

            @Override
            public void onMessageDispatched(long connectionId, long msgId, SAMessageItem item, int result) {
            }

            @Override
            public void onConnectionStateChanged(long connectionId, int state, int reason) {
                states.add(new int[] {state, reason});
            }
        });
        BluetoothGatt gatt = null;
        // Each of the five rounds waits for a fresh GATT, checks that the listener has heard
        // nothing yet (so the retries stay silent), then injects status 0x85 with
        // STATE_DISCONNECTED. Only the fifth injection should produce an event.
        for (int attempt = 0; attempt < 5; attempt++) {
            gatt = nextGatt(RETRIED, gatt);
            assertNotNull("attempt " + attempt, gatt);
            assertTrue(states.isEmpty());
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0x85, BluetoothProfile.STATE_DISCONNECTED);
        }
        // Waits up to 5 s for the single state change that the fifth failure reports, and checks
        // its state and reason codes exactly.
        int[] failed = states.poll(5, TimeUnit.SECONDS);
        assertNotNull(failed);
        assertEquals(3, failed[0]);
        assertEquals(-1610612729, failed[1]);

        // Platform auto connection (mode 4): the GATT connected by the platform becomes the link,
        // set up on its service (notifications enabled)
        onDiscoveryThread(() -> SADiscoveryCore.getInstance().connectDevice(PLATFORM_AC, 4, 4));
        BluetoothGatt acGatt = nextGatt(PLATFORM_AC, null);
        assertNotNull(acGatt);
        // Builds the shape of service the link setup looks for: a notify characteristic carrying
        // the standard client characteristic configuration descriptor (0x2902), and a
        // write-without-response characteristic.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("00001a1a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(
                UUID.fromString("fc1cff08-71f1-887f-c5fa-a19b3dca3232"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("fc1cff07-71f1-887f-c5fa-a19b3dca3233"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The shadow offers the service to service discovery and allows notifications on read.
        // notifyConnection then reports the link as connected, which starts discovery and the
        // descriptor write.
        shadowOf(acGatt).addDiscoverableService(service);
        shadowOf(acGatt).allowCharacteristicNotification(read);
        shadowOf(acGatt).notifyConnection(PLATFORM_AC);
        // Read straight after the connection notice, while the device is still in progress; its id
        // is used below to find the connection.
        SAFrameworkAccessory requested = SADiscoveryCore.getDeviceInProgress(PLATFORM_AC);
        assertNotNull(requested);
        long end = SystemClock.uptimeMillis() + 5000;
        // Waits up to 5 s until services are discovered and the descriptor has a value. A written
        // descriptor value is the sign that notifications were enabled.
        while (SystemClock.uptimeMillis() < end && (acGatt.getServices().isEmpty()
                || read.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue() == null)) {
            SAHost.pump(20);
        }
        assertEquals(1, acGatt.getServices().size());
        assertNotNull(SAConnectivityManager.getInstance().getConnection(requested.getId()));
        assertNotNull(read.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue());

        // An admin client connects in the sticky mode: after a drop and the back-off (1 s) the
        // device is connected again (121)
        SamAccessoryManagerTest.installClient(true);
        SamAccessoryManagerTest.manager().connect(TIMER_AC, SamAccessoryManager.TRANSPORT_BLE,
                SamAccessoryManager.ASSISTMODE_STICKY);
        BluetoothGatt first = nextGatt(TIMER_AC, null);
        assertNotNull(first);
        // The detach is handled on the discovery thread, as a real drop would be. nextGatt(first)
        // then waits, with room to spare, through the 1 s back-off for a GATT different from
        // first.
        onDiscoveryThread(() -> SADiscoveryCore.getInstance().handleDeviceDetached(new SABleAccessory(TIMER_AC)));
        BluetoothGatt second = nextGatt(TIMER_AC, first);
        assertNotNull(second);
        // A requested disconnect: the next drop (back-off now 2 s) is not followed by a reconnection
        onDiscoveryThread(() -> {
            SADiscoveryCore.getInstance().disconnectDevice(TIMER_AC, 4);
            SADiscoveryCore.getInstance().handleDeviceDetached(new SABleAccessory(TIMER_AC));
        });
        // Pumps 2.5 s, past the 2 s back-off. assertSame then shows that no new GATT replaced
        // second.
        SAHost.pump(2500);
        assertSame(second, SAGattHolder.INSTANCE.getBluetoothGatt(TIMER_AC));
    }
}
