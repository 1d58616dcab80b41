/*
 * Builds this device's peer-description parameters for protocol version 3.3, composes and parses
 * the numbered probe (19), offer (20, 21) and confirm (22) messages, and negotiates its own
 * settings against a peer's. Everything revolves around the inherited mSelfParams: setSelfParams
 * fills it and seeds its negotiable-parameter list, updateCompatibleParams narrows it and replaces
 * that list, and updatePeerParams copies the peer's identity into it. Offer lengths are worked out
 * from the current list at compose time, so the size of an offer depends on whether negotiation
 * has already run. isVersionCompatible may also lower the stored protocol version.
 */
package com.samsung.discovery.pd;

import android.os.Build;

import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.config.Config;
import com.samsung.accessory.utils.logging.SALog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains the details related to peer description payload handling
 */
public class SAPeerDescriptionV3_3 extends SAPeerDescription {
    private static final String TAG = "SAPeerDescriptionV3_3";

    // Software(framework) version
    private static final int SA_SOFTWARE_VERSION = 0xff;

    // SAP Class type
    private static final byte SAP_CLASS_TYPE = (byte) 0x00;

    // Minimum Message length For SA_PAYLOAD_OFFER_RESPONSE_MESSAGE
    private static final int PD_OFFER_MIN_LENGTH = 6;

    public SAPeerDescriptionV3_3(int apdu) {
        super(apdu);
    }

    /**
     * Fills mSelfParams with local defaults. Modes, sizes, sessions, timeout, window and
     * compression act as our starting offer, and updateCompatibleParams later lowers them towards
     * the peer's values. CSDU is seeded from mSSDU, the same value as SSDU.
     */
    @Override
    protected void setSelfParams() {
        // Protocol Version 3.3: peers answer its probe as 3.3 peers (4.1 starts at 1025)
        mSelfParams.setProtocolVersion(771);

        // Software Version
        mSelfParams.setSoftwareVersion(SA_SOFTWARE_VERSION);

        // Configuration Code
        mSelfParams.setConfigCode(SAP_CLASS_TYPE);

        // Peer ID
        mSelfParams.setPeerId(SAPlatformUtils.getMyUniqueId());

        // CL Mode
        mSelfParams.setCLMode((byte) 1);

        // TL Mode
        mSelfParams.setTLMode((byte) 2);

        // Authentication Mode
        mSelfParams.setAuthMode((byte) 3);

        // APDU Size
        mSelfParams.setAPDUSize(mAPDU);

        // SSDU Size
        mSelfParams.setSSDUSize(mSSDU);

        // CSDU Size
        mSelfParams.setCSDUSize(mSSDU);

        // Maximum number of concurrent sessions supported per peer
        mSelfParams.setMaxSessions(1022);

        // Session Layer Transmission attempt timeout
        mSelfParams.setSLTimeout(10000);

        // TL Window Size
        mSelfParams.setTLWindowSize(10);

        // Product Id
        mSelfParams.setProductId(Build.MODEL);

        // Manufacturer Id
        mSelfParams.setManufacturerId(Build.MANUFACTURER);

        // Device Name
        mSelfParams.setFriendlyName(super.getFriendlyName());

        // Profile ID / Service Id
        mSelfParams.setProfileIdProvidedService("SWatch");

        // Supported compression Key
        mSelfParams.setCompressionBit(1);

        // Device type
        mSelfParams.setDevCategory(SAPlatformUtils.getDevCategory());

        // Service Profile Count
        mSelfParams.setServiceProfileCount(SACapabilityManager.getInstance().getLocalProfileCount());

        // Runs last so the first offer's feature block lists every configured negotiable and
        // feature parameter. The strings for those entries are only measured later, in
        // getLengthForFeatureParams.
        setNegotiationParams();
    }

    /**
     * Computes the payload length first and then picks a composer by type. Offer and
     * offer-response share one composer, which receives the type. Only a confirm carries
     * sessionId. Any other type is logged and null is returned.
     */
    @Override
    public SAMessage composeMessage(final int messageType, final int sessionId) {
        SALog.d(TAG, "composeMessage: MsgType: " + messageType + " Status: " + sessionId);
        SAMessage msg = null;
        // For offers this reads the current negotiable list, so a response composed after
        // updateCompatibleParams is sized for the counter-offered IDs plus the feature parameters.
        int length = getLength(messageType);
        switch (messageType) {
            case 19:
                msg = SAPdProbeMessageUtils.composeProbeMessage3P3(mSelfParams, length);
                break;
            case 20:
            case 21:
                msg = SAPdProbeMessageUtils.composeOfferMessage(mSelfParams, messageType, length);
                break;
            case 22:
                msg = SAPdProbeMessageUtils.composeConfirmMessage3P3(mSelfParams, sessionId, length);
                break;

            default:
                SALog.e(TAG, "Unsupported Message Type Received !!");
                break;
        }

        return msg;
    }

