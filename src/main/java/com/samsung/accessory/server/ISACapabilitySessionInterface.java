package com.samsung.accessory.server;

import com.samsung.accessory.session.SAMessage;

/**
 * What SACapabilitySessionHandler hands on: the capex frames of an accessory's reserved session.
 */
interface ISACapabilitySessionInterface {
	void onCapabilityMessageReceived(long accessoryId, SAMessage message);
}
