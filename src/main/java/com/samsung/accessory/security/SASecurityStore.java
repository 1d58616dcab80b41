package com.samsung.accessory.security;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.sec.android.WSM.AppCipher;
import com.sec.android.WSM.Client;
import com.sec.android.WSM.ESAPKey;
import com.sec.android.WSM.Server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to store security related information for a given transport and accessory combination
 */
class SASecurityStore
{
    /**
     * The synchronized wrapper makes each single call thread-safe, but iterating over keys or
     * entries still needs a lock held on the map itself.
     */
    Map<AppCipherKey, AppCipher> appKeyMap = Collections.synchronizedMap(new HashMap<AppCipherKey, AppCipher>());
    SAFrameworkAccessory mAccessory;
    int mType;
    ESAPKey mKey;
    Client mClient;
    Server mServer;
}
