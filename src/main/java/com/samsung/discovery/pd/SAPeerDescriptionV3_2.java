/*
 * Runs a probe, offer and confirm negotiation of this device's peer description, with the shared
 * mSelfParams serving as both the local proposal and the negotiated result. composeMessage and
 * parseMessage route message types 1 to 4 to SAPdProbeMessageUtils and return null for any other
 * type. updateCompatibleParams accepts a peer value that is no larger than ours; otherwise it
 * keeps ours as a counter offer and records which parameters were countered in the negotiable
 * list. getLengthForFeatureParams sizes offers from that same list, so an offer composed after
 * negotiation counts only the countered parameters.
 */
package com.samsung.discovery.pd;

import android.os.Build;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.config.Config;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.List;

public class SAPeerDescriptionV3_2 extends SAPeerDescription {

    private static final String TAG = SAPeerDescriptionV3_2.class.getSimpleName();

    private static final int SA_SOFTWARE_VERSION = 0x00FF; //255
    private static final byte SAP_CLASS_TYPE = 0x00;
    private static final int PD_OFFER_MIN_LENGTH = 6;

    public SAPeerDescriptionV3_2(int transportType) {
        super(transportType);
    }

    @Override
    protected void setSelfParams() {
        // Config code gets the class type 0 here. Auth mode starts at 3, and
        // updateCompatibleParams later combines it with the peer's mode by bitwise AND.
        mSelfParams.setProtocolVersion(774);
        mSelfParams.setSoftwareVersion(SA_SOFTWARE_VERSION);
        mSelfParams.setConfigCode(SAP_CLASS_TYPE);
        mSelfParams.setPeerId(SAPlatformUtils.getMyUniqueId());
        mSelfParams.setCLMode((byte) 1);
        mSelfParams.setTLMode((byte) 2);
        mSelfParams.setAuthMode((byte) 3);
        mSelfParams.setAPDUSize(mAPDU);
        mSelfParams.setSSDUSize(mSSDU);
        mSelfParams.setMaxSessions(1022);
        mSelfParams.setSLTimeout(10000);
        mSelfParams.setTLWindowSize(10);
        mSelfParams.setProductId(Build.MODEL);
        mSelfParams.setManufacturerId(Build.MANUFACTURER);
        mSelfParams.setFriendlyName(super.getFriendlyName());
        mSelfParams.setProfileIdProvidedService("SWatch");
        // Runs last and fills the negotiable list that getLengthForFeatureParams walks when sizing
        // offers. updateCompatibleParams later replaces that list.
        setNegotiationParams();
    }

    @Override
    public SAMessage composeMessage(int messageType, int sStatus) {

        SAMessage msg = null;
        SALog.d(TAG, "composeMessage MsgType: " + messageType + " Status: " + sStatus);
        // The length is computed before the switch, so an unsupported type still sizes from
        // mSelfParams but yields a null message.
        int mPayloadLen = getLength(messageType);

        switch (messageType) {
            case 1:
                msg = SAPdProbeMessageUtils.composeProbeMessage(mSelfParams, mPayloadLen);
                break;
            case 2:
            case 3:
                msg = SAPdProbeMessageUtils.composeOfferMessage(mSelfParams, messageType, mPayloadLen);
                break;
            case 4:
                msg = SAPdProbeMessageUtils.composeConfirmMessage(mSelfParams, sStatus, mPayloadLen);
                break;
            default:
                SALog.e(TAG, "Unsupported Message Type Received !!");
                break;
        }
        return msg;
    }

    @Override
    public SAPeerDescriptionParams parseMessage(SABuffer msg, int messageType) {

        SAPeerDescriptionParams parsedData = null;
        SALog.d(TAG, "parseMessage MessageType: " + messageType);
        // Offers use the fixed PD_OFFER_MIN_LENGTH of 6, which equals getMinLength for types 2 and
        // 3 (1 + 2 + 2 + 1). Probes use 39 and confirms 6, and any other type returns null.
        int payloadLen = getMinLength(messageType);

        switch (messageType) {
            case 1:
                parsedData = SAPdProbeMessageUtils.parseProbeMessage(msg, payloadLen);
                break;
            case 2:
            case 3:
                parsedData = SAPdProbeMessageUtils.parseOfferMessage(msg, messageType, PD_OFFER_MIN_LENGTH);
                break;
            case 4:
                parsedData = SAPdProbeMessageUtils.parseConfirmMessage(msg, payloadLen);
                break;
            default:
                SALog.e(TAG, "Unsupported Message Type Received !!");
                break;
        }
        return parsedData;
    }

