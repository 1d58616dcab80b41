/*
 * Runs the accessory authentication handshake and sets up the ciphers used after it.
 * getClientDetails or getServerDetails first builds a SASecurityStore that holds either a WSM
 * Client or a WSM Server, keyed on the local address and the peer id from getRemoteAddress.
 * createAuthPacket is then called once per step with that same store, because the handshake state
 * lives inside the stored Client or Server. On each step it parses the incoming frame, passes its
 * security packet to the WSM object and composes the next frame. The message types give the order:
 * client INIT, server REQUEST, client RESPONSE, server CONFIRM, then the client checks the
 * confirm.
 */
package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.platform.SAPlatformUtils;
import com.samsung.accessory.protocol.SAAccessoryAuthenticateMessageParams;
import com.samsung.accessory.protocol.SAProtocolMessageConstants;
import com.samsung.accessory.session.SAMessage;
import com.samsung.accessory.session.SAMessageItem;
import com.samsung.accessory.utils.SAAuthFrameUtils;
import com.samsung.accessory.utils.SAEmulatorHelper;
import com.samsung.accessory.utils.buffer.SABuffer;
import com.samsung.accessory.utils.logging.SALog;
import com.sec.android.WSM.AppCipher;
import com.sec.android.WSM.AuthPacket;
import com.sec.android.WSM.Client;
import com.sec.android.WSM.Common;
import com.sec.android.WSM.Server;
import com.sec.android.WSM.WSMException;

import java.util.Arrays;

/**
 *
 * Class to perform the required security related functions for the accessory/host
 * based on the accessory and transport combination present in the store
 *
 */
public class SASecurityUtil
{
    /**
     * Log tag; it also prefixes the verbose address logs written by the two store builders.
     */
    private static final String                      TAG                         = SASecurityUtil.class.getSimpleName();

