/*
 * Robolectric tests that call the framework service the way another app would: through the
 * version-one binder returned by SAHost.bind, and through the version-two binder where a behaviour
 * belongs to that interface. setUp installs a fake agent package and binds the version-one binder.
 * tearDown removes the agent's local services, drops every client still in the static client map
 * and stops the host, so no connection carries over into the next test. Asynchronous outcomes are
 * awaited by polling loops that call SAHost.pump between checks (Results.await,
 * awaitConsentDialog). The consent dialog's timeout is reached by advancing the main looper's
 * clock instead of waiting in real time.
 */
package com.samsung.accessory.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.samsung.accessory.R;
import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.DeathCallback;
import com.samsung.accessory.api.IDeathCallback;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.platform.SAMainActivity;
import com.samsung.accessory.platform.SAPlatformPermissionUtils;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.discovery.core.SAAccessoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Framework API v1 through the bound ISAFrameworkManager binder, as another app uses it: client
 * registry, agent registration, consent, dump and agent packages.
 */
@RunWith(RobolectricTestRunner.class)
public class SAFrameworkServiceTest {
    /**
     * Package name of the fake agent that setUp installs; tearDown removes its local services.
     */
    private static final String AGENT = "com.example.agent";
    /**
     * The angle brackets are part of the label on purpose: the consent test checks that the dialog
     * text contains this exact string, brackets included.
     */
    private static final String AGENT_LABEL = "Example <Agent>";
    private ISAFrameworkManager mFramework;

    @Before
    public void setUp() {
        // Installs the package every test refers to as AGENT, with the label that the consent
        // dialog is expected to show.
        installAgent(AGENT, AGENT_LABEL);
        // asInterface wraps the IBinder that SAHost.bind returns, so the calls below go through
        // the ISAFrameworkManager interface as a client's would.
        mFramework = ISAFrameworkManager.Stub.asInterface(SAHost.bind(ISAFrameworkManager.class.getName()));
    }

    @After
    public void tearDown() {
        SACapabilityManager.getInstance().removeLocalServices(AGENT);
        // The keys are copied into a new list first, because removeClientele takes entries out of
        // the same map while this loop runs over it.
        for (Long id : new ArrayList<Long>(SAFrameworkService.getClientMap().keySet())) {
            SAFrameworkService.removeClientele(id);
        }
        SAHost.stop();
    }

    /**
     * Registers a package with the given label under a uid other than the test's own. It also
     * registers a receiver for the register-after-install action, which the package-added test
     * expects to be broadcast to this package.
     */
    private static void installAgent(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The uid is one above the test process's uid, so the package does not share the test's
        // uid; the caller-uid check in registryRefusesUnknownClientsAndOtherPackages uses this
        // same value.
        info.applicationInfo.uid = Process.myUid() + 1;
        shadowOf(SAHost.app().getPackageManager()).installPackage(info);
        ComponentName receiver = new ComponentName(packageName, packageName + ".AgentReceiver");
        ActivityInfo receiverInfo = new ActivityInfo();
        receiverInfo.name = receiver.getClassName();
        receiverInfo.packageName = packageName;
        receiverInfo.applicationInfo = info.applicationInfo;
        shadowOf(SAHost.app().getPackageManager()).addOrUpdateReceiver(receiverInfo);
        // Only the intent filter ties the receiver to the action; without it the receiver would be
        // declared but match nothing.
        shadowOf(SAHost.app().getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("android.accessory.device.action.REGISTER_AFTER_INSTALL"));
    }

    /**
     * Builds a description with one channel, id 104, and the given profile id. Tests compare
     * profile ids to tell one registration from another.
     */
    private static SAServiceDescription agentDescription(String profileId) {
        List<SAServiceChannelDescription> channels = new ArrayList<SAServiceChannelDescription>();
        channels.add(new SAServiceChannelDescription(104, 0, 0, 0));
        return new SAServiceDescription("Agent", "1.0", channels, 0, 0xFF, profileId, "", "");
    }

    /**
     * Collects every result code and bundle in arrival order. super(null) gives the receiver no
     * handler, so results are delivered on whatever thread sends them; that is why both methods
     * are synchronized.
     */
    private static final class Results extends ResultReceiver {
        final List<Integer> codes = new ArrayList<Integer>();
        final List<Bundle> data = new ArrayList<Bundle>();

