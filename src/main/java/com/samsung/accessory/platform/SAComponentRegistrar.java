/*
 * Registers, looks up and removes local service components through the SACapabilityManager
 * singleton, and records each call's outcome as the last error code on the caller's
 * SAFCInstanceHelper. Registration only logs warnings about the profile ID format and never
 * rejects it. It then fills in the flags, SDK version and package from the helper and stores the
 * record. For the host manager profile it also schedules a delayed check on the helper's handler,
 * which broadcasts registration intents if too few local services exist. Lookups answer empty IDs
 * with null, an empty string or a placeholder description instead of querying the store.
 */
package com.samsung.accessory.platform;

import android.content.Intent;
import android.util.Pair;

import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;
import com.samsung.accessory.api.SAServiceDescriptionWrapper;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.utils.logging.SALog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class SAComponentRegistrar {
    /**
     * Profile ID that triggers the delayed service-count check in registerComponent.
     */
    private static final String HOST_MANAGER_PROFILE = "/system/hostmanager";
    private static final String TAG = SAComponentRegistrar.class.getSimpleName();
    /**
     * Threshold for the list returned by getLocalServices(255): a size of 19 or fewer sends both
     * registration broadcasts, and 20 or more sends nothing.
     */
    private static final int MIN_SERVICE_COUNT = 20;

    /**
     * Returns a pair of result code and stored description: (0, stored record) on success, or
     * (258, null) when the store returns null. The same code is also written to the helper.
     */
    static Pair<Integer, SAFrameworkServiceDescription> registerComponent(SAFrameworkServiceDescription serviceDesc, SAFCInstanceHelper helper) {
        // validate profile ID string
        if (61 != serviceDesc.getProfileId().getBytes(Charset.forName("UTF-8"))[0] || 17 == serviceDesc.getProfileId().length()) {
            // Neither branch of the format check returns, so registration goes on whatever the
            // first byte or length is. This inner check warns when the ID does not start with "/",
            // as its log says.
            if (47 != serviceDesc.getProfileId().getBytes(Charset.forName("UTF-8"))[0]) {
                SALog.w(TAG, "Application service profile ID does not begin with \"/\". Ignoring ...\nAnyways !! Continuing with the service component registration");
            }
        } else {
            SALog.w(TAG, "Invalid format used for fixed-length service profile ID!\nAnyways !! Continuing with the service component registration");
        }
        SALog.i(TAG, "Register service component " + serviceDesc.getProfileId());
        // The check runs on the helper's handler looper about 3000 ms later, so registration
        // returns without waiting for it.
        if (SAComponentRegistrar.HOST_MANAGER_PROFILE.equals(serviceDesc.getProfileId())) {
            helper.postToHandlerDelayed(new Runnable() {
                @Override
                public void run() {
                    List<SAFrameworkServiceDescription> hmServices = SACapabilityManager.getInstance().getLocalServices(255);
                    if (hmServices.size() < MIN_SERVICE_COUNT) {
                        SALog.w(SAComponentRegistrar.TAG, "Services of GearXPlugin are missing. Need SAP registration");
                        // Two broadcasts go out, one from getRegistrationIntent and one from
                        // getRegistrationIntentEx, both built for the helper's package.
                        Intent intent = SAPlatformUtils.getRegistrationIntent(helper.getPackageName());
                        SAPlatformUtils.getContext().sendBroadcast(intent);
                        Intent intentEx = SAPlatformUtils.getRegistrationIntentEx(helper.getPackageName());
                        SAPlatformUtils.getContext().sendBroadcast(intentEx);
                    }
                }
            }, 3000);
        }
        // The connectivity flags are copied into the general flags field. The SDK version and
        // package always come from the helper, so whatever the caller set there is overwritten.
        serviceDesc.setFlags(serviceDesc.getConnectivityFlags());
        serviceDesc.setSdkVersionCode(helper.getSdkVersionCode());
        serviceDesc.setAppPackage(helper.getPackageName());
        SAFrameworkServiceDescription addedServiceDesc = addLocalServiceRecord(serviceDesc, helper);
        // A null from the store is the only failure this method reports; format warnings above do
        // not affect the result.
        if (addedServiceDesc == null) {
            SALog.e(TAG, "Adding record to database failed");
            helper.setLastErrorCode(258);
            return Pair.create(258, null);
        }
        SALog.i(TAG, "profileId:" + addedServiceDesc.getProfileId() + "(" + addedServiceDesc.getRole() + ") componentId:" + addedServiceDesc.getComponentId());
        helper.setLastErrorCode(0);
        return Pair.create(0, addedServiceDesc);
    }

    /**
     * Sets the SDK version from the helper, then returns whatever addLocalService returns.
     * registerComponent treats null as a failed insert.
     */
    static SAFrameworkServiceDescription addLocalServiceRecord(SAFrameworkServiceDescription serviceDescription, SAFCInstanceHelper helper) {
        SACapabilityManager manager = SACapabilityManager.getInstance();
        serviceDescription.setSdkVersionCode(helper.getSdkVersionCode());
        return manager.addLocalService(serviceDescription);
    }

    /**
     * A null or empty ID returns false with code 513 and never reaches the store. Otherwise the
     * code is set to 0 before removal, so a failed removal leaves 0 and shows only in the false
     * return.
     */
    static boolean deregisterComponent(String componentId, SAFCInstanceHelper helper) {
        if (componentId == null || componentId.isEmpty()) {
            SALog.w(TAG, "Invalid parameters. in deregisterComponent() ...");
            helper.setLastErrorCode(513);
            return false;
        }
        SALog.v(TAG, "De-registering service component: " + componentId);
        helper.setLastErrorCode(0);
        return removeLocalServiceRecord(componentId);
    }

    /**
     * Wraps the single ID in a one-element list because removeLocalServices takes a batch.
     */
    private static boolean removeLocalServiceRecord(String compID) {
        SACapabilityManager manager = SACapabilityManager.getInstance();
        List<String> arrCompIds = new ArrayList<String>();
        arrCompIds.add(compID);
        return manager.removeLocalServices(arrCompIds);
    }

    static Pair<Integer, SAFrameworkServiceDescription> isRecordUpdated(SAFrameworkServiceDescription compDesc) {
        return SACapabilityManager.getInstance().isRecordUpdated(compDesc);
    }

    /**
     * An empty ID returns "" without a lookup. A null ID throws NullPointerException at length().
     */
    static String getPackageName(String ComponentID) {
        String packageName = "";
        if (ComponentID.length() == 0) {
            SALog.w(TAG, "Invalid parameters. in getPackageName() ...");
            return packageName;
        }
        return SACapabilityManager.getInstance().getPackageName(ComponentID);
    }

    /**
     * A null or empty ID returns null with code 769. Otherwise the code is 0 even if no record
     * exists, so callers must check for null rather than the code.
     */
    static SAFrameworkServiceDescription retrieveFrameworkServiceComponentDescription(String componentID, SAFCInstanceHelper helper) {
        if (componentID == null || componentID.isEmpty()) {
            SALog.w(TAG, "Invalid parameters. in retrieveFrameworkServiceComponentDescription() ...");
            helper.setLastErrorCode(769);
            return null;
        }
        helper.setLastErrorCode(0);
        return getFrameworkServiceDescription(componentID);
    }

    static SAFrameworkServiceDescription getFrameworkServiceDescription(String componentID) {
        return SACapabilityManager.getInstance().getLocalServiceRecord(componentID);
    }

    /**
     * Same checks and codes as retrieveFrameworkServiceComponentDescription, but the result comes
     * from getServiceDescription, which never returns null.
     */
    static SAServiceDescription retrieveServiceComponentDescription(String componentID, SAFCInstanceHelper helper) {
        if (componentID == null || componentID.isEmpty()) {
            SALog.w(TAG, "Invalid parameters. in retrieveServiceComponentDescription() ...");
            helper.setLastErrorCode(769);
            return null;
        }
        helper.setLastErrorCode(0);
        return getServiceDescription(componentID);
    }

    /**
     * Never returns null. A missing record gives a placeholder with empty strings, an empty
     * channel list and -1 for both int arguments.
     */
    static SAServiceDescription getServiceDescription(String componentID) {
        SAServiceDescription serviceDescription = null;
        SAFrameworkServiceDescription fserviceDesc = SACapabilityManager.getInstance().getLocalServiceRecord(componentID);
        if (fserviceDesc != null) {
            serviceDescription = SAServiceDescriptionWrapper.createFromServiceDecs(fserviceDesc);
        } else {
            SALog.w(TAG, "No LocalServiceRecord for " + componentID);
            serviceDescription = new SAServiceDescription("", "", new ArrayList<SAServiceChannelDescription>(), -1, -1, "", "", "");
        }
        return serviceDescription;
    }

    /**
     * Returns null when nothing matches the package and class. The helper's error code then says
     * why: 769 for a null class name, 777 for no match.
     */
    static String getAgentId(String packageName, String agentClassName, SAFCInstanceHelper helper) {
        String agentId = null;
        SAFrameworkServiceDescription serviceDesc = getServiceDescriptionWithImplClass(packageName, agentClassName, helper);
        if (serviceDesc == null) {
            return agentId;
        }
        agentId = serviceDesc.getComponentId();
        return agentId;
    }

    /**
     * Resets the code to 0 first so that a successful lookup clears an earlier failure. It then
     * sets 769 for a null class name and 777 when the store finds nothing.
     */
    private static SAFrameworkServiceDescription getServiceDescriptionWithImplClass(String packageName, String agentClassName, SAFCInstanceHelper helper) {
        helper.setLastErrorCode(0);
        if (agentClassName == null) {
            helper.setLastErrorCode(769);
            SALog.e(TAG, "fetchServiceDescription - invalid agent class name");
            return null;
        }
        SAFrameworkServiceDescription serviceDesc = SACapabilityManager.getInstance().getLocalService(packageName, agentClassName);
        if (serviceDesc == null) {
            helper.setLastErrorCode(777);
        }
        return serviceDesc;
    }

    /**
     * Same lookup, limited to the helper's own package.
     */
    static SAFrameworkServiceDescription fetchServiceDescription(String agentClassName, SAFCInstanceHelper helper) {
        return getServiceDescriptionWithImplClass(helper.getPackageName(), agentClassName, helper);
    }

    static List<SAFrameworkServiceDescription> retrieveServiceDescriptions(String packageName) {
        return SACapabilityManager.getInstance().retrieveServiceDescriptions(packageName);
    }
}