    @Override
    public boolean updateCompatibleParams(SAPeerDescriptionParams parsedData) {

        boolean updateCheck = true;
        if (mSelfParams != null) {
            // A CL mode mismatch always drops ours to 0. If the peer had offered 1, that counts as
            // a counter offer and the result turns false.
            if (mSelfParams.getCLMode() != parsedData.getCLMode()) {

                if (parsedData.getCLMode() == 1) {
                    SALog.i(TAG, "Counter offering CL Mode");
                    updateCheck = false;
                }
                mSelfParams.setCLMode((byte) 0);
            }
            if (mSelfParams.getTLMode() != parsedData.getTLMode()) {
                // The modes are combined bit by bit: ours 2 and the peer's 3 give 2, which differs
                // from the peer's 3, so we counter. If the AND equals the peer's mode, the peer's
                // choice is accepted.
                byte mode = (byte) (mSelfParams.getTLMode() & parsedData.getTLMode());
                mSelfParams.setTLMode(mode);

                if (mode != parsedData.getTLMode()) {
                    SALog.i(TAG, "Counter offering TL Mode");
                    updateCheck = false;
                }
            }
            if (mSelfParams.getAuthMode() != parsedData.getAuthMode()) {

                byte mode = (byte) (mSelfParams.getAuthMode() & parsedData.getAuthMode());
                mSelfParams.setAuthMode(mode);

                if (mode != parsedData.getAuthMode()) {
                    SALog.i(TAG, "Counter offering Auth Mode");
                    updateCheck = false;
                }
            }
            // The list is created only on the first countered limit, so it stays null when every
            // limit is accepted. A peer value equal to or below ours is taken. A larger one leaves
            // ours in place and records its id: 1 APDU, 2 SSDU, 3 max sessions, 4 SL timeout, 5 TL
            // window size.
            List<Integer> updateList = null;
            if (mSelfParams.getAPDUSize() >= parsedData.getAPDUSize()) {
                mSelfParams.setAPDUSize(parsedData.getAPDUSize());
            } else {
                if (updateList == null) {
                    updateList = new ArrayList<>();
                }
                SALog.i(TAG, "Counter offering APDU Size");
                updateList.add(1);
            }

            if (mSelfParams.getSSDUSize() >= parsedData.getSSDUSize()) {
                mSelfParams.setSSDUSize(parsedData.getSSDUSize());
            } else {
                if (updateList == null) {
                    updateList = new ArrayList<>();
                }
                SALog.i(TAG, "Counter offering SSDU Size");
                updateList.add(2);
            }

            if (mSelfParams.getMaxSessions() >= parsedData.getMaxSessions()) {
                mSelfParams.setMaxSessions(parsedData.getMaxSessions());
            } else {
                if (updateList == null) {
                    updateList = new ArrayList<>();
                }
                SALog.i(TAG, "Counter offering Max Sessions");
                updateList.add(3);
            }

            if (mSelfParams.getSLTimeout() >= parsedData.getSLTimeout()) {
                mSelfParams.setSLTimeout(parsedData.getSLTimeout());
            } else {
                if (updateList == null) {
                    updateList = new ArrayList<>();
                }
                SALog.i(TAG, "Counter offering SL Timeout");
                updateList.add(4);
            }

            if (mSelfParams.getTLWindowSize() >= parsedData.getTLWindowSize()) {
                mSelfParams.setTLWindowSize(parsedData.getTLWindowSize());
            } else {
                if (updateList == null) {
                    updateList = new ArrayList<>();
                }
                SALog.i(TAG, "Counter offering TL Window Size");
                updateList.add(5);
            }

            SALog.v(TAG, "updateCompatibleParams APDU: " + Integer.toHexString(mSelfParams.getAPDUSize()) + " SSDU: "
                    + Integer.toHexString(mSelfParams.getSSDUSize()));
            if (updateList != null) {
                updateCheck = false;
            }
            // This replaces the list set by setNegotiationParams, possibly with null, so later
            // offers count only the countered ids. The method returns false whenever any limit or
            // mode was countered.
            mSelfParams.setNegotiableParams(updateList);
        }
        return updateCheck;
    }

    @Override
    public void updatePeerParams(SAPeerDescriptionParams parsedData) {
        // Only the peer ID is taken; the identity fields keep describing this device.
        mSelfParams.setPeerId(parsedData.getPeerId());
    }

