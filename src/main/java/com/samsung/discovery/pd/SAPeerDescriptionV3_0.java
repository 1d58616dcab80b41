/*
 * Holds this device's peer description in the shared mSelfParams and turns it into outgoing
 * messages through SAPdMessageUtils, which also decodes incoming ones. Besides the identity block,
 * the description carries a peer ID, a device category, a compression flag and the local service
 * profile count read from SACapabilityManager. Negotiation narrows the limits and the compression
 * flag toward the peer's, isVersionCompatible may lower the stored protocol version, and
 * updatePeerParams replaces the identity fields with the peer's. getLength sizes each message type
 * from mSelfParams at call time, so sizes reflect the state those negotiation calls left.
 */
package com.samsung.discovery.pd;

import android.os.Build;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

public class SAPeerDescriptionV3_0 extends SAPeerDescription {

    private static final String TAG = SAPeerDescriptionV3_0.class.getSimpleName();

    private static final int SA_SOFTWARE_VERSION = 0x0201;
    private static final byte SA_CONFIG_CODE = 0x02;
    private static final int SA_STATUS_CODE_FIXED_LENGTH = 1;

    public SAPeerDescriptionV3_0(int transportType) {
        super(transportType);
    }

    @Override
    protected void setSelfParams() {
        mSelfParams.setProtocolVersion(774);
        mSelfParams.setSoftwareVersion(SA_SOFTWARE_VERSION);
        mSelfParams.setConfigCode(SA_CONFIG_CODE);
        mSelfParams.setAPDUSize(mAPDU);
        mSelfParams.setSSDUSize(mSSDU);
        mSelfParams.setMaxSessions(1022);
        mSelfParams.setSLTimeout(10000);
        mSelfParams.setTLMode((byte) 2);
        mSelfParams.setTLWindowSize(10);
        mSelfParams.setCLMode((byte) 1);
        mSelfParams.setProductId(Build.MODEL);
        mSelfParams.setManufacturerId(Build.MANUFACTURER);
        mSelfParams.setFriendlyName(super.getFriendlyName());
        mSelfParams.setProfileIdProvidedService("SWatch");
        mSelfParams.setPeerId(SAPlatformUtils.getMyUniqueId());
        mSelfParams.setDevCategory(SAPlatformUtils.getDevCategory());
        mSelfParams.setCompressionBit(1);
        // The profile count is read once here from the capability manager singleton.
        // updatePeerParams later overwrites it with the peer's count.
        mSelfParams.setServiceProfileCount(SACapabilityManager.getInstance().getLocalProfileCount());
    }

    @Override
    public SAPeerDescriptionParams parseMessage(SABuffer msg, int messageType) {

        SALog.d(TAG, "parseMessage MessageType: " + messageType);
        return SAPdMessageUtils.parseMessage(msg, messageType);
    }

    @Override
    public SAMessage composeMessage(int messageType, int sStatus) {

        SALog.d(TAG, "composeMessage MsgType: " + messageType + "; Status: " + sStatus);

        // Type 5 has no status byte. The two extra bytes depend on the protocol version stored
        // now, which isVersionCompatible may already have lowered below 771, and in that case they
        // are dropped.
        int mPayloadLen = getLength(messageType);
        if (messageType != 5) {
            mPayloadLen += SA_STATUS_CODE_FIXED_LENGTH;
        }

        if (mSelfParams.getProtocolVersion() >= 771) {
            mPayloadLen += 1;
            mPayloadLen += 1;
        }

        return SAPdMessageUtils.composeMessage(mSelfParams, messageType, sStatus, mPayloadLen);
    }

    @Override
    public SAMessage composeErrorMessage(byte errorCode) {

        SALog.w(TAG, "composeErrorMessage errorCode: " + errorCode);
        // Type 8 sizes to the single version byte, and one more byte holds errorCode, so the
        // payload is 2 bytes.
        int mPayloadLen = getLength(8);
        mPayloadLen += 1;

        return SAPdMessageUtils.composeErrorMessage(errorCode, mPayloadLen);
    }

    @Override
    public SAMessage composeSuccessMessage() {

        SALog.d(TAG, "composeSuccessMessage");
        // getLength(9) returns only the version byte, so the success payload is 1 byte.
        int mPayloadLen = getLength(9);
        return SAPdMessageUtils.composeSuccessMessage(mPayloadLen);
    }

