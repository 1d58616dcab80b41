package com.samsung.accessory.connectivity.scs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.samsung.accessory.connectivity.scs.IScsConnectionCallback;
import com.samsung.accessory.connectivity.scs.SAScsAccessory;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.utils.thread.SAThreadUtil;
import com.solvalor.relay.RelayServer;
import com.solvalor.seclib.SecLibJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;

/**
 * Log-in of the remote path through SecLibJNI and the stand-in library against the stand-in relay,
 * with a second peer of the same account on the relay as the accessory.
 */
@RunWith(RobolectricTestRunner.class)
public class SAScsCoreLoginTest {
    private static final String PEER = "watch-peer";

    private RelayServer mRelay;
    private int mFailure;

    @Before
    public void setUp() throws Exception {
        mRelay = new RelayServer(0).start();
        System.setProperty("scs.relay.port", String.valueOf(mRelay.getPort()));
        SAPlatformUtils.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SAScsCore.getInstance().logOffAsynch();
        idle(0);
        mRelay.stop();
        System.clearProperty("scs.relay.port");
    }

    @Test
    public void refusedLoginRetriesThenLoginAnnouncesPresenceAndNegotiates() throws Exception {
        SAScsCore core = SAScsCore.getInstance();
        mRelay.refuseToken("revoked");
        assertTrue(core.setAccountAsynch("guid", "app", "revoked", "US", 450, "a@b.c", "secret", "app", true, 5, ""));
        idle(1);
        assertEquals(0, core.connectToPeer(accessory(), callback()));

        // -8 is retried 10 times (1 s, 2 s, then 15 s doubling), then reported as an authentication failure
        advance(Duration.ofSeconds(20));
        assertEquals(0, mFailure);
        for (int i = 0; i < 10 && mFailure == 0; i++) {
            advance(Duration.ofMinutes(21));
        }
        assertEquals(SAScsCore.ERROR_SCS + SAScsCore.ERROR_ACCOUNT_AUTHENTICATION_FAILED, mFailure);
        assertFalse(SecLibJNI.getInstance().getIsLoggedin());
        assertFalse(core.setAccountAsynch("guid", "app", "revoked", "US", 450, "a@b.c", "secret", "app", true, 5, ""));

        try (Socket watch = new Socket(InetAddress.getLoopbackAddress(), mRelay.getPort())) {
            watch.setSoTimeout(10000);
            PrintWriter out = new PrintWriter(watch.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(watch.getInputStream(), "UTF-8"));
            out.println("LOGIN " + PEER + " guid app token");
            assertEquals("OK", in.readLine());

            assertTrue(core.setAccountAsynch("guid", "app", "token", "US", 450, "a@b.c", "secret", "app", true, 5, ""));
            idle(1);
            assertEquals(0, core.connectToPeer(accessory(), callback()));
            idle(0);
            assertTrue(SecLibJNI.getInstance().getIsLoggedin());
            String me = SAPlatformUtils.getMyUniqueId();
            assertEquals("PEER " + me + " 1 app", in.readLine());
            assertEquals("SMS " + me + " app ic-rq", in.readLine());
        }
    }

    private static SAScsAccessory accessory() {
        SAScsAccessory accessory = new SAScsAccessory("00:11:22:33:44:55");
        accessory.setPeerId(PEER);
        return accessory;
    }

    private IScsConnectionCallback callback() {
        return new IScsConnectionCallback() {
            public void onConnectionAccepted(int connectionId) {
            }

            public void onConnectionLost() {
            }

            public boolean onConnectionDormant() {
                return false;
            }

            public void onConnectSuccess(int connectionId) {
            }

            public void onConnectFailure(int error) {
                mFailure = error;
            }
        };
    }

    private static void idle(int slot) {
        shadowOf(SAThreadUtil.getInstance().getLooper(slot)).idle();
    }

    private static void advance(Duration time) {
        ShadowSystemClock.advanceBy(time);
        idle(0);
        idle(1);
    }
}