    @Override
    public boolean isVersionCompatible(int version) {

        boolean isCompatible = true;
        int selfVersion = mSelfParams.getProtocolVersion();

        // A peer version equal to or higher than ours is accepted and ours is kept. Ours drops to
        // the peer's only when the peer's is lower but at least 512, so 774 against 770 stores
        // 770. Below 512 the check fails.
        if (selfVersion > version) {
            if (version >= 512) {
                mSelfParams.setProtocolVersion(version);
            } else {
                isCompatible = false;
            }
        }
        return isCompatible;
    }

    private void setNegotiationParams() {

        // Ids from both Config arrays go into one list in that order, negotiable ids first. A
        // duplicate id would be counted again by getLengthForFeatureParams.
        List<Integer> negotiableParams = new ArrayList<>();

        /*
         ** Parameters that can be negotiable
         */
        for (int param : Config.NEGOTIABLE_PARAMETERS) {
            negotiableParams.add(param);
        }

        /*
         ** Parameters that need not be negotiable
         */
        for (int param : Config.FEATURE_PARAMETERS) {
            negotiableParams.add(param);
        }
        mSelfParams.setNegotiableParams(negotiableParams);
    }

    private int getLength(int messageType) {

        int payloadLength = 0;

        // Every message starts with 3 bytes. A probe adds 36 for 39, type 2 adds 2 + 37 + feature
        // params, type 3 adds 3 + feature params, and a confirm adds 3 for 6. Any other type stays
        // at 3.
        payloadLength += 1;
        payloadLength += 2;

        switch (messageType) {
            case 1:
                payloadLength += 36;
                break;
            case 2:
                payloadLength += 2;
                payloadLength += 1 + 36;
                payloadLength += getLengthForFeatureParams();
                break;
            case 3:
                payloadLength += 2;
                payloadLength += 1;
                payloadLength += getLengthForFeatureParams();
                break;
            case 4:
                payloadLength += 2;
                payloadLength += 1;
                break;
            default:
                break;
        }
        return payloadLength;
    }

    private int getLengthForFeatureParams() {

        int length = 0;
        // Two header bytes are always counted, so a null or empty list gives 2. Each known id adds
        // one id byte plus its value: 4 for id 1, 2 for ids 2 to 5, a length byte plus the
        // string's char count for ids 6 to 9, and 1 for ids 10 to 12. The list [1, 3] gives 2 + 5
        // + 3 = 10.
        length += 1;
        length += 1;

        List<Integer> negotiableParams = mSelfParams.getNegotiableParams();
        if (negotiableParams != null && !negotiableParams.isEmpty()) {
            for (Integer id : negotiableParams) {

                // parameter id
                length += 1;
                switch (id) {

                    case 1:
                        length += 4;
                        break;
                    case 2:
                        length += 2;
                        break;
                    case 3:
                        length += 2;
                        break;
                    case 4:
                        length += 2;
                        break;
                    case 5:
                        length += 2;
                        break;
                    case 6:
                        length += 1;
                        length += mSelfParams.getProductId().length();
                        break;
                    case 7:
                        length += 1;
                        length += mSelfParams.getManufacturerId().length();
                        break;
                    case 8:
                        length += 1;
                        length += mSelfParams.getFriendlyName().length();
                        break;
                    case 9:
                        length += 1;
                        length += mSelfParams.getProfileIdProvidedService().length();
                        break;
                    case 10:
                        length += 1;
                        break;
                    case 11:
                        length += 1;
                        break;
                    case 12:
                        length += 1;
                        break;
                    default:
                        // unknown parameter: its id is not counted
                        length -= 1;
                        break;
                }
            }
        }
        return length;
    }

    private int getMinLength(int messageType) {
        // Follows getLength but leaves out the feature parameters: 39 bytes for a probe, 6 for
        // offers and confirms, 3 otherwise. parseMessage passes it as the expected minimum payload
        // for probes and confirms.
        int payloadLength = 0;
        payloadLength += 1;
        payloadLength += 2;

        switch (messageType) {
            case 1:
                payloadLength += 36;
                break;

            case 2:
            case 3:
                payloadLength += 2;
                payloadLength += 1;
                break;

            case 4:
                payloadLength += 2;
                payloadLength += 1;
                break;

            default:
                break;
        }
        return payloadLength;
    }
}