        Results() {
            super(null);
        }

        @Override
        protected synchronized void onReceiveResult(int resultCode, Bundle resultData) {
            codes.add(resultCode);
            data.add(resultData);
        }

        /**
         * Returns true as soon as the code has arrived, or false once millis have passed or the
         * thread is interrupted. For example, await(102, 3000) gives up after about 3 s. Each turn
         * calls SAHost.pump(0) and then wait(10); wait releases the monitor, which lets the
         * synchronized onReceiveResult add results meanwhile.
         */
        synchronized boolean await(int code, long millis) {
            long end = System.currentTimeMillis() + millis;
            while (!codes.contains(code) && System.currentTimeMillis() < end) {
                SAHost.pump(0);
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return codes.contains(code);
        }
    }

    /** A client binder whose death the test can bring about. */
    private static final class MortalBinder extends DeathCallback.Stub {
        /**
         * linkToDeath only records the recipients instead of linking to a real process, so die()
         * can tell the service that this client died at a moment the test chooses.
         */
        final List<IBinder.DeathRecipient> recipients = new ArrayList<IBinder.DeathRecipient>();

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        void die() {
            for (IBinder.DeathRecipient recipient : recipients) {
                recipient.binderDied();
            }
        }
    }

    @Test
    public void clientRegistersAndDeregistersAnAgentThenTearsDown() throws RemoteException {
        Bundle info = new Bundle();
        // The bundle passed in is filled by the call; the assertions read the header length,
        // footer length and process id from it.
        long clientId = mFramework.makeFrameworkConnection(AGENT, new Results(), 0, info);
        assertTrue(clientId > 0);
        assertEquals(8, info.getInt("com.samsung.accessory.adapter.extra.HEADER_LEN"));
        assertEquals(2, info.getInt("com.samsung.accessory.adapter.extra.FOOTER_LEN"));
        assertEquals(Process.myPid(), info.getInt("com.samsung.accessory.adapter.extra.PROCESS_ID"));

        String componentId = mFramework.registerComponent(clientId, agentDescription("/example/agent"));
        assertFalse(componentId.isEmpty());
        List<SAServiceDescription> registered = mFramework.getServicesRegistered(clientId, 255);
        assertEquals(1, registered.size());
        assertEquals("/example/agent", registered.get(0).getProfileId());
        assertEquals(componentId, registered.get(0).getComponentId());
        assertEquals(1, registered.get(0).getChannelDescriptions().size());
        assertEquals(AGENT, mFramework.getPackageName(clientId, componentId));
        // A zero last error after a successful registration is the baseline; after tear-down the
        // same call returns -1.
        assertEquals(0, mFramework.getLastError(clientId));

        assertTrue(mFramework.deregisterComponent(clientId, componentId));
        assertTrue(mFramework.getServicesRegistered(clientId, 255).isEmpty());

        assertTrue(mFramework.tearFrameworkConnection(clientId));
        assertNull(SAFrameworkService.getClientele(clientId));
        // Once torn down, the client gets -1, the same answer as an id that was never issued
        // (compare registryRefusesUnknownClientsAndOtherPackages).
        assertEquals(-1, mFramework.getLastError(clientId));
    }