    /**
     * Method to create the auth packet based on the option
     *
     * @param option step of the authentication to perform
     * @param id accessory id, used for logging
     * @param payload received authentication frame
     * @param store security store of the accessory
     * @return auth packet; mValue is 0 on success, 1 on error, 2 if the peer uses the other auth type
     */
    protected static Authp createAuthPacket(
            final int             option,
            final long            id,
            final SABuffer        payload,
            final SASecurityStore store)
    {
        Authp      authp;

        authp = new Authp();
        // The result starts as FAILURE, so any early return or any step whose role object is
        // missing reports failure. Only a completed step sets SUCCESS, and only an auth type of 1
        // sets SWITCH_ROLE.
        authp.mValue = SASecurityConstants.FAILURE;

        // A null store returns FAILURE with no packet and never reaches the switch.
        if (store == null)
        {
            SALog.e(TAG, "createAuthPacket : Security Store turns out to be null!!!! for accessory Id : " + id);
            return authp;
        }

        // Server steps (AUTHREQ, AUTHCONF) need store.mServer, and client steps (AUTHRESP,
        // AUTHCONFCHECK, AUTHINIT) need store.mClient. If the needed object is null, the case does
        // nothing and FAILURE is returned.
        switch (option)
        {
            // server: generate the client challenge
            case SASecurityConstants.AUTHREQ:
            {
                if (store.mServer != null)
                {
                    try
                    {
                        AuthPacket auth = null;

                        // Under WSM protocol version 1 the incoming INIT frame is not parsed at
                        // all. The challenge is generated from a zero-filled 70-byte array instead
                        // of the peer's commitment.
                        if (Common.get_current_protocol_version() == SASecurityConstants.WSM_VERSION_1)
                        {
                            byte[] dummyArray = new byte[70];
                            Arrays.fill(dummyArray, (byte) 0);
                            auth = store.mServer.generateClientChallenge(dummyArray);
                        }
                        else
                        {
                            // In later versions the security packet of the peer's INIT frame is
                            // the commitment that seeds the challenge.
                            final SAAccessoryAuthenticateMessageParams authInitParams = SAAuthFrameUtils.parseAccessoryAuthenticateInit(payload);
                            if (authInitParams == null)
                            {
                                SALog.w(TAG, "Null params read in parseAccessoryAuthenticateInit");
                                return authp;
                            }

                            // A commitment longer than CLIENT_COMMITMENT_LEN is rejected. A
                            // shorter one is copied to the front of a zero-filled buffer of
                            // exactly that length, so a packet 4 bytes short leaves the last 4
                            // bytes zero.
                            if (authInitParams.securityPacket.length > SASecurityConstants.CLIENT_COMMITMENT_LEN)
                            {
                                SALog.w(TAG, "Security packet does not conform to required length. Actual Len = " + authInitParams.securityPacket.length);
                                return authp;
                            }
                            final byte[] presharedKey = new byte[SASecurityConstants.CLIENT_COMMITMENT_LEN];
                            Arrays.fill(presharedKey, (byte) 0);
                            System.arraycopy(authInitParams.securityPacket, 0, presharedKey, 0, authInitParams.securityPacket.length);
                            auth = store.mServer.generateClientChallenge(presharedKey);
                        }

                        // The challenge payload goes out as a REQUEST message with auth type 0.
                        // Auth type 1 is what the receiving side treats as a role switch.
                        final SAAccessoryAuthenticateMessageParams authPacketParams = new SAAccessoryAuthenticateMessageParams();
                        authPacketParams.securityPacket = auth.getPayload();
                        authPacketParams.messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_REQUEST;
                        authPacketParams.authType = 0;

                        authp.mPacket = SAAuthFrameUtils.composeAccessoryAuthenticateMessage(authPacketParams);
                        authp.mValue = SASecurityConstants.SUCCESS;
                    }catch (WSMException exception) {
                        exception.printStackTrace();
                        authp.mValue = SASecurityConstants.FAILURE;
                    }
                }
            }
            break;

            // client: check the request and generate the server challenge
            case SASecurityConstants.AUTHRESP:
            {
                if (store.mClient != null)
                {
                    try
                    {
                        final SAAccessoryAuthenticateMessageParams authRequestParams = SAAuthFrameUtils.parseAccessoryAuthenticateRequest(payload);
                        if (authRequestParams == null)
                        {
                            SALog.w(TAG, "Null params read in parseAccessoryAuthenticateRequest");
                            return authp;
                        }
                        // An auth type of 1 returns SWITCH_ROLE with no packet, before the client
                        // object is touched, so its state is unchanged for the other role.
                        if(authRequestParams.authType == 1)
                        {
                            authp.mValue = SASecurityConstants.SWITCH_ROLE;
                            return authp;
                        }
                        // One call checks the server's challenge and produces the client's own
                        // challenge. A WSMException from a failed check ends up as FAILURE in the
                        // catch below.
                        final AuthPacket responsePacket = store.mClient.checkAndGenerateServerChallenge(new AuthPacket(authRequestParams.securityPacket));
                        final SAAccessoryAuthenticateMessageParams authResponseParams = new SAAccessoryAuthenticateMessageParams();
                        authResponseParams.securityPacket = responsePacket.getPayload();
                        authResponseParams.messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_RESPONSE;
                        authResponseParams.authType = 0;

                        authp.mPacket = SAAuthFrameUtils.composeAccessoryAuthenticateMessage(authResponseParams);
                        authp.mValue = SASecurityConstants.SUCCESS;
                    }catch (WSMException exception) {
                        exception.printStackTrace();
                        authp.mValue = SASecurityConstants.FAILURE;
                    }
                }
            }
            break;

            // server: check the response and generate the client response
            case SASecurityConstants.AUTHCONF:
            {
                if (store.mServer != null)
                {
                    try
                    {
                        final SAAccessoryAuthenticateMessageParams serverResponseParams = SAAuthFrameUtils.parseAccessoryAuthenticateResponse(payload);
                        if (serverResponseParams == null)
                        {
                            SALog.w(TAG, "Null params read in parseAccessoryAuthenticateResponse");
                            return authp;
                        }
                        // As in the AUTHRESP case: auth type 1 asks this side to take the other role
                        if(serverResponseParams.authType == 1)
                        {
                            authp.mValue = SASecurityConstants.SWITCH_ROLE;
                            return authp;
                        }
                        // The server checks the client's response and, in the same call, produces
                        // the confirm that the client verifies in AUTHCONFCHECK.
                        final AuthPacket clientResponse = store.mServer.checkAndGenerateClientResponse(new AuthPacket(serverResponseParams.securityPacket));
                        final SAAccessoryAuthenticateMessageParams clientResponseParams = new SAAccessoryAuthenticateMessageParams();
                        clientResponseParams.securityPacket = clientResponse.getPayload();
                        clientResponseParams.messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_CONFIRM;
                        clientResponseParams.authType = 0;

                        authp.mPacket = SAAuthFrameUtils.composeAccessoryAuthenticateMessage(clientResponseParams);
                        authp.mValue = SASecurityConstants.SUCCESS;
                    }catch (WSMException exception) {
                        exception.printStackTrace();
                        authp.mValue = SASecurityConstants.FAILURE;
                    }
                }
            }
            break;

            // client: check the confirm sent by the server
            case SASecurityConstants.AUTHCONFCHECK:
            {
                if (store.mClient != null)
                {
                    try
                    {
                        // This last client step only verifies; on SUCCESS authp carries no packet
                        // to send.
                        final SAAccessoryAuthenticateMessageParams accessoryConfirmParams = SAAuthFrameUtils.parseAccessoryAuthenticateConfirm(payload);
                        if (accessoryConfirmParams == null)
                        {
                            SALog.w(TAG, "Null params read in parseAccessoryAuthenticateConfirm");
                            return authp;
                        }
                        // If the check throws WSMException the step reports FAILURE; otherwise it
                        // reports SUCCESS.
                        store.mClient.checkClientResponse(new AuthPacket(accessoryConfirmParams.securityPacket));
                        authp.mValue = SASecurityConstants.SUCCESS;
                    }catch (WSMException exception) {
                        exception.printStackTrace();
                        authp.mValue = SASecurityConstants.FAILURE;
                    }
                }
            }
            break;

           // client: generate the commitment
           case SASecurityConstants.AUTHINIT:
           {
               if (store.mClient != null)
               {
                   try
                   {
                       // The first client step needs no input, so payload is ignored here. The
                       // commitment comes from the client's own state.
                       final AuthPacket packet = store.mClient.generateCommitment();
                       final SAAccessoryAuthenticateMessageParams params = new SAAccessoryAuthenticateMessageParams();
                       params.securityPacket = packet.getPayload();
                       params.messageType = SAProtocolMessageConstants.SAP_MESSAGE_TYPE_ACCESSORY_AUTHENTICATE_INIT;
                       params.authType = 0;

                     authp.mPacket = SAAuthFrameUtils.composeAccessoryAuthenticateMessage(params);
                     authp.mValue = SASecurityConstants.SUCCESS;
                   }catch (WSMException exception) {
                       exception.printStackTrace();
                       authp.mValue = SASecurityConstants.FAILURE;
                   }
               }
           }
           break;

            // An unknown option leaves the result at FAILURE.
            default:
                SALog.w(TAG, "Invalid option in create auth packet");
                break;
        }

        return authp;
    }