    @Override
    public boolean updateCompatibleParams(SAPeerDescriptionParams parsedData) {

        if (mSelfParams != null) {
            if (mSelfParams.getAPDUSize() > parsedData.getAPDUSize()) {
                mSelfParams.setAPDUSize(parsedData.getAPDUSize());
            }
            if (mSelfParams.getSSDUSize() > parsedData.getSSDUSize()) {
                mSelfParams.setSSDUSize(parsedData.getSSDUSize());
            }
            if (mSelfParams.getMaxSessions() > parsedData.getMaxSessions()) {
                mSelfParams.setMaxSessions(parsedData.getMaxSessions());
            }
            if (mSelfParams.getSLTimeout() > parsedData.getSLTimeout()) {
                mSelfParams.setSLTimeout(parsedData.getSLTimeout());
            }
            if (mSelfParams.getTLMode() != parsedData.getTLMode()) {
                mSelfParams.setTLMode((byte) 0);
            }
            if (mSelfParams.getTLWindowSize() > parsedData.getTLWindowSize()) {
                mSelfParams.setTLWindowSize(parsedData.getTLWindowSize());
            }
            if (mSelfParams.getCLMode() > parsedData.getCLMode()) {
                mSelfParams.setCLMode(parsedData.getCLMode());
            }
            // Compression is cleared only when we offer it and the peer reports 0; other peer
            // values leave our flag alone. The fields above narrow the same way as elsewhere: each
            // limit takes the lower value, a TL mode mismatch falls to 0, and the method returns
            // true whatever the outcome.
            if (mSelfParams.getCompressionBit() == 1 && parsedData.getCompressionBit() == 0) {
                mSelfParams.setCompressionBit(0);
            }
            SALog.d(TAG, "updateCompatibleParams APDU: " + Integer.toHexString(mSelfParams.getAPDUSize()) + " SSDU: " + Integer.toHexString(mSelfParams.getSSDUSize()));
        }
        return true;
    }

    @Override
    public void updatePeerParams(SAPeerDescriptionParams parsedData) {
        // The peer ID is copied on every platform here. The peer's service profile count replaces
        // the local count set by setSelfParams, and config code is reset to 0.
        mSelfParams.setPeerId(parsedData.getPeerId());
        mSelfParams.setManufacturerId(parsedData.getManufacturerId());
        mSelfParams.setProductId(parsedData.getProductId());
        mSelfParams.setFriendlyName(parsedData.getFriendlyName());
        mSelfParams.setConfigCode((byte) 0);
        mSelfParams.setServiceProfileCount(parsedData.getServiceProfileCount());
    }

    @Override
    public boolean isVersionCompatible(int version) {

        boolean isCompatible = true;
        int selfVersion = mSelfParams.getProtocolVersion();
        // If ours is higher and the peer's is at least 512, ours drops to the peer's, so 774
        // against 770 stores 770. A higher peer version, or one below 512, returns false and
        // leaves ours unchanged.
        if (selfVersion != version) {

            if ((selfVersion > version)
                    && (version >= 512)) {
                mSelfParams.setProtocolVersion(version);
            } else {
                isCompatible = false;
            }
        }
        return isCompatible;
    }

    private int getLength(int message_type) {

        // Types 8 and 9 stop at 1 byte and type 7 at 5. Any other type reaches 20 bytes of fixed
        // fields (1+2+2+1, then 4+2+2+2+1+2+1). It then adds each text field plus its length byte,
        // counts "SWatch" as 6 + 1, and adds a further 36 bytes.
        int len = 0;
        len += 1; // Version
        if (message_type == 8 || message_type == 9) {
            return len;
        }
        len += 2;
        len += 2;
        if (message_type == 7) {
            return len;
        }
        len += 1;
        // remaining fixed-size fields
        len += 4 + 2 + 2 + 2 + 1 + 2 + 1;
        // variable-size fields, each followed by a one-byte length
        len += SAPdMessageUtils.textFieldLength(mSelfParams.getProductId());
        len += 1;
        len += SAPdMessageUtils.textFieldLength(mSelfParams.getManufacturerId());
        len += 1;
        len += SAPdMessageUtils.textFieldLength(mSelfParams.getFriendlyName());
        len += 1;
        len += mSelfParams.getProfileIdProvidedService().length();
        len += 1;
        len += 36;

        // One more byte is counted only while the stored protocol version is 769 or higher. A
        // version lowered below that by isVersionCompatible drops it.
        if (mSelfParams.getProtocolVersion() >= 769) {
            SALog.v(TAG, "Self PD version is >= 3.1, adding length element of category");
            len += 1;
        }
        return len;
    }


}