    @Test
    public void sdkClientRegistersItsAgentsFromServiceXml() throws RemoteException {
        ISAFrameworkManagerV2 v2 = ISAFrameworkManagerV2.Stub.asInterface(SAHost.bind(ISAFrameworkManagerV2.class.getName()));
        // The version-two call takes the SDK version (9 here) and returns the client id inside a
        // bundle under "clientId". A null death callback and a null last argument are accepted.
        long clientId = v2.makeFrameworkConnection(9, AGENT, null, Process.myPid(), null).getLong("clientId");
        // A single service profile whose serviceImpl class is the name that getLocalAgentId is
        // queried with below.
        byte[] xml = ("<application name=\"Example\"><serviceProfile serviceImpl=\"com.example.agent.EchoAgent\" name=\"echo\""
                + " role=\"provider\" id=\"/example/echo\" version=\"1.0\" serviceLimit=\"ANY\" serviceTimeout=\"10\">"
                + "<transport type=\"TRANSPORT_WIFI\"/><transport type=\"TRANSPORT_BT\"/>"
                + "<serviceChannel id=\"104\" dataRate=\"Low\" priority=\"Low\" reliability=\"enable\" class=\"others\"/>"
                + "</serviceProfile></application>").getBytes();
        v2.registerComponent(clientId, xml);
        String agentId = v2.getLocalAgentId(clientId, "com.example.agent.EchoAgent").getString("agentId");
        assertNotNull(agentId);
        // Registered again unchanged, the agent keeps its id.
        v2.registerComponent(clientId, xml);
        // Re-registering identical XML keeps the agent id, and the capability manager still holds
        // exactly one description for the package.
        assertEquals(agentId, v2.getLocalAgentId(clientId, "com.example.agent.EchoAgent").getString("agentId"));
        assertEquals(1, SACapabilityManager.getInstance().retrieveServiceDescriptions(AGENT).size());
        Bundle details = v2.getAgentDetails(clientId, agentId);
        assertEquals(AGENT, details.getString("packageName"));
        assertEquals("com.example.agent.EchoAgent", details.getString("agentImplclass"));
        // A class name that no registered profile has yields error code 777, not a null bundle.
        assertEquals(777, v2.getLocalAgentId(clientId, "com.example.agent.Other").getInt("errorcode"));
    }

    @Test
    public void clientDeathRemovesItsConnection() throws RemoteException {
        // In this sequence each death callback is registered right after a connection is made.
        // Killing the first callback removes only the first connection; the second connection
        // stays.
        long first = mFramework.makeFrameworkConnection(AGENT, new Results(), 0, new Bundle());
        MortalBinder client = new MortalBinder();
        mFramework.registerDeathCallback(client);
        long second = mFramework.makeFrameworkConnection(AGENT, new Results(), 0, new Bundle());
        mFramework.registerDeathCallback(new MortalBinder());

        client.die();
        assertNull(SAFrameworkService.getClientele(first));
        assertNotNull(SAFrameworkService.getClientele(second));

        // v2 clients name their connection when they register their death callback
        ISAFrameworkManagerV2 v2 = ISAFrameworkManagerV2.Stub.asInterface(SAHost.bind(ISAFrameworkManagerV2.class.getName()));
        // Collects the death recipient that the service links when the callback is passed to
        // makeFrameworkConnection.
        final List<IBinder.DeathRecipient> recipients = new ArrayList<IBinder.DeathRecipient>();
        Bundle session = v2.makeFrameworkConnection(9, AGENT, new IDeathCallback.Stub() {
            @Override
            public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
                recipients.add(recipient);
            }
        }, Process.myPid(), null);
        long v2Id = session.getLong("clientId");
        // For this SDK version 9 client the header length is 9, where the version-one connection
        // above reports 8.
        assertEquals(9, session.getInt("com.samsung.accessory.adapter.extra.HEADER_LEN"));
        assertEquals(9, SAFrameworkService.getClientele(v2Id).getSdkVersionCode());
        // Exactly one recipient is linked per connection; firing it removes that client from the
        // map.
        assertEquals(1, recipients.size());
        recipients.get(0).binderDied();
        assertNull(SAFrameworkService.getClientele(v2Id));
    }