    /**
     * Method to retrieve the remote Id of an Accessory based on it's version
     * @param accessory The Accessory
     * @return remote id of the accessory
     */
    protected static String getRemoteAddress(final SAFrameworkAccessory accessory)
    {
        // With emulator support the emulator's address is returned whatever the accessory reports.
        // Otherwise version 770 or above, or connectivity flags exactly 16, selects the peer id,
        // and anything else selects the address. For example, version 512 with flags 16 gives the
        // peer id, while version 512 with flags 8 gives the address.
        if (SAEmulatorHelper.isSupportingEmulator())
            return SAEmulatorHelper.getRemoteAddress();
        else
            return (accessory.getVersion() >= 770) ? accessory.getPeerId() : ((accessory.getConnectivityFlags() == 16) ? accessory.getPeerId() : accessory.getAddress());
    }

    /**
     * Method to store an Accessory as the client
     * @param aFI accessory
     * @param option type
     * @return store, or null if the client could not be created
     */
    static SASecurityStore getClientDetails(
            final SAFrameworkAccessory aFI,
            final int option)
    {
        // mKey is left null here; nothing in this file fills it in. The accessory and option are
        // kept so the store still records which pairing it belongs to.
        final SASecurityStore cinfo = new SASecurityStore();

        final String localAddress = aFI.getLocalAddress();
        final String peerDeviceId = getRemoteAddress(aFI);

        cinfo.mAccessory = aFI;
        cinfo.mType = option;
        cinfo.mKey = null;

        try
        {
            // Addresses are logged only on non-user builds.
            if (!SAPlatformUtils.isUserBinary())
                SALog.v(TAG, "new Client() - serverID(" +   peerDeviceId + "), clientID(" + localAddress + ")");

            // The remote id is passed as the server id and the local address as the client id.
            // getServerDetails passes the same pair in the reverse order, so both ends name the
            // same server and client.
            cinfo.mClient = new Client(peerDeviceId, localAddress);
            return cinfo;
        }
        catch (WSMException e)
        {
            // On WSMException no store is returned, so callers must treat null as failing to set
            // up the client role.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Method to store an Accessory as the Server
     * @param aFI accessory
     * @param option type
     * @return store, or null if the server could not be created
     */
    static SASecurityStore getServerDetails(
            final SAFrameworkAccessory aFI,
            final int option)
    {
        // Mirrors getClientDetails but fills mServer instead, so a store holds one role object and
        // the other stays null.
        final SASecurityStore sinfo = new SASecurityStore();

        final String localAddress = aFI.getLocalAddress();
        final String peerDeviceId = getRemoteAddress(aFI);

        sinfo.mAccessory = aFI;
        sinfo.mType = option;
        sinfo.mKey = null;

        try
        {
            if (!SAPlatformUtils.isUserBinary())
                SALog.v(TAG, "new Server() - serverID(" +   localAddress + "), clientID(" + peerDeviceId + ")");

            // Here the local address is the server id and the remote id is the client id.
            sinfo.mServer = new Server(localAddress, peerDeviceId);
            return sinfo;
        }
        catch (WSMException e)
        {
            // As on the client side, a WSMException leaves the caller with null instead of a
            // half-built store.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Method to create a message item from the message and destination Id
     * @param dest destination id
     * @param message message to wrap
     * @return message item
     */
    static SAMessageItem createBuffer(
            final long               dest,
            final SAMessage message)
    {
        // Wraps the message for the given destination id so it can be handed on as a message item.
        final SAMessageItem item = new SAMessageItem(dest, -1L);
        item.setMessage(message);
        return item;
    }

    /**
     * Method to retrieve Application Cipher instance for this Accessory and Socket combination
     * @param client
     * @param accessoryId
     * @param connectionId
     * @return appcipher
     */
    static AppCipher getClientCipher(final Client client, final long accessoryId, final long connectionId) throws WSMException
    {
        // AppCipher takes an array of socket ids, so the single connection is wrapped in a
        // one-element array. The cipher is then tied to this client, accessory and connection, and
        // any WSMException goes to the caller.
        final long[] socketIdArray = {connectionId};
        return new AppCipher(client, accessoryId, socketIdArray);
    }

    /**
     * Method to retrieve Application Cipher instance for this Accessory and Socket combination
     * @param server
     * @param accessoryId
     * @param connectionId
     * @return appcipher
     */
    static AppCipher getServerCipher(final Server server, final long accessoryId, final long connectionId) throws WSMException
    {
        // Same as getClientCipher but tied to the server role object.
        final long[] socketIdArray = {connectionId};
        return new AppCipher(server, accessoryId, socketIdArray);
    }
}
