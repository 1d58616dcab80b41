/*
 * Checks that the accessory records survive a Parcel round trip through their CREATORs with every
 * field intact. A fully populated SAFrameworkAccessory, and an SAAccessory both bare and wrapped
 * in SAAccessoryV2, are written, read back and compared. roundTrip places a sentinel int after
 * each record so that a reader consuming the wrong number of bytes fails. The app class is plain
 * Application, so no app start runs.
 */
package com.samsung.accessory.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // parcels need no app start
public class SAAccessoryParcelTest {

    /**
     * Writes p at offset 0, appends 0x5A5A, rewinds to 0 and reads with creator; the parcel is
     * recycled only after the sentinel check, so it is not recycled when that check fails.
     */
    private static <T> T roundTrip(android.os.Parcelable p, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.writeInt(0x5A5A); // whatever follows must still be in place
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        // Read only after createFromParcel returns: if it took fewer or more bytes than
        // writeToParcel wrote, this int is some other value than 0x5A5A.
        assertEquals(0x5A5A, parcel.readInt());
        parcel.recycle();
        return read;
    }

    @Test
    public void frameworkAccessoryComesBackWhole() {
        SAFrameworkAccessory acc = new SAFrameworkAccessory("10.0.0.7", 1);
        acc.setId(42);
        acc.setState(10);
        acc.setVersion(1025);
        acc.setPeerId("SAP_0123");
        acc.setLocalAddress("10.0.0.1");
        acc.setFriendlyName("Watch");
        acc.setRole(2);
        acc.setType(1);
        acc.setVendorId("V");
        acc.setProductId("P");
        acc.setSSDUSize(65531);
        acc.setAPDUSize(2097152);
        acc.setEncryptionPaddingSize(100);
        acc.setTlMode((byte) 2);
        acc.setClMode((byte) 1);
        acc.setCompressionEnabled(true);
        acc.setIsMexSupported(true);
        acc.setDevCategory((byte) 3);
        acc.setCached(true);
        acc.setLocalServiceCount(4);
        // Any non-null object will do here, since the read copy must come back with a null socket.
        acc.setSocket(new Object());
        List<SAFrameworkServiceChannelDescription> channels = new ArrayList<SAFrameworkServiceChannelDescription>();
        channels.add(new SAFrameworkServiceChannelDescription(104, 1, 0, 5, 1));
        acc.setService(new ArrayList<SAFrameworkServiceDescription>(Collections.singletonList(
                new SAFrameworkServiceDescription("FT", "uuid", channels, 3, "177", "/system/ft", "2.0", 0))));

        SAFrameworkAccessory read = roundTrip(acc, SAFrameworkAccessory.CREATOR);

        // equals, hashCode and toString must all agree with the source; the joined strings below
        // then check the getters one by one, so a failure shows which value changed.
        assertEquals(acc, read);
        assertEquals(acc.hashCode(), read.hashCode());
        assertEquals(acc.toString(), read.toString());
        assertEquals("SAP_0123 10.0.0.1 Watch V P", read.getPeerId() + " " + read.getLocalAddress() + " "
                + read.getFriendlyName() + " " + read.getVendorId() + " " + read.getProductId());
        assertEquals("1 65531 2097152 100 2 1 true true 3 true 4", read.getType() + " " + read.getSSDUSize() + " "
                + read.getAPDUSize() + " " + read.getEncryptionPaddingSize() + " " + read.getTlMode() + " "
                + read.getClMode() + " " + read.isCompressionEnabled() + " " + read.isMexSupported() + " "
                + read.getDevCategory() + " " + read.isCached() + " " + read.getLocalServiceCount());
        assertNull("a socket does not travel", read.getSocket());
        SAFrameworkServiceDescription sd = read.getService().get(0);
        assertEquals("177 /system/ft uuid 3 104", sd.getComponentId() + " " + sd.getProfileId() + " "
                + sd.getUuid() + " " + sd.getConnectivityFlags() + " " + sd.getChannelDescriptions().get(0).getChannelId());

        // a copy is its own record: clearing its services leaves the source's
        SAFrameworkAccessory copy = new SAFrameworkAccessory(acc);
        copy.getService().clear();
        assertEquals(1, acc.getService().size());
    }

    @Test
    public void apiAccessoryParcelsKeepThePeerIdInPlace() {
        // The peer id and sizes are set after construction, so the round trip must carry the
        // setter values, not only the constructor's.
        SAAccessory acc = new SAAccessory(7, "Watch", "AA:BB", null, 1, 2, 5, "V", "P");
        acc.setPeerId("SAP_0123");
        acc.setCompatibilityVersion(3);
        acc.setSsduSize(1000);
        acc.setApduSize(4000);
        acc.setEncryptionPadding(16);

        SAAccessory read = roundTrip(acc, SAAccessory.CREATOR);
        assertEquals("SAP_0123", read.getPeerId());
        assertEquals("P", read.getProductId());

        // Round-trips the wrapper and unwraps it; the sizes and padding set on the inner record
        // above must come out of the V2 parcel as 1000, 4000 and 16.
        SAAccessory v2 = roundTrip(new SAAccessoryV2(acc), SAAccessoryV2.CREATOR).getAccessory();
        assertEquals("SAP_0123", v2.getPeerId());
        assertEquals("1000 4000 16", v2.getSsduSize() + " " + v2.getApduSize() + " " + v2.getEncryptionPaddingLength());
    }
}