    @Test
    public void registryRefusesUnknownClientsAndOtherPackages() throws RemoteException {
        long unknown = 424242L;
        // For a client id that the test treats as unused, each call fails without throwing: an
        // empty id, false, an empty list, -1, null, and a description whose profile id is empty.
        assertEquals("", mFramework.registerComponent(unknown, agentDescription("/example/agent")));
        assertFalse(mFramework.deregisterComponent(unknown, "1"));
        assertTrue(mFramework.getServicesRegistered(unknown, 255).isEmpty());
        assertFalse(mFramework.tearFrameworkConnection(unknown));
        assertEquals(-1, mFramework.getLastError(unknown));
        assertNull(mFramework.getClientCallback(unknown));
        assertEquals("", mFramework.getServiceDescription(unknown, "1").getProfileId());

        ISAFrameworkManagerV2 v2 = ISAFrameworkManagerV2.Stub.asInterface(SAHost.bind(ISAFrameworkManagerV2.class.getName()));
        // The version-two lookup for an unknown client reports 769 in the bundle, whereas an
        // unknown class for a known client reports 777.
        assertEquals(769, v2.getLocalAgentId(unknown, "Agent").getInt("errorcode"));
        try {
            // findPeerAgents, unlike the calls above, rejects an unknown client by throwing
            // IllegalArgumentException.
            v2.findPeerAgents(unknown, 0, "1", null);
            fail("unknown client accepted");
        } catch (IllegalArgumentException expected) {
        }

        // A caller of another uid may only name its own package.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        // The faked calling uid owns only AGENT, so a connection made in the name of another
        // package must be refused. The finally block resets ShadowBinder so later calls run under
        // the test's own uid again.
        shadowOf(SAHost.app().getPackageManager()).setPackagesForUid(Process.myUid() + 1, AGENT);
        try {
            v2.makeFrameworkConnection(9, "com.example.other", null, Process.myPid(), null);
            fail("wrong package accepted");
        } catch (RemoteException expected) {
        } finally {
            ShadowBinder.reset();
        }
    }

