package com.samsung.accessory.sawebproxy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.platform.SAServiceNativeV2;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.services.SAFrameworkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web proxy agent as the app starts it: the framework asks the app to register its agents
 * (REGISTER_AFTER_INSTALL), and the /system/webproxy provider is then a local service that an
 * accessory finds.
 */
@RunWith(RobolectricTestRunner.class)
public class SAWebProxyProviderTest {

    @After
    public void tearDown() {
        SAHost.stop();
    }

    @Test
    public void webProxyAgentIsRegisteredWhenTheFrameworkStarts() {
        // The framework's start asks the app at once: the app's own bind is answered from then on.
        shadowOf(SAHost.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ISAFrameworkManagerV2.class.getName()).setPackage(SAHost.app().getPackageName()),
                new ComponentName(SAHost.app(), SAFrameworkService.class), new SAServiceNativeV2(SAHost.app()));
        SAHost.bind(ISAFrameworkManagerV2.class.getName());
        SAFrameworkServiceDescription sd = null;
        for (int i = 0; i < 200 && sd == null; i++) {
            SAHost.pump(50);
            sd = SACapabilityManager.getInstance().getLocalService(SAHost.app().getPackageName(),
                    SAWebProxyProvider.class.getName());
        }
        assertNotNull(sd);
        assertEquals("/system/webproxy", sd.getProfileId());
        assertEquals(2, sd.getChannelDescriptions().size());
    }
}
