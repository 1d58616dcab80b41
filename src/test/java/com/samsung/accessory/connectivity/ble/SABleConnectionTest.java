package com.samsung.accessory.connectivity.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.SAConnectivityManager;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.accessory.transport.SATransportManager;
import com.samsung.accessory.utils.SAFrameworkUtils;
import com.samsung.discovery.core.SAAccessoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app connects a BLE accessory (the stand-in behind a GATT server) over Robolectric's GATT and
 * attaches it. The test is the radio between them: it carries the app's characteristic writes to
 * the accessory and the accessory's frames back as notifications, in chunks of the agreed MTU.
 */
@RunWith(RobolectricTestRunner.class)
public class SABleConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:0B";
    /** The accessory's MTU: the link's, as it is smaller than the 512 the app asks for. */
    private static final int MTU = 64;
    private final ExecutorService mAccessory = Executors.newSingleThreadExecutor();
    /** The chunks the app wrote, as they reach the accessory. */
    private final BlockingQueue<byte[]> mWritten = new LinkedBlockingQueue<>();
    private volatile int mLongestWrite;
    private final List<String> mBroadcasts = new ArrayList<>();

    @Before
    public void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setName("Gear BLE");
        SAHost.boot();
        SAHost.pump(300);
        for (String action : new String[] {SAAccessoryManager.ACTION_ACCESSORY_ATTACHED_EVENT,
                SAAccessoryManager.ACTION_ACCESSORY_DETACHED_EVENT}) {
            SAHost.app().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mBroadcasts.add(action);
                }
            }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @After
    public void stop() {
        mAccessory.shutdownNow();
        SAHost.stop();
    }

    private static UUID uuid(String value) {
        return UUID.fromString(value);
    }

    /** The app's GATT callback behind the radio: the app's writes go to the accessory. */
    private BluetoothGattCallback radio(final BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                app.onMtuChanged(gatt, Math.min(mtu, MTU), status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] chunk = characteristic.getValue().clone();
                mLongestWrite = Math.max(mLongestWrite, chunk.length);
                mWritten.add(chunk);
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        };
    }

    /** What the app wrote, as the accessory reads it. */
    private InputStream fromApp() {
        return new InputStream() {
            private byte[] mChunk = new byte[0];
            private int mPos;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    while (mPos == mChunk.length) {
                        mChunk = mWritten.take();
                        mPos = 0;
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                int n = Math.min(len, mChunk.length - mPos);
                System.arraycopy(mChunk, mPos, b, off, n);
                mPos += n;
                return n;
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                read(one, 0, 1);
                return one[0] & 0xFF;
            }
        };
    }

    /** Each frame of the accessory reaches the app as notifications of its read characteristic. */
    private static OutputStream toApp(final BluetoothGatt gatt, final BluetoothGattCallback app,
            final BluetoothGattCharacteristic read) {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                for (int i = off; i < off + len; i += MTU - 3) {
                    read.setValue(Arrays.copyOfRange(b, i, Math.min(off + len, i + MTU - 3)));
                    app.onCharacteristicChanged(gatt, read);
                }
            }
        };
    }

    /** Whether the app broadcast the action (since the start) within 10 s. */
    private boolean broadcast(String action) {
        for (long end = System.currentTimeMillis() + 10000; !mBroadcasts.contains(action) && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
        }
        return mBroadcasts.contains(action);
    }

    @Test
    public void accessoryAttachesOverGatt() throws Exception {
        SAHost.app().sendBroadcast(new Intent("android.accessory.device.action.CONNECT")
                .putExtra("EXTRA_TRANSPORT_TYPE", 4).putExtra("EXTRA_TRANSPORT_ADDRESS", ADDRESS));
        // The platform's auto connection connects the GATT
        BluetoothGatt gatt = null;
        for (long end = System.currentTimeMillis() + 8000; gatt == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(50);
            gatt = SAGattHolder.INSTANCE.getBluetoothGatt(ADDRESS);
        }
        assertNotNull(gatt);

        // The accessory's service: notifications on the read characteristic, writes without response
        BluetoothGattService service = new BluetoothGattService(uuid("00001a1a-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(uuid("fc1cff08-71f1-887f-c5fa-a19b3dca3232"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
        read.addDescriptor(cccd);
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fc1cff07-71f1-887f-c5fa-a19b3dca3233"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(read);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(radio(app));
        shadowOf(gatt).notifyConnection(ADDRESS);

        // Services discovered, MTU agreed, notifications on: the link is open, the accessory speaks
        for (long end = System.currentTimeMillis() + 5000; cccd.getValue() == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(20);
        }
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue()));
        final InputStream in = fromApp();
        final OutputStream out = toApp(gatt, app, read);
        mAccessory.submit(() -> new SAAccessoryStub(new String[] {"--link", "ble", "--pd", "server", "--name", "Gear BLE",
                "--product", "SM-R4", "--services", "/system/stub"}).run(in, out));

        // Peer description, authentication and capability exchange in MTU chunks: attached
        assertTrue(broadcast(SAAccessoryManager.ACTION_ACCESSORY_ATTACHED_EVENT));
        SAFrameworkAccessory listed = SAAccessoryManager.getInstance().getAccessory(ADDRESS, 4);
        assertNotNull(listed);
        assertEquals("Gear BLE", listed.getFriendlyName());
        assertEquals(774, listed.getVersion());
        assertEquals(MTU - 3, mLongestWrite);
        // The live link is known as a BLE one, with room for payload
        SAConnectivityManager connectivity = SAConnectivityManager.getInstance();
        assertEquals(4, connectivity.getConnectionType(listed.getId()));
        assertTrue(connectivity.getPayloadLimit(4) > 0);

        // A payload that fills a notification has its CRC in the next one: checked, not read as a header
        byte[] frame = new byte[MTU - 1];
        frame[0] = frame[1] = (byte) (MTU - 5);
        Arrays.fill(frame, 2, MTU - 3, (byte) 0xFF);
        int crc = SAFrameworkUtils.computeCrc(frame, 2, MTU - 5);
        frame[MTU - 3] = (byte) (crc >> 8);
        frame[MTU - 2] = (byte) crc;
        out.write(frame);
        SAHost.pump(2000);
        assertFalse(mBroadcasts.contains(SAAccessoryManager.ACTION_ACCESSORY_DETACHED_EVENT));

        // The accessory goes out of range: the link is lost, the accessory detached
        app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(broadcast(SAAccessoryManager.ACTION_ACCESSORY_DETACHED_EVENT));
        assertNull(SAAccessoryManager.getInstance().getAccessoryById(listed.getId()));
    }

    /** The app as BLE peripheral: stopping its listener closes the GATT server that starting it opened. */
    @Test
    public void serverListenerClosesItsGattServer() throws Exception {
        assertTrue(SATransportManager.getInstance().startListening(4));
        Field field = SABleServerListener.class.getDeclaredField("mBluetoothGattServer");
        field.setAccessible(true);
        BluetoothGattServer server = (BluetoothGattServer) field.get(SABleServerListener.getInstance());
        SATransportManager.getInstance().stopListening(4);
        assertTrue(shadowOf(server).isClosed());
    }
}