    /**
     * Picks a parser by message type and passes it a minimum length. Unknown types give null, so
     * callers must handle a null result as well as any null a parser may return.
     */
    @Override
    public SAPeerDescriptionParams parseMessage(final SABuffer buffer, final int messageType) {
        SALog.d(TAG, "parseMessage: MessageType " + messageType);
        SAPeerDescriptionParams params = null;
        int minLength = getMinLength(messageType);
        switch (messageType) {
            case 19:
                params = SAPdProbeMessageUtils.parseProbeMessage(buffer, minLength);
                break;
            case 20:
            case 21:
                // Offers are checked against PD_OFFER_MIN_LENGTH (6) rather than getMinLength's
                // 42, so shorter offers still reach the parser.
                params = SAPdProbeMessageUtils.parseOfferMessage(buffer, messageType, PD_OFFER_MIN_LENGTH);
                break;
            case 22:
                params = SAPdProbeMessageUtils.parseConfirmMessage(buffer, minLength);
                break;
            default:
                SALog.e(TAG, "Unsupported Message Type Received !!");
                params = null;
                break;
        }

        return params;
    }

    /**
     * Narrows mSelfParams towards the peer's values and gathers the IDs of parameters to
     * counter-offer into a new negotiable list. Returns true only when no mode needs a
     * counter-offer and that list ends up empty. If mSelfParams is null nothing is changed and
     * true is returned.
     */
    @Override
    public boolean updateCompatibleParams(SAPeerDescriptionParams peerParams) {
        boolean status = true;
        if (mSelfParams != null) {
            // Compare CL mode
            if (mSelfParams.getCLMode() != peerParams.getCLMode()) {
                // Any CL mismatch turns our CL mode to 0. The result stays false only when the
                // peer asked for 1. For example, ours 1 and peer 2 leaves status true with CL 0,
                // while ours 0 and peer 1 counter-offers.
                status = false;
                if (peerParams.getCLMode() == 1) {
                    SALog.d(TAG, "Counter offering CL Mode");
                } else {
                    status = true;
                }
                mSelfParams.setCLMode((byte) 0);
            }

            // Compare TL mode
            if (mSelfParams.getTLMode() != peerParams.getTLMode()) {
                // The TL mode becomes the bitwise AND of both modes, and it is counter-offered if
                // that differs from the peer's. Ours 2 and peer 3 gives 2, which is not 3, so we
                // counter-offer. Peer 0 gives 0, which matches and is accepted.
                byte tlMode = (byte) (mSelfParams.getTLMode() & peerParams.getTLMode());
                mSelfParams.setTLMode(tlMode);
                if (tlMode != peerParams.getTLMode()) {
                    SALog.d(TAG, "Counter offering TL Mode");
                    status = false;
                }
            }

            // Compare Authentication mode
            if (mSelfParams.getAuthMode() != peerParams.getAuthMode()) {
                // Same rule as TL mode. Ours 3 and peer 1 gives 1, which equals the peer's and is
                // accepted. Peer 4 gives 0, which is counter-offered.
                byte authMode = (byte) (mSelfParams.getAuthMode() & peerParams.getAuthMode());
                mSelfParams.setAuthMode(authMode);
                if (authMode != peerParams.getAuthMode()) {
                    SALog.d(TAG, "Counter offering Auth Mode");
                    status = false;
                }
            }

            // IDs 1 to 5 and 11 are added here. getLengthForFeatureParams sizes each of them when
            // the response is composed.
            List<Integer> negotiableParams = new ArrayList<Integer>();
            // Compare APDU Size. Smaller is chosen.
            if (mSelfParams.getAPDUSize() >= peerParams.getAPDUSize()) {
                // A peer value at or below ours is adopted. Otherwise ours is kept and its ID is
                // queued so the reply re-offers the smaller value. For example, ours 4096 and peer
                // 8192 keeps 4096 and adds ID 1.
                mSelfParams.setAPDUSize(peerParams.getAPDUSize());
            } else {
                SALog.d(TAG, "Counter offering APDU Size");
                negotiableParams.add(1);
            }

            // Compare SSDU Size. Smaller is chosen.
            if (mSelfParams.getSSDUSize() >= peerParams.getSSDUSize()) {
                mSelfParams.setSSDUSize(peerParams.getSSDUSize());
            } else {
                SALog.d(TAG, "Counter offering SSDU Size");
                negotiableParams.add(2);
            }

            // Compare Max Sessions. Smaller is chosen.
            if (mSelfParams.getMaxSessions() >= peerParams.getMaxSessions()) {
                mSelfParams.setMaxSessions(peerParams.getMaxSessions());
            } else {
                SALog.d(TAG, "Counter offering Max Sessions");
                // On the counter-offer path mSelfParams keeps 1022 or a value lowered earlier,
                // whichever it already holds.
                negotiableParams.add(3);
            }

            // Compare SL Timeout. Smaller is chosen.
            if (mSelfParams.getSLTimeout() >= peerParams.getSLTimeout()) {
                mSelfParams.setSLTimeout(peerParams.getSLTimeout());
            } else {
                SALog.d(TAG, "Counter offering SL Timeout");
                negotiableParams.add(4);
            }

            // Compare TL Window Size. Smaller is chosen.
            if (mSelfParams.getTLWindowSize() >= peerParams.getTLWindowSize()) {
                mSelfParams.setTLWindowSize(peerParams.getTLWindowSize());
            } else {
                SALog.d(TAG, "Counter offering TL Window Size");
                negotiableParams.add(5);
            }

            // Compare Compression Key
            if (mSelfParams.getCompressionBit() != peerParams.getCompressionBit()) {
                // A peer value of 0 turns our compression off. A nonzero peer value while ours
                // differs, for example ours already 0, queues ID 11 instead.
                if (peerParams.getCompressionBit() == 0) {
                    /*
                     * If this message has compression bit set, then negotiate.
                     * Else if the message has compression bit cleared, then
                     * disable the compression
                     */
                    mSelfParams.setCompressionBit(peerParams.getCompressionBit());
                    SALog.d(TAG, "Compression bit set to peer compression bit " + peerParams.getCompressionBit());
                } else {
                    SALog.d(TAG, "Counter offering Compression Bit");
                    negotiableParams.add(11);
                }
            }

            SALog.v(TAG,
                    "checkParamsForCompatibility: APDU " + Integer.toHexString(mSelfParams.getAPDUSize()) + " SSDU "
                            + Integer.toHexString(mSelfParams.getSSDUSize()));

            // Always try to negotiate on feature parameters also
            int size = Config.FEATURE_PARAMETERS.length;
            // Feature parameters are appended on every call. While Config.FEATURE_PARAMETERS is
            // non-empty the list is never empty, and the method returns false.
            for (int idx = 0; idx < size; idx++) {
                negotiableParams.add(Config.FEATURE_PARAMETERS[idx]);
            }

            // An empty list is stored as null. getLengthForFeatureParams then counts only its base
            // 2 bytes.
            if (negotiableParams.isEmpty() == true) {
                negotiableParams = null;
            } else {
                status = false;
            }
            mSelfParams.setNegotiableParams(negotiableParams);
        }

        return status;
    }

