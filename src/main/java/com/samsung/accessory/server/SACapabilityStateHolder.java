/*
 * Pairs an accessory with the session reserved for its capability exchange, so the two travel
 * together. Both references are fixed at construction.
 */
package com.samsung.accessory.server;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.session.SASession;

/**
 * The reserved capability-exchange session of one accessory.
 */
class SACapabilityStateHolder {
	private final SAFrameworkAccessory mAccessory;
	private final SASession mSession;

	SACapabilityStateHolder(SAFrameworkAccessory accessory, SASession session) {
		mAccessory = accessory;
		mSession = session;
	}

	SAFrameworkAccessory getAccessory() {
		return mAccessory;
	}

	SASession getSession() {
		return mSession;
	}
}
