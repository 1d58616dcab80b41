/*
 * Converts lists of channel descriptions between the API type and the framework type, one element
 * at a time and in order. Both directions copy the id, priority, data rate and reliability or
 * type.
 */
package com.samsung.accessory.api;

import java.util.ArrayList;
import java.util.List;

public class SAServiceChannelDescriptionWrapper {

    public static List<SAFrameworkServiceChannelDescription> createServiceChannelDesc(
            final List<SAServiceChannelDescription> scds) {
        List<SAFrameworkServiceChannelDescription> list = new ArrayList<>();

        for (SAServiceChannelDescription scd : scds) {
            // Each converted channel gets the constant 1 as the fifth argument, which
            // createFromServiceChannelDesc does not carry back.
            list.add(new SAFrameworkServiceChannelDescription(
                    scd.getChannelId(),
                    scd.getChannelPriority(),
                    scd.getChannelDatarate(),
                    scd.getChannelReliability(),
                    1));
        }

        return list;
    }

    public static List<SAServiceChannelDescription> createFromServiceChannelDesc(
            List<SAFrameworkServiceChannelDescription> fwChannelDescs) {
        List<SAServiceChannelDescription> list = new ArrayList<>();

        for (SAFrameworkServiceChannelDescription scd : fwChannelDescs) {
            list.add(new SAServiceChannelDescription(
                    scd.getChannelId(),
                    scd.getPriority(),
                    scd.getDataRate(),
                    scd.getType()));
        }
        return list;
    }
}