    @Override
    public void updatePeerParams(SAPeerDescriptionParams peerParams) {
        // Overwrites the identity fields of mSelfParams with the peer's and leaves negotiated
        // modes and sizes alone. Later offer lengths for IDs 6 to 9 therefore measure the peer's
        // strings.
        mSelfParams.setPeerId(peerParams.getPeerId());
        mSelfParams.setFriendlyName(peerParams.getFriendlyName());
        mSelfParams.setDevCategory(peerParams.getDevCategory());
        mSelfParams.setProfileIdProvidedService(peerParams.getProfileIdProvidedService());
        mSelfParams.setManufacturerId(peerParams.getManufacturerId());
        mSelfParams.setProductId(peerParams.getProductId());
        mSelfParams.setServiceProfileCount(peerParams.getServiceProfileCount());
        SALog.d(TAG, "PeerID = " + peerParams.getPeerId());
    }

    /**
     * Our version is 771. A peer at or above it is accepted unchanged. A peer from 512 up to
     * below ours is accepted by lowering ours to theirs, which also changes later comparisons. For
     * example, peer 770 sets ours to 770. A peer below 512 is rejected.
     */
    @Override
    public boolean isVersionCompatible(int peerVersion) {
        boolean status = false;
        // Compares against the stored version, which an earlier downgrade may already have lowered
        // below 771.
        if (mSelfParams.getProtocolVersion() <= peerVersion) {
            // Peer supports our version
            status = true;
        } else if (peerVersion >= 512) {
            // Downgrading our version to the older peer version
            mSelfParams.setProtocolVersion(peerVersion);
            status = true;
        }
        return status;
    }

