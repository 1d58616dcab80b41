/*
 * Builds framework service descriptions for two built-in services, file transfer and web proxy.
 * Each description is tied to the package name of the platform context and to a fixed
 * implementation class name, and carries two channel descriptions.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.platform.SAPlatformUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SADefaultServices {
    /**
     * Role 1 selects the consumer implementation class and any other value selects the provider.
     * The role itself is also passed into the description.
     */
    public static SAFrameworkServiceDescription getFTServiceDescription(int role) {
        Context context = SAPlatformUtils.getContext();
        String packageName = context.getPackageName();
        String implClass = role == 1 ? "com.samsung.accessory.safiletransfer.FTConsumerImpl" : "com.samsung.accessory.safiletransfer.FTProviderImpl";
        // The channels are gathered in a HashSet and then copied to a list, so their order in the
        // description follows hash iteration order, not insertion order.
        Set<SAFrameworkServiceChannelDescription> channels = new HashSet<>();
        channels.add(new SAFrameworkServiceChannelDescription(100, 2, 0, 5, 2));
        channels.add(new SAFrameworkServiceChannelDescription(101, 0, 0, 5, 0));
        return new SAFrameworkServiceDescription("SASystemProviders", null, new ArrayList(channels), 19, 0, null, "/system/filetransfer", "2.0", role, 0, 1, 0, 10, 9, packageName, implClass);
    }

    public static SAFrameworkServiceDescription getWebProxyServiceDescription() {
        Context context = SAPlatformUtils.getContext();
        String packageName = context.getPackageName();
        Set<SAFrameworkServiceChannelDescription> channels = new HashSet<>();
        channels.add(new SAFrameworkServiceChannelDescription(501, 0, 0, 5, 0));
        channels.add(new SAFrameworkServiceChannelDescription(502, 0, 0, 5, 0));
        // Passes 0 in the position where the file transfer description receives the role.
        return new SAFrameworkServiceDescription("SASystemProviders", null, new ArrayList(channels), 3, 0, null, "/system/webproxy", "2.1", 0, 0, 1, 0, 10, 9, packageName, "com.samsung.accessory.sawebproxy.service.SAWebProxyProvider");
    }
}
