/*
 * Checks SACodec.decompressData on a deflate stream written at offset 9 of a larger array: the
 * returned buffer keeps offset 9 and holds the 5000 inflated bytes, and a truncated stream or one
 * with a changed byte gives null.
 */
package com.samsung.accessory.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.samsung.accessory.utils.buffer.SABuffer;

import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the pool and messages need no app start
public class SACodecTest {
    @Test
    public void decompressKeepsTheOffsetAndRejectsCorruptData() {
        byte[] plain = new byte[5000];
        Arrays.fill(plain, (byte) 'q');
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] packet = new byte[6000];
        // The compressed stream starts at index 9; deflate returns its length, which bounds the
        // decompress input.
        int len = deflater.deflate(packet, 9, packet.length - 9);
        deflater.end();

        SABuffer out = SACodec.decompressData(packet, 9, len);
        assertEquals(9, out.getOffset());
        assertEquals(5000, out.getPayloadLength());
        assertArrayEquals(plain, out.extractPayload());

        // Only the first half of the stream, so the stream never ends.
        assertNull(SACodec.decompressData(packet, 9, len / 2));
        // Byte 10 is the second byte of the stream; changing it breaks the data.
        packet[10] ^= 0x55;
        assertNull(SACodec.decompressData(packet, 9, len));
    }
}
