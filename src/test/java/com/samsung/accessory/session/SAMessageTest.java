/*
 * Robolectric tests of SAMessage's payload as a window of offset and length over a larger buffer.
 * Moving the offset back uncovers bytes in front of the payload, as headers need, and resizing
 * moves the end; reads outside the window throw. Fragmenting splits the payload into messages that
 * carry the original's session, priority, transaction and reliability, and copies must keep their
 * bytes after the original is changed or recycled.
 */
package com.samsung.accessory.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the pool and messages need no app start
public class SAMessageTest {
    @Test
    public void headersMoveTheOffsetAroundThePayload() {
        // A payload length of zero yields no message at all.
        assertNull(SAMessage.createToSendDataPacket(1, 5, 0));

        SAMessage msg = SAMessage.createToSendDataPacket(1, 5, 4);
        msg.setPayloadDataRange("abcd".getBytes(), 0, 0, 4);
        int length = msg.getLength();
        int offset = msg.getOffset();
        assertEquals(5, msg.getSessionId());
        assertEquals(4, msg.getPayloadLength());

        // as the link adds a 2-byte length field, a 2-byte length CRC and a 2-byte trailer
        msg.decrementOffset(4);
        assertEquals(offset - 4, msg.getOffset());
        // Moving the offset back by 4 makes the payload 4 bytes longer at the front, so the old
        // first byte 'a' is now at index 4.
        assertEquals(8, msg.getPayloadLength());
        assertEquals('a', msg.getPayloadData(4));
        msg.setPayloadData(0, (byte) 0);
        msg.resizePayload(2);
        // After resizing to 2 more bytes, index 9 lies at buffer position (offset - 4) + 9 =
        // offset + 5.
        msg.setPayloadData(9, (byte) 0x7F);
        assertEquals(0x7F, msg.getPayload().getBuffer()[offset + 5]);
        // getLength stays the same while the window moves, so it does not follow the payload
        // length.
        assertEquals(length, msg.getLength());

        msg.incrementOffset(4);
        msg.resizePayload(-2);
        assertEquals(offset, msg.getOffset());
        // Restoring the offset leaves "abcd" untouched; the zero written at index 0 fell in the
        // header area in front of it.
        assertEquals("bcd", msg.createStringFromPayload(1, 3));
        byte[] dst = new byte[2];
        msg.getPayloadDataRange(2, dst, 0, 2);
        assertArrayEquals("cd".getBytes(), dst);
        try {
            msg.getPayloadData(4);
            fail("reads stop at the payload's end");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            msg.getPayloadDataRange(3, dst, 0, 2);
            fail("ranges stop at the payload's end");
        } catch (IndexOutOfBoundsException expected) {
        }

        SAMessage old = new SAMessage(7);
        old.setPayload("xyz".getBytes());
        // An empty array does not replace the payload already set.
        old.setPayload(new byte[0]); // ignored
        assertArrayEquals("xyz".getBytes(), old.getPayload().extractPayload());
    }

    @Test
    public void fragmentsAndCopiesOwnTheirBytes() {
        SAMessage msg = SAMessage.createToSendDataPacket(1, 9, 25);
        for (int i = 0; i < 25; i++) {
            msg.setPayloadData(i, (byte) i);
        }
        msg.setPriority(2);
        msg.setIsReliable(true);
        msg.setTransactionId(3);

        // 25 bytes in pieces of 10 give 10, 10 and 5. The first byte of fragment f is byte f * 10
        // of the original.
        List<SAMessage> fragments = msg.fragment(1, 10);
        assertEquals(3, fragments.size());
        int[] sizes = {10, 10, 5};
        for (int f = 0; f < 3; f++) {
            SAMessage frag = fragments.get(f);
            assertEquals(sizes[f], frag.getPayloadLength());
            assertEquals(f * 10, frag.getPayloadData(0));
            assertEquals(9, frag.getSessionId());
            assertEquals(2, frag.getPriority());
            assertEquals(3, frag.getTransactionId());
            assertTrue(frag.isReliable());
            // Moving each fragment's offset back does not change the original, which still reports
            // 25 bytes below.
            frag.decrementOffset(8); // room for headers in front of each fragment
        }
        assertEquals(25, msg.getPayloadLength());

        SAMessage copy = new SAMessage(msg);
        // The copy gets its own buffer at the same offset. Changing byte 0 of the original and
        // recycling its payload leaves the copy's 0, its length and its reliable flag as they
        // were.
        assertNotSame(msg.getPayload().getBuffer(), copy.getPayload().getBuffer());
        assertEquals(msg.getOffset(), copy.getOffset());
        msg.setPayloadData(0, (byte) 99);
        msg.getPayload().recycle();
        assertEquals(0, copy.getPayloadData(0));
        assertEquals(25, copy.getPayloadLength());
        assertTrue(copy.isReliable());
    }
}
