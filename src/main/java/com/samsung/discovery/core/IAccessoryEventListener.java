/*
 * Single-method callback that receives one SAAccessoryEventItem per accessory event.
 */
package com.samsung.discovery.core;

public interface IAccessoryEventListener {
    void onAccessoryEvent(SAAccessoryEventItem event);
}
