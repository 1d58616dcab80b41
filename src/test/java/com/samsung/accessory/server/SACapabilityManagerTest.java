/*
 * Checks the capability exchange in two halves, without starting the host. The first test builds
 * each kind of capex message (query, response, incremental update and legacy response), encodes it
 * through SACapexFrameUtils and decodes it again, comparing the fields that must survive. The
 * second uses the SACapabilityManager instance directly. It adds agents built by agent, reads them
 * back through each lookup, checks the checksum over a package's records and removes them again.
 * Counts are taken as differences from what the registry held before, so agents already present do
 * not affect the result.
 */
package com.samsung.accessory.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.protocol.SACapabilityDiscoveryLegacyMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryMessageParams;
import com.samsung.accessory.protocol.SACapabilityDiscoveryUpdateParams;
import com.samsung.accessory.utils.SACapexFrameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The capability exchange's frames and the local agent registry the exchange answers from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SACapabilityManagerTest {

    @Test
    public void capexFramesRoundTrip() {
        // A query with two filters, a plain profile id and one starting with '='. Both must come
        // back in the same order.
        SACapabilityDiscoveryMessageParams query = new SACapabilityDiscoveryMessageParams();
        query.mMessageType = 1;
        query.mQueryType = 3;
        query.mChecksum = 0xCAFE1234;
        for (String profile : new String[] {"/system/stub", "=0123456789abcdef"}) {
            SACapabilityDiscoveryMessageParams.AspFilter filter = new SACapabilityDiscoveryMessageParams.AspFilter();
            filter._profileId = profile;
            query.mAspFilters.add(filter);
        }
        query.mNoOfRecords = 2;
        // Encodes and decodes in one step. Message type and record count are set, but only query
        // type, checksum and filters are compared.
        SACapabilityDiscoveryMessageParams q = SACapexFrameUtils.getCapabilityParams(
                SACapexFrameUtils.obtainCapabilityDiscoveryQueryMessage(query, 1, 1021));
        assertEquals(3, q.mQueryType);
        assertEquals(0xCAFE1234, q.mChecksum);
        assertEquals("/system/stub", q.mAspFilters.get(0)._profileId);
        assertEquals("=0123456789abcdef", q.mAspFilters.get(1)._profileId);

        SACapabilityDiscoveryMessageParams response = new SACapabilityDiscoveryMessageParams();
        response.mMessageType = 2;
        response.mQueryType = 0;
        // A response with one record holding one agent; every agent field set here is compared
        // after decoding.
        SACapabilityDiscoveryMessageParams.AleInfo ale = new SACapabilityDiscoveryMessageParams.AleInfo();
        ale._uuid = 0xBEEF;
        ale._friendlyName = "Stub";
        SACapabilityDiscoveryMessageParams.ServiceInfo agent = new SACapabilityDiscoveryMessageParams.ServiceInfo();
        agent._componentId = 0x1234;
        agent._profileId = "/system/stub";
        agent._aspVersion = 0x0201;
        agent._role = 0x0D;
        agent._connTimeOut = 30;
        ale._serviceRecords.add(agent);
        response.mAleRecords.add(ale);
        response.mNoOfRecords = 1;
        SACapabilityDiscoveryMessageParams r = SACapexFrameUtils.getCapabilityParams(
                SACapexFrameUtils.obtainCapabilityDiscoveryResponseMessage(response, 1, 1021));
        SACapabilityDiscoveryMessageParams.ServiceInfo a = r.mAleRecords.get(0)._serviceRecords.get(0);
        assertEquals(0xBEEF, r.mAleRecords.get(0)._uuid);
        assertEquals("Stub", r.mAleRecords.get(0)._friendlyName);
        // Packing both sides into lists lets one assertion compare all five fields. (byte) 0x0D is
        // needed because the role field boxes as a Byte, which never equals an Integer.
        assertEquals(Arrays.asList(0x1234, "/system/stub", 0x0201, (byte) 0x0D, 30),
                Arrays.asList(a._componentId, a._profileId, a._aspVersion, a._role, a._connTimeOut));

        SACapabilityDiscoveryUpdateParams update = new SACapabilityDiscoveryUpdateParams();
        update.mMessageType = 3;
        update.mQueryType = 3;
        // A negative checksum shows that the signed value comes back unchanged.
        update.mCheckSum = -7;
        SACapabilityDiscoveryUpdateParams.AleRecord record = new SACapabilityDiscoveryUpdateParams.AleRecord();
        record._updateType = 0;
        record._uuid = 7;
        record._friendlyName = "Gone";
        SACapabilityDiscoveryUpdateParams.ServiceAgentRecord gone = new SACapabilityDiscoveryUpdateParams.ServiceAgentRecord();
        gone._componentId = 99;
        gone._profileId = "/system/gone";
        gone._aspVersion = 0x0100;
        record._serviceRecords.add(gone);
        update.mAleRecords.add(record);
        update.mNoOfRecords = 1;
        SACapabilityDiscoveryUpdateParams u = SACapexFrameUtils.getCapabilityUpdateParams(
                SACapexFrameUtils.obtainCapabilityIncrUpdateMessage(update, 1, 1021));
        // Reads only the message type from a fresh encoding, without decoding the rest.
        assertEquals(3, SACapexFrameUtils.getCapabilityMessageType(SACapexFrameUtils.obtainCapabilityIncrUpdateMessage(update, 1, 1021)));
        assertEquals(-7, u.mCheckSum);
        assertEquals(0, u.mAleRecords.get(0)._updateType);
        assertEquals("/system/gone", u.mAleRecords.get(0)._serviceRecords.get(0)._profileId);

        SACapabilityDiscoveryLegacyMessageParams legacy = new SACapabilityDiscoveryLegacyMessageParams();
        legacy._messageType = 6;
        legacy._nRecords = 1;
        SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord lr = new SACapabilityDiscoveryLegacyMessageParams.LegacyServiceRecord();
        lr._uuid = 5;
        lr._componentId = 77;
        // The legacy record holds profile id and name as raw bytes, so the decoded id is turned
        // back into a String to compare.
        lr._profileId = "/system/stub".getBytes();
        lr._friendlyName = "Stub".getBytes();
        lr._aspVersion = 0x0102;
        lr._role = 1;
        legacy._serviceRecords.add(lr);
        SACapabilityDiscoveryLegacyMessageParams l = SACapexFrameUtils.getLegacyCapabilityParams(
                SACapexFrameUtils.obtainCapabilityDiscoveryLegacyResponseMessage(legacy, 1, 9));
        assertEquals(77, l._serviceRecords.get(0)._componentId);
        assertEquals("/system/stub", new String(l._serviceRecords.get(0)._profileId));
        assertEquals(1, l._serviceRecords.get(0)._role);
    }

    private static SAFrameworkServiceDescription agent(String profile, int transport, String implClass) {
        List<SAFrameworkServiceChannelDescription> channels = new ArrayList<>();
        // One channel: id 104, priority 2, data rate 1, type 5 and class type 1, in the order the
        // getters read them back in localAgentRecords.
        channels.add(new SAFrameworkServiceChannelDescription(104, 2, 1, 5, 1));
        // Only profile, transport and impl class vary between calls. The rest is fixed, among it
        // package com.example.capex, SDK code 9 and connection timeout 30, and is checked after
        // storing.
        return new SAFrameworkServiceDescription("", "Stub agent", "", channels, transport, 0, profile, "2.0",
                SAFrameworkServiceDescription.SAROLE_PROVIDER, 1, 0, 1, 0, 30, 9, "com.example.capex", implClass);
    }

    @Test
    public void localAgentRecords() {
        // Sets the platform context to the Robolectric application before the manager is fetched.
        SAPlatformUtils.setContext(RuntimeEnvironment.getApplication());
        SACapabilityManager manager = SACapabilityManager.getInstance();

        // These counts are taken before any agent is added, so the later checks are differences
        // from them.
        int before = manager.getLocalProfileCount();
        int wifi = manager.getLocalServices(1).size();
        int any = manager.getLocalServices(3).size();
        SAFrameworkServiceDescription added = manager.addLocalService(agent("/system/capex", 1, "Agent"));
        assertNotNull(added);
        long id = Long.parseLong(added.getComponentId());
        // A new component id parses as a number from 0 to RANDOM.
        assertTrue(id >= 0 && id <= SACapabilityManager.RANDOM);
        // Registering the same agent again keeps its id.
        assertEquals(added.getComponentId(), manager.addLocalService(agent("/system/capex", 1, "Agent")).getComponentId());
        // A second profile on transport 2 counts for getLocalServices(3) but not for
        // getLocalServices(1). So any rises by 2, wifi by 1, and the profile count by 2.
        manager.addLocalService(agent("/system/other", 2, "Other"));

        SAFrameworkServiceDescription stored = manager.getLocalServiceRecord(added.getComponentId());
        assertEquals(Arrays.asList("/system/capex", "Stub agent", "2.0", "com.example.capex", "Agent", 9, 30, 1),
                Arrays.asList(stored.getProfileId(), stored.getFriendlyName(), stored.getAspVersion(), stored.getAppPackage(),
                        stored.getAgentImplClass(), stored.getSdkVersionCode(), stored.getConnTimeOut(), stored.getMexSupport()));
        SAFrameworkServiceChannelDescription channel = stored.getChannelDescriptions().get(0);
        assertEquals(Arrays.asList(104, 2, 1, 5, 1), Arrays.asList(channel.getChannelId(), channel.getPriority(),
                channel.getDataRate(), channel.getType(), channel.getClassType()));

        assertEquals(wifi + 1, manager.getLocalServices(1).size());
        assertEquals(any + 2, manager.getLocalServices(3).size());
        assertEquals(before + 2, manager.getLocalProfileCount());
        assertTrue(manager.retrieveLocalPackages().contains("com.example.capex"));
        assertEquals(added.getComponentId(), manager.getLocalService("com.example.capex", "Agent").getComponentId());
        // isRecordUpdated returns 0 for an unchanged record, and 1 when the same impl class comes
        // back with another profile id.
        assertEquals(0, (int) manager.isRecordUpdated(agent("/system/capex", 1, "Agent")).first);
        assertEquals(1, (int) manager.isRecordUpdated(agent("/system/changed", 1, "Agent")).first);

        // The checksum follows the records, not their order.
        List<SAFrameworkServiceDescription> all = manager.retrieveServiceDescriptions("com.example.capex");
        // Reversing the list must keep the checksum, while cutting it down to the first record
        // must change it.
        int checksum = SACapabilityManager.computeChecksum(all);
        List<SAFrameworkServiceDescription> reversed = new ArrayList<>(all);
        java.util.Collections.reverse(reversed);
        assertEquals(checksum, SACapabilityManager.computeChecksum(reversed));
        assertNotEquals(checksum, SACapabilityManager.computeChecksum(all.subList(0, 1)));

        // Removing by package takes both agents. Afterwards the stored record is gone,
        // getComponentId for the package is empty, and the profile count is back to its starting
        // value.
        assertTrue(manager.removeLocalServices("com.example.capex"));
        assertNull(manager.getLocalServiceRecord(added.getComponentId()));
        assertEquals("", manager.getComponentId("com.example.capex"));
        assertEquals(before, manager.getLocalProfileCount());
    }
}
