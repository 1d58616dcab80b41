package com.samsung.accessory.sawebproxy.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.platform.SAServiceNativeV2;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.services.SAFrameworkService;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.accessory.stub.SAServicePeer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class SAWebProxyEndToEndTest {
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();

    @After
    public void stop() {
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    @Test
    public void getFromTheAccessoryIsForwarded() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        SAHost.boot();
        shadowOf(SAHost.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ISAFrameworkManagerV2.class.getName()).setPackage(SAHost.app().getPackageName()),
                new ComponentName(SAHost.app(), SAFrameworkService.class), new SAServiceNativeV2(SAHost.app()));
        SAHost.bind(ISAFrameworkManagerV2.class.getName());
        SAFrameworkServiceDescription sd = null;
        for (int i = 0; i < 200 && sd == null; i++) {
            SAHost.pump(50);
            sd = SACapabilityManager.getInstance().getLocalService(SAHost.app().getPackageName(), SAWebProxyProvider.class.getName());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = "proxied page".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ISAFrameworkManager framework = ISAFrameworkManager.Stub.asInterface(SAHost.bind(ISAFrameworkManager.class.getName()));
        long clientId = framework.makeFrameworkConnection("com.example.watcher", new ResultReceiver(null), 0, new Bundle());
        SAAccessoryStub stub = new SAAccessoryStub(new String[] {"--services", "/system/webproxy", "--role", "consumer",
                "--proxy", "http://127.0.0.1:" + server.getAddress().getPort() + "/page", "--wait", "5",
                "--local", "127.0.0.33", "--hold", "30"});
        mAccessories.submit(stub::run);
        long end = System.currentTimeMillis() + 10000;
        while (framework.getAttachedDevices(clientId, 255).isEmpty() && System.currentTimeMillis() < end) {
            SAHost.pump(50);
        }
        SAServicePeer.Connection c = stub.servicePeer().connect("/system/webproxy", Integer.parseInt(sd.getComponentId()), 501, 502);
        end = System.currentTimeMillis() + 10000;
        while ((c.webProxy() == null || !c.webProxy().isClosed()) && System.currentTimeMillis() < end) {
            SAHost.pump(50);
        }
        server.stop(0);
        String response = new String(c.webProxy().received(), StandardCharsets.US_ASCII);
        assertTrue(response, response.endsWith("\r\n\r\nproxied page"));
    }
}
