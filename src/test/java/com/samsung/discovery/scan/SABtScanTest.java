/*
 * Checks that Bluetooth adapter and bond broadcasts sent through the app context reach discovery.
 * The test boots the host with the adapter on and binds the framework manager. Turning the adapter
 * off and on must close and then reopen the RFCOMM server socket. A device that is added and then
 * unbonded must be forgotten. Discovery's event codes are collected through a ResultReceiver into
 * a queue, and within polls each condition while pumping the host.
 */
package com.samsung.discovery.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.SAHost;
import com.samsung.discovery.connectivity.bt.SABtServerDevice;
import com.samsung.discovery.core.SADiscoveryCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** The adapter's and the bonds' broadcasts reach discovery (109, 125). */
@RunWith(RobolectricTestRunner.class)
public class SABtScanTest {
    private static final String ADDRESS = "00:11:22:33:44:5C";

    @After
    public void stop() {
        SAHost.stop();
    }

    /**
     * Pumps 20 ms per round until the condition holds or the wall-clock deadline passes. One final
     * check after the deadline lets a condition that became true during the last pump still count.
     */
    private static boolean within(long millis, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; SAHost.pump(20)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    @Test
    public void adapterAndBondEvents() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        SAHost.boot();
        SAHost.bind("com.samsung.accessory.api.ISAFrameworkManager");
        final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        // With a null handler, the ResultReceiver calls onReceiveResult on the sender's thread, so
        // the thread-safe queue is needed.
        SADiscoveryCore.getInstance().addReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int event, Bundle extras) {
                events.add(event);
            }
        });
        final SABtServerDevice server = SABtServerDevice.getDefaultBtServer(SADiscoveryCore.getDiscoveryHandler());
        // The listener must be open first, or the off step could not show it closing.
        assertTrue(within(5000, () -> server.getServerSocket() != null));

        // Bluetooth off: the RFCOMM listener closes; on again: it listens again
        SAHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(within(5000, () -> server.getServerSocket() == null));
        SAHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(within(5000, () -> server.getServerSocket() != null));

        // A Bluetooth device that is unpaired is forgotten
        SADiscoveryCore.getInstance().addDevice("Gear", ADDRESS, 2);
        // Event 101 confirms the device was added, and transport type 2 is what addDevice
        // recorded.
        assertTrue(within(5000, () -> events.contains(101)));
        assertEquals(2, SADiscoveryCore.getInstance().getDeviceTransportType(ADDRESS));
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        SAHost.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        // After the BOND_NONE broadcast, event 125 must arrive, and the transport type must then
        // read back as 0.
        assertTrue(within(5000, () -> events.contains(125)));
        assertEquals(0, SADiscoveryCore.getInstance().getDeviceTransportType(ADDRESS));
    }
}
