/*
 * Tests SABufferPool and SABuffer. It covers taking pooled buffers, recycling them for reuse and
 * allocating exact sizes. It also covers copying a payload window into and out of a frame that has
 * a header offset in front of it.
 */
package com.samsung.accessory.utils.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the pool and messages need no app start
public class SABufferPoolTest {
    @Test
    public void obtainRecycleAndExactSizes() {
        // Clearing first keeps arrays left by other tests from being the one obtain hands back
        // below.
        SABufferPool.clearCache(100);
        SABuffer buf = SABufferPool.obtain(100);
        assertEquals(100, buf.getLength());
        assertEquals(0, buf.getOffset());
        assertEquals(100, buf.getPayloadLength());
        // The backing array may be larger than the requested length; only a lower bound of 100 is
        // required.
        assertTrue(buf.getBufferLength() >= 100);
        byte[] array = buf.getBuffer();
        assertTrue(buf.recycle());
        assertFalse(buf.recycle()); // never pooled twice
        // Asking for one byte less than the recycled array's capacity makes that same array fit,
        // so getting it back shows recycle returned it to the pool.
        assertSame(array, SABufferPool.obtain(buf.getBufferLength() - 1).getBuffer());

        SABuffer exact = SABufferPool.obtainExact(100);
        assertEquals(100, exact.getBuffer().length);
        byte[] raw = new byte[37];
        assertTrue(SABufferPool.recycle(raw));
        assertSame(raw, SABufferPool.obtainExact(37).getBuffer());
        // The pooled raw array was taken by the previous call, so a second request of the same
        // size gets a different array.
        assertNotSame(raw, SABufferPool.obtainExact(37).getBuffer());

        assertFalse(SABufferPool.recycle(new byte[0x200001])); // above the chunk limit
        // This pools a 64-byte array so the clear below has something to drop before the dump must
        // report zero cached.
        SABufferPool.recycle(new byte[64]);
        SABufferPool.clearCache(100);
        assertTrue(SABufferPool.dump().contains("cached 0 "));
    }

    @Test
    public void payloadWindowCopies() throws SaBufferException {
        byte[] payload = {1, 2, 3, 4, 5};
        // A header of 2 gives length 7 = 2 + 5 with the payload at offset 2, so payload byte 3
        // (index 2) sits at buffer index 4.
        SABuffer frame = SABufferPool.wrapPayload(payload, 2);
        assertEquals(7, frame.getLength());
        assertEquals(2, frame.getOffset());
        assertEquals(5, frame.getPayloadLength());
        assertEquals(3, frame.getBuffer()[4]);
        assertArrayEquals(payload, frame.extractPayload());

        // Offset 3 with payload length 3 selects buffer indices 3 to 5, the payload bytes 2, 3 and
        // 4; extractPayloadBuffer copies them into a new buffer starting at offset 0.
        frame.setOffset(3);
        frame.setPayloadLength(3);
        SABuffer extracted = frame.extractPayloadBuffer();
        assertEquals(0, extracted.getOffset());
        assertEquals(3, extracted.getLength());
        assertArrayEquals(new byte[] {2, 3, 4}, extracted.extractPayload());

        SABuffer target = SABufferPool.obtainExact(4);
        // This copies 4 bytes of payload starting at index 1, which exactly fills the 4-byte
        // target.
        target.extractFrom(payload, 1, 4);
        assertArrayEquals(new byte[] {2, 3, 4, 5}, target.extractPayload());
        try {
            target.extractFrom(payload, 0, 5);
            fail("5 bytes do not fit a 4-byte buffer");
        } catch (SaBufferException expected) {
        }
    }
}