    /**
     * Polls for up to 5 s, calling SAHost.pump(20) on each turn, until an activity start has been
     * recorded. It checks that the intent targets SAMainActivity for the given package.
     * Robolectric only records the start, so the activity is then built and brought to resumed
     * state from that same intent.
     */
    private ActivityController<SAMainActivity> awaitConsentDialog(String packageName) {
        Intent started = null;
        long end = System.currentTimeMillis() + 5000;
        while (started == null && System.currentTimeMillis() < end) {
            SAHost.pump(20);
            started = shadowOf(SAHost.app()).getNextStartedActivity();
        }
        assertNotNull("consent dialog not started", started);
        assertEquals(SAMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(packageName, started.getStringExtra("PACKAGE_NAME"));
        return Robolectric.buildActivity(SAMainActivity.class, started).setup();
    }

    private static String dialogText(SAMainActivity activity) {
        // The consent dialog is found by the fragment tag "dialog", and its text is read from the
        // TextView with id dialogtext.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        Dialog dialog = fragment.getDialog();
        return ((TextView) dialog.findViewById(R.id.dialogtext)).getText().toString();
    }

    @Test
    public void consentDialogGrantsRejectsOrTimesOut() throws RemoteException {
        long clientId = mFramework.makeFrameworkConnection(AGENT, new Results(), 0, new Bundle());
        Results capex = new Results();
        // The grant is reported through capex: await(102, …) below expects result code 102 once
        // the user has accepted.
        mFramework.initiateCapabilityExchange(clientId, agentDescription("/example/agent"), -1, capex);
        ActivityController<SAMainActivity> consent = awaitConsentDialog(AGENT);
        assertTrue(dialogText(consent.get()).contains(AGENT_LABEL));
        consent.get().doPositiveClick();
        consent.pause().stop().destroy();
        // Grant is checked both ways: the result code reaches the receiver, and the permission
        // utility records the package as granted.
        assertTrue(capex.await(102, 3000));
        assertTrue(SAPlatformPermissionUtils.isPermissionGranted(AGENT));
        // the answered dialog's timeout does not broadcast a rejection later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Exactly one PERMISSION_CHECK broadcast after the 10 s have passed means only the grant
        // was announced, with nothing more sent when the timeout would have fired.
        assertEquals(1, shadowOf(SAHost.app()).getBroadcastIntents().stream()
                .filter(i -> "com.samsung.accessory.PERMISSION_CHECK".equals(i.getAction())).count());

        installAgent("com.example.rejected", "Rejected");
        // A second package is needed because AGENT already holds the permission; a refusal has to
        // be seen on a package without it.
        long rejected = mFramework.makeFrameworkConnection("com.example.rejected", new Results(), 0, new Bundle());
        mFramework.initiateCapabilityExchange(rejected, agentDescription("/example/agent"), -1, new Results());
        awaitConsentDialog("com.example.rejected").get().doNegativeClick();
        // The negative click's effect is not checked right away; SAHost.pump(100) is called first.
        SAHost.pump(100);
        assertFalse(SAPlatformPermissionUtils.isPermissionGranted("com.example.rejected"));

        installAgent("com.example.silent", "Silent");
        long silent = mFramework.makeFrameworkConnection("com.example.silent", new Results(), 0, new Bundle());
        mFramework.initiateCapabilityExchange(silent, agentDescription("/example/agent"), -1, new Results());
        ActivityController<SAMainActivity> unanswered = awaitConsentDialog("com.example.silent");
        // Ten seconds on the main looper with no click: the activity finishes itself and the
        // package stays without the permission.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(unanswered.get().isFinishing());
        assertFalse(SAPlatformPermissionUtils.isPermissionGranted("com.example.silent"));
    }

    @Test
    public void dumpListsLocalServicesAndConnections() throws RemoteException {
        long clientId = mFramework.makeFrameworkConnection(AGENT, new Results(), 0, new Bundle());
        String componentId = mFramework.registerComponent(clientId, agentDescription("/example/dumped"));
        StringWriter out = new StringWriter();
        // The dump comes from a freshly created service instance, yet it must list the component
        // registered through the bound binder. The registry it prints is therefore not held per
        // instance.
        SAFrameworkService service = Robolectric.buildService(SAFrameworkService.class).create().get();
        service.dump(new FileDescriptor(), new PrintWriter(out, true), new String[0]);
        String dump = out.toString();
        // Each assertion passes the whole dump as its message, so a failure shows what was
        // printed.
        assertTrue(dump, dump.contains("<accessories-state-info>"));
        assertTrue(dump, dump.contains("Component id:" + componentId));
        assertTrue(dump, dump.contains("ProfileID: /example/dumped"));
        assertTrue(dump, dump.contains("<service-connection-info>"));
    }

    @Test
    public void agentPackageIsRegisteredWhenAddedAndItsServicesGoWhenRemoved() throws RemoteException {
        // The package-added broadcast must make the service send REGISTER_AFTER_INSTALL addressed
        // to the agent package, and add the package to the accessory manager's registered set.
        SAHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + AGENT)));
        SAHost.pump(0);
        boolean sent = false;
        for (Intent broadcast : shadowOf(SAHost.app()).getBroadcastIntents()) {
            sent |= "android.accessory.device.action.REGISTER_AFTER_INSTALL".equals(broadcast.getAction())
                    && AGENT.equals(broadcast.getPackage());
        }
        assertTrue(sent);
        assertTrue(SAAccessoryManager.getInstance().registeredPackageSetContains(AGENT));
        // After registration the stored package info for AGENT is Boolean.FALSE; after removal it
        // is null.
        assertEquals(Boolean.FALSE, SAFrameworkService.getPackageInfo(AGENT));

        long clientId = mFramework.makeFrameworkConnection(AGENT, new Results(), 0, new Bundle());
        mFramework.registerComponent(clientId, agentDescription("/example/agent"));
        assertEquals(1, mFramework.getServicesRegistered(clientId, 255).size());

        // The platform's own package event: the agent app disabled
        SAHost.app().sendBroadcast(new Intent("cam.samsung.accessory.action.SAP_PACKAGE_CHANGED")
                .putExtra("package", AGENT).putExtra("enabled_state", PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
        // Disabling the app through the platform's package-changed broadcast clears the services
        // the client registered. The next line registers again so that removal can be seen
        // clearing them a second time.
        SAHost.pump(0);
        assertTrue(mFramework.getServicesRegistered(clientId, 255).isEmpty());
        mFramework.registerComponent(clientId, agentDescription("/example/agent"));

        // The package is deleted from the package manager before the removal broadcast, so
        // anything looked up while handling the broadcast finds it gone.
        shadowOf(SAHost.app().getPackageManager()).deletePackage(AGENT);
        SAHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + AGENT)));
        SAHost.pump(0);
        assertTrue(mFramework.getServicesRegistered(clientId, 255).isEmpty());
        assertFalse(SAAccessoryManager.getInstance().registeredPackageSetContains(AGENT));
        assertNull(SAFrameworkService.getPackageInfo(AGENT));
    }
}
