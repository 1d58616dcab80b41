/*
 * Holds the string keys under which values are put into and read from intent extras, plus five
 * integer message codes. The class has no state or methods, so its only role is to give the
 * sending and receiving sides one shared spelling for each key.
 */
package com.samsung.accessory.utils;

/**
 * This class contains a list of keys used for intent passing.
 */
public class SAFrameworkServiceConstants {

    /**
     * These are static final String constants, so the compiler copies each value into the classes
     * that use it, and changing a value means recompiling every one of them. Keys come in two
     * forms: short bare words like this one, and dotted strings with a long prefix.
     */
    public static final String EXTRA_AGENT_IMPL_CLASS = "agentImplclass";
    /**
     * The keys down to EXTRA_ERROR, apart from the short ones in between, share one dotted prefix
     * ending in adapter.extra.
     */
    public static final String EXTRA_SEND_TIMEOUT = "com.samsung.accessory.adapter.extra.SEND_TIMEOUT";
    public static final String EXTRA_KEY_PROCESS_ID = "com.samsung.accessory.adapter.extra.PROCESS_ID";
    public static final String EXTRA_KEY_MAX_HEADER_LEN = "com.samsung.accessory.adapter.extra.HEADER_LEN";
    public static final String EXTRA_KEY_MAX_FOOTER_LEN = "com.samsung.accessory.adapter.extra.FOOTER_LEN";
    public static final String EXTRA_FWK_VERSION_CODE = "fwk_version";
    public static final String EXTRA_KEY_MAX_MSG_HEADER_LEN = "com.samsung.accessory.adapter.extra.MSG_HEADER_LEN";
    public static final String EXTRA_READ_BYTES = "com.samsung.accessory.adapter.extra.READ_BYTES";
    public static final String EXTRA_READ_OFFSET = "com.samsung.accessory.adapter.extra.READ_OFFSET";
    public static final String EXTRA_READ_LENGHT = "com.samsung.accessory.adapter.extra.READ_LENGHT";
    public static final String EXTRA_READ_SDK_HEADER = "com.samsung.accessory.adapter.extra.READ_HEADER";
    /**
     * CONNECTION_ERROR_KEY, EXTRA_ERROR and EXTRA_ERROR_CODE are three different strings, so a
     * value stored under one of them cannot be read back under another.
     */
    public static final String CONNECTION_ERROR_KEY = "ErrorKey";
    public static final String EXTRA_ERROR = "com.samsung.accessory.adapter.extra.ERROR";
    public static final String EXTRA_AGENT_ID = "agentId";
    public static final String EXTRA_PEER_AGENTS = "peerAgents";
    public static final String EXTRA_ACCESSORIES = "accessories";
    public static final String EXTRA_PEER_AGENT = "peerAgent";
    public static final String EXTRA_STATUS = "status";
    /**
     * This key and the other device.extra keys do not all share one prefix: some begin with
     * android.accessory and others with com.samsung.accessory, so each must be copied exactly.
     */
    public static final String EXTRA_ACCESSORY = "android.accessory.device.extra.Accessory";
    public static final String EXTRA_ACCESSORY_ADDRESS = "com.samsung.accessory.device.extra.AccessoryAddress";
    public static final String EXTRA_PEER_ACCESSORY = "com.samsung.accessory.device.extra.SAPeerAccessory";
    public static final String EXTRA_APDU_SIZE = "android.accessory.device.extra.ApduSize";
    public static final String EXTRA_SSDU_SIZE = "android.accessory.device.extra.SsduSize";
    public static final String EXTRA_PADDING_LENGTH = "android.accessory.device.extra.PaddingLength";
    public static final String EXTRA_PROVIDER_ID = "android.accessory.device.extra.ServiceProviderKey";
    public static final String EXTRA_CONSUMER_ID = "android.accessory.device.extra.ServiceConsumerKey";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_PEER_AUTH_KEY = "PEER_AGENT_KEY";
    public static final String EXTRA_CONNNECTION_ID = "connectionId";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_PRIORITY = "priority";
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_TRANSACTION_ID = "transactionId";
    public static final String EXTRA_ERROR_CODE = "errorcode";
    public static final String EXTRA_PEER_AGENT_STATUS = "peerAgentStatus";
    public static final String EXTRA_FRAGMENT_INDEX = "fragmentIndex";
    public static final String EXTRA_DETACH_RECOVERY = "android.accessory.device.extra.DetachRecovery";

    /**
     * The four callback codes take the consecutive values 201 to 204, so they can be told apart
     * from each other in a single switch.
     */
    public static final int ON_READ = 201;
    public static final int ON_SPACE_AVAILABLE = 202;
    public static final int ON_ERROR = 203;
    public static final int ON_MESSAGES_FLUSHED = 204;

    /**
     * The value continues the sequence at 205, so it does not clash with the four codes above.
     */
    public static final int MSG_RESUME_CONNECT = 205;
    public static final String SERVICE_CONNECTION_ID = "android.accessory.consumer.ServiceConnectionId";
    public static final String EXTRA_CERTIFICATE_TYPE = "CERT_TYPE";
}
