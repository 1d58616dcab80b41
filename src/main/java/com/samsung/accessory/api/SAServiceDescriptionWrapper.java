/*
 * Converts service descriptions between the API type and SAFrameworkServiceDescription, converting
 * each channel list through SAServiceChannelDescriptionWrapper. It also offers static getters that
 * read an API description under the framework's field names. Going to the framework keeps the
 * service limit and timeout; coming back uses a constructor without them, so they start at 0.
 */
package com.samsung.accessory.api;

import java.util.List;

public class SAServiceDescriptionWrapper {

    public static SAFrameworkServiceDescription createFrameworkServiceDesc(
            SAServiceDescription sdw) {

        // getChannelsSupported never returns null, so the channel conversion always has a list to
        // walk.
        List<SAFrameworkServiceChannelDescription> scds =
                SAServiceChannelDescriptionWrapper.createServiceChannelDesc(
                        sdw.getChannelsSupported());

        // Arguments follow the framework constructor's order, with limit and timeout appended
        // after the role.
        return new SAFrameworkServiceDescription(
                sdw.getFriendlyName(),
                sdw.getContainerId(),
                scds,
                sdw.getTransportId(),
                sdw.getProviderId(),
                sdw.getServiceProfileId(),
                sdw.getAspVersion(),
                sdw.getRole(),
                sdw.getServiceLimit(),
                sdw.getServiceTimeout());
    }

    public static SAServiceDescription createFromServiceDecs(SAFrameworkServiceDescription sds) {
        List<SAServiceChannelDescription> scds = SAServiceChannelDescriptionWrapper.createFromServiceChannelDesc(
                sds.getChannelDescriptions());
        // The component id becomes the provider id and the uuid becomes the container id.
        return new SAServiceDescription(
                sds.getFriendlyName(),
                sds.getAspVersion(),
                scds,
                sds.getRole(),
                sds.getConnectivityFlags(),
                sds.getProfileId(),
                sds.getComponentId(),
                sds.getUuid());
    }

    public static String getComponentId(SAServiceDescription sdw) {

        return sdw.getProviderId();
    }

    public static String getUuid(SAServiceDescription sdw) {

        return sdw.getContainerId();
    }

    public static String getFriendlyName(SAServiceDescription sdw) {

        return sdw.getFriendlyName();
    }

    public static String getProfileId(SAServiceDescription sdw) {

        return sdw.getServiceProfileId();
    }

    /**
     * Connectivity flags are stored under the transport id getter.
     */
    public static int getConnectivityFlags(SAServiceDescription sdw) {

        return sdw.getTransportId();
    }

    public static int getRole(SAServiceDescription sdw) {

        return sdw.getRole();
    }
}
