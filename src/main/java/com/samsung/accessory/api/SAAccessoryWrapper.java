/*
 * Converts framework accessory records into SAAccessory objects. createFromAccessory rebuilds each
 * service description through SAServiceDescriptionWrapper, then copies the scalar fields, sizes
 * and peer id. createFromAccessoryV2 wraps that result in SAAccessoryV2 so the sizes survive
 * parcelling.
 */
package com.samsung.accessory.api;

import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.List;

public class SAAccessoryWrapper {
    private static final String TAG = "SAAccessoryWrapper";

    public static SAAccessory createFromAccessory(SAFrameworkAccessory accessory) {
        List<SAServiceDescription> serviceDescriptions = new ArrayList<>();
        List<SAFrameworkServiceDescription> sds = accessory.getService();
        // Null entries are logged and dropped, so the result can hold fewer services than the
        // source list.
        for (SAFrameworkServiceDescription fwSds : sds) {
            if (fwSds == null) {
                SALog.w(TAG, "createFromAccessory: Service description is null! Ignoring..");
            } else {
                serviceDescriptions.add(SAServiceDescriptionWrapper.createFromServiceDecs(fwSds));
            }
        }

        final SAAccessory accWrap = new SAAccessory(
                accessory.getId(),
                accessory.getFriendlyName(),
                accessory.getAddress(),
                serviceDescriptions,
                accessory.getRole(),
                accessory.getConnectivityFlags(),
                accessory.getState(),
                accessory.getVendorId(),
                accessory.getProductId());

        // These pass through the setters, so a non-positive SSDU or APDU size from the framework
        // becomes the default and negative padding becomes 0.
        accWrap.setSsduSize(accessory.getSSDUSize());
        accWrap.setApduSize(accessory.getAPDUSize());
        accWrap.setEncryptionPadding(accessory.getEncryptionPaddingSize());
        accWrap.setPeerId(accessory.getPeerId());

        return accWrap;
    }

    public static SAAccessoryV2 createFromAccessoryV2(SAFrameworkAccessory accessory) {
        return new SAAccessoryV2(SAAccessoryWrapper.createFromAccessory(accessory));
    }
}