    /**
     * Builds a fresh list with the NEGOTIABLE_PARAMETERS entries first and then the
     * FEATURE_PARAMETERS entries, in config order. Duplicates are kept, and each one counts in the
     * offer length.
     */
    private void setNegotiationParams() {
        List<Integer> negotiableParams = new ArrayList<Integer>();

        int size = Config.NEGOTIABLE_PARAMETERS.length;
        for (int idx = 0; idx < size; idx++) {
            negotiableParams.add(Config.NEGOTIABLE_PARAMETERS[idx]);
        }

        size = Config.FEATURE_PARAMETERS.length;
        for (int idx = 0; idx < size; idx++) {
            negotiableParams.add(Config.FEATURE_PARAMETERS[idx]);
        }

        mSelfParams.setNegotiableParams(negotiableParams);
    }

    /**
     * Probe is 39 and confirm is 6. An offer is 42 plus the feature block. Every other type,
     * including the 8 and 9 used for error and success, falls back to 3.
     */
    private int getLength(int messageType) {
        int length = 3;
        switch (messageType) {
            case 19:
                length = 39;
                break;

            case 20:
            case 21:
                length = 42 + getLengthForFeatureParams();
                break;

            case 22:
                length = 6;
                break;

            default:
                break;
        }
        return length;
    }

    /**
     * Starts at 2 and adds 1 per listed ID plus its value: 4 for ID 1, 2 for IDs 2 to 5, 1 plus
     * the string length for IDs 6 to 9, and nothing more for IDs 10 to 12. Unknown IDs take back
     * their 1. For example, [1, 11] gives 2+1+4+1+1 = 9, so the offer is 51.
     */
    private int getLengthForFeatureParams() {
        int featureParamLength = 2;
        List<Integer> negotiableParams = mSelfParams.getNegotiableParams();
        if (negotiableParams != null && negotiableParams.isEmpty() == false) {
            Iterator<Integer> iter = negotiableParams.iterator();
            while (iter.hasNext()) {
                featureParamLength++;
                Integer value = iter.next();
                int feature = value.intValue();
                switch (feature) {
                    case 1:
                        featureParamLength += 4;
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        featureParamLength += 2;
                        break;

                    case 6:
                        featureParamLength++;
                        featureParamLength += mSelfParams.getProductId().length();
                        break;

                    case 7:
                        featureParamLength++;
                        featureParamLength += mSelfParams.getManufacturerId().length();
                        break;

                    case 8:
                        featureParamLength++;
                        featureParamLength += mSelfParams.getFriendlyName().length();
                        break;

                    case 9:
                        featureParamLength++;
                        featureParamLength += mSelfParams.getProfileIdProvidedService().length();
                        break;

                    case 10:
                    case 11:
                    case 12:
                        featureParamLength++;
                        break;

                    default:
                        // Reduce the initial increment, since the feature param is
                        // not supported by self
                        featureParamLength--;
                        break;
                }
            }
        }

        return featureParamLength;
    }

    @Override
    public SAMessage composeErrorMessage(byte messageId) {
        SALog.w(TAG, "composeErrorMessage errorCode: " + messageId);
        // Type 8 hits getLength's default of 3, so the error payload length is 4.
        int length = (getLength(8) + 1); // Extra byte
        return SAPdMessageUtils.composeErrorMessage(messageId, length);
    }

    @Override
    public SAMessage composeSuccessMessage() {
        SALog.d(TAG, "composeSuccessMessage");
        // Type 9 also takes the default, so the success payload length is 3.
        int length = getLength(9);
        return SAPdMessageUtils.composeSuccessMessage(length);
    }

    /**
     * Uses the same fixed values as getLength, but offers are 42 with no feature block.
     * parseMessage only uses the probe and confirm values.
     */
    private int getMinLength(int messageType) {
        int length = 3;
        switch (messageType) {
            case 19:
                length = 39;
                break;

            case 20:
            case 21:
                length = 42;
                break;

            case 22:
                length = 6;
                break;

            default:
                break;
        }

        return length;
    }

}
