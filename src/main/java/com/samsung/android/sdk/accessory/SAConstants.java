/*
 * Holds package-private constants: adapter connection states, compression modes, string keys for
 * passing values such as ids, peer data and read offsets, and shared status and sentinel codes.
 */
package com.samsung.android.sdk.accessory;

/**
 * Final and made only of static fields, so it acts as a constants holder and cannot be subclassed.
 */
final class SAConstants {
    /**
     * The connection states are 1 for connected, 0 for disconnected and -1 for a connection error,
     * so a negative value marks failure.
     */
    static final int ADAPTER_STATE_CONNECTED = 1;
    static final int ADAPTER_STATE_CONNECTERROR = -1;
    static final int ADAPTER_STATE_DISCONNECTED = 0;
    /**
     * Normal mode is 3 rather than 0, so a zero mode matches none of the three compression modes.
     */
    static final int COMPRESSION_MODE_COMPRESS = 1;
    static final int COMPRESSION_MODE_NORMAL = 3;
    static final int COMPRESSION_MODE_UNCOMPRESS = 2;
    static final String EXTRA_AGENT_ID = "agentId";
    static final String EXTRA_AGENT_IMPL_CLASS = "agentImplclass";
    static final String EXTRA_CERTIFICATE_TYPE = "CERT_TYPE";
    static final String EXTRA_CHANNEL_ID = "channelId";
    static final String EXTRA_CLIENT_ID = "clientId";
    static final String EXTRA_CONNNECTION_ID = "connectionId";
    static final String EXTRA_ERROR_CODE = "errorcode";
    static final String EXTRA_FRAGMENT_INDEX = "fragmentIndex";
    static final String EXTRA_FRAMEWORK_VERSION = "fwk_version";
    static final String EXTRA_INTENT_ACTION = "action";
    /**
     * These keys carry a fully qualified prefix, unlike the short keys above. Each string must
     * match exactly on the reading side, so changing one breaks lookups that still use the old
     * text.
     */
    static final String EXTRA_KEY_MAX_FOOTER_LEN = "com.samsung.accessory.adapter.extra.FOOTER_LEN";
    static final String EXTRA_KEY_MAX_HEADER_LEN = "com.samsung.accessory.adapter.extra.HEADER_LEN";
    static final String EXTRA_KEY_MAX_MSG_HEADER_LEN = "com.samsung.accessory.adapter.extra.MSG_HEADER_LEN";
    static final String EXTRA_KEY_PROCESS_ID = "com.samsung.accessory.adapter.extra.PROCESS_ID";
    static final String EXTRA_NETWORK_TYPE = "networkType";
    static final String EXTRA_PACKAGE_NAME = "packageName";
    static final String EXTRA_PARAMS = "params";
    static final String EXTRA_PEER_ACCESSORIES = "peerAccessories";
    static final String EXTRA_PEER_ACCESSORY = "peerAccessory";
    static final String EXTRA_PEER_AGENT = "peerAgent";
    static final String EXTRA_PEER_AGENTS = "peerAgents";
    static final String EXTRA_PEER_AGENT_STATUS = "peerAgentStatus";
    static final String EXTRA_PEER_AUTH_KEY = "PEER_AGENT_KEY";
    static final String EXTRA_PRIORITY = "priority";
    static final String EXTRA_READ_BYTES = "com.samsung.accessory.adapter.extra.READ_BYTES";
    static final String EXTRA_READ_LENGHT = "com.samsung.accessory.adapter.extra.READ_LENGHT";
    static final String EXTRA_READ_OFFSET = "com.samsung.accessory.adapter.extra.READ_OFFSET";
    static final String EXTRA_SERVICE_DESCRIPTION = "serviceDescription";
    static final String EXTRA_TRANSACTION_ID = "transactionId";
    static final int INVALID_CLIENT_ID = -1;
    /**
     * RESULT_CODE_RECYCLE and STATUS_SUCCESS both equal 0, so a zero result cannot tell the two
     * apart by value alone.
     */
    static final int RESULT_CODE_RECYCLE = 0;
    static final int STATUS_SUCCESS = 0;
}
