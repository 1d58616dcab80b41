/*
 * Checks the CRC-16 helper against its check value, then the frame that updateConnectivityData
 * builds around a 5-byte payload once CRC is enabled on a Wi-Fi connection.
 */
package com.samsung.accessory.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.samsung.accessory.connectivity.ip.SAWifiConnection;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.SAFrameworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // framing needs no app start
public class SAConnectionCrcTest {

    @Test
    public void linkFrameCarriesTheCrcsTheReadersCheck() {
        // CRC-16, polynomial 0x1021, initial 0xFFFF: its check value
        assertEquals(0x29B1, SAFrameworkUtils.computeCrc("x123456789".getBytes(), 1, 9));

        SAConnection conn = SAWifiConnection.obtain();
        conn.setCrcEnabled(0x201, (byte) 0);
        SAMessage msg = SAMessage.createToSendDataPacket(1, 5, 5);
        msg.setPayloadDataRange("hello".getBytes(), 0, 0, 5);
        conn.updateConnectivityData(msg, 1);

        // LEN(2) | CRC(LEN)(2) | FRAME | CRC(FRAME)(2), big-endian, as the Wi-Fi / BT / relay readers take it
        byte[] f = new byte[msg.getPayloadLength()];
        msg.getPayloadDataRange(0, f, 0, f.length);
        // 2 length bytes + 2 length-CRC bytes + 5 payload bytes + 2 payload-CRC bytes = 11.
        assertEquals(11, f.length);
        // The length field counts the payload only (5), not the CRCs around it.
        assertEquals(5, ((f[0] & 0xFF) << 8) | (f[1] & 0xFF));
        assertEquals(SAFrameworkUtils.computeCrc(f, 0, 2), ((f[2] & 0xFF) << 8) | (f[3] & 0xFF));
        // The last two bytes hold the CRC over bytes 4 to 8, the payload.
        int payloadCrc = ((f[9] & 0xFF) << 8) | (f[10] & 0xFF);
        assertEquals(SAFrameworkUtils.computeCrc(f, 4, 5), payloadCrc);
        // Flips the low bit of the third payload byte; recomputing over the changed payload must
        // no longer match the stored CRC.
        f[6] ^= 0x01;
        assertNotEquals("a flipped bit is caught", SAFrameworkUtils.computeCrc(f, 4, 5), payloadCrc);
    }
}
