/*
 * Builds this device's peer description in the shared mSelfParams and negotiates it against a
 * peer's. setSelfParams fills mSelfParams with local defaults. composeMessage sizes an outgoing
 * message from those fields and hands them to SAPdMessageUtils, which also decodes incoming ones
 * in parseMessage. Once a peer's description is parsed, isVersionCompatible may lower the stored
 * protocol version, updateCompatibleParams narrows the limits toward the peer's, and
 * updatePeerParams overwrites the identity fields with the peer's. Every getLength call reads
 * mSelfParams at call time, so payload sizes follow whatever those updates left behind.
 */
package com.samsung.discovery.pd;

import android.os.Build;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;

public class SAPeerDescriptionV2_1 extends SAPeerDescription {

    private static final String TAG = SAPeerDescriptionV2_1.class.getSimpleName();

    private static final int SA_SOFTWARE_VERSION = 0x0201;
    private static final byte SA_CONFIG_CODE = 0x02;
    private static final int SA_STATUS_CODE_FIXED_LENGTH = 1;

    public SAPeerDescriptionV2_1(int transportType) {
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
        // On Android M devices that are not Samsung devices, a peer ID is added and the software
        // version set above is replaced. composeMessage tests the same condition to add its extra
        // 36 bytes.
        if (SAPlatformUtils.isAndroidM() && !SAPlatformUtils.isSamsungDevice()) {
            mSelfParams.setPeerId(SAPlatformUtils.getMyUniqueId());
            mSelfParams.setSoftwareVersion(19712);
        }
    }

    @Override
    public SAPeerDescriptionParams parseMessage(SABuffer msg, int messageType) {
        SALog.d(TAG, "parseMessage messageType: " + messageType);
        return SAPdMessageUtils.parseMessage(msg, messageType);
    }

    @Override
    public SAMessage composeMessage(int messageType, int sStatus) {
        SALog.d(TAG, "composeMessage MsgType: " + messageType + "; Status: " + sStatus);

        // Type 5 carries no status byte. Every other type gets one, plus 4 + 32 bytes when the
        // same platform condition as in setSelfParams holds, so a status message there is
        // getLength() + 37.
        int mPayloadLen = getLength();
        if (messageType != 5) {
            mPayloadLen += SA_STATUS_CODE_FIXED_LENGTH;
            if (SAPlatformUtils.isAndroidM() && !SAPlatformUtils.isSamsungDevice()) {
                mPayloadLen += 4 + 32;
            }
        }
        return SAPdMessageUtils.composeMessage(mSelfParams, messageType, sStatus, mPayloadLen);
    }

    private int getLength() {
        // The fixed fields add 1+2+2+1+4+2+2+2+1+2+1 = 20 bytes. The profile string is counted
        // with String.length(), so "SWatch" adds 6 + 1 = 7.
        int len = 0;
        // fixed-size fields
        len += 1 + 2 + 2 + 1 + 4 + 2 + 2 + 2 + 1 + 2 + 1;
        // variable-size fields, each followed by a one-byte length
        len += SAPdMessageUtils.textFieldLength(mSelfParams.getProductId());
        len += 1;
        len += SAPdMessageUtils.textFieldLength(mSelfParams.getManufacturerId());
        len += 1;
        len += SAPdMessageUtils.textFieldLength(mSelfParams.getFriendlyName());
        len += 1;
        len += mSelfParams.getProfileIdProvidedService().length();
        len += 1;
        return len;
    }

    @Override
    public boolean updateCompatibleParams(SAPeerDescriptionParams parsedData) {

        // Each limit becomes the smaller of ours and the peer's: our window of 10 against a peer's
        // 8 leaves 8. Differing TL modes fall back to 0 rather than picking one, and CL mode takes
        // the lower value. When mSelfParams is null nothing changes, and the result is true either
        // way.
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
            SALog.v(TAG, "updateCompatibleParams APDU: " + Integer.toHexString(mSelfParams.getAPDUSize())
                    + " SSDU: " + Integer.toHexString(mSelfParams.getSSDUSize()));
        }
        return true;
    }

    @Override
    public void updatePeerParams(SAPeerDescriptionParams parsedData) {
        if (SAPlatformUtils.isAndroidM() && !SAPlatformUtils.isSamsungDevice()) {
            mSelfParams.setPeerId(parsedData.getPeerId());
        }
        // From here the identity fields describe the peer rather than this device, and config code
        // is reset to 0. Later getLength calls size the text fields from these peer values.
        mSelfParams.setManufacturerId(parsedData.getManufacturerId());
        mSelfParams.setProductId(parsedData.getProductId());
        mSelfParams.setFriendlyName(parsedData.getFriendlyName());
        mSelfParams.setConfigCode((byte) 0);
    }

    @Override
    public boolean isVersionCompatible(int version) {
        boolean isCompatible = true;
        int selfVersion = mSelfParams.getProtocolVersion();
        // Equal versions pass untouched. If ours is higher and the peer's is at least 512, we drop
        // to the peer's, so 774 against 770 stores 770. A peer version above ours, or below 512,
        // makes the pair incompatible without changing ours.
        if (selfVersion != version) {
            if ((selfVersion > version) && (version >= 512)) {
                mSelfParams.setProtocolVersion(version);
            } else {
                isCompatible = false;
            }
        }
        return isCompatible;
    }
}
