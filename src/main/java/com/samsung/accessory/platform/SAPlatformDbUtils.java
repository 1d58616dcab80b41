package com.samsung.accessory.platform;

import android.content.SharedPreferences;

import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.pd.SAPeerDescriptionParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Peers met before: their link address, peer id and SAP version, kept in the
 * RemoteAddressPreferences file as "address" -> "peerId;version" and cached in memory.
 */
public class SAPlatformDbUtils {
    private static final String TAG = SAPlatformDbUtils.class.getSimpleName();

    private static final Map<String, SAPeerDescriptionParams.PeerParams> sPeerParams =
            new LinkedHashMap<String, SAPeerDescriptionParams.PeerParams>();

    public static synchronized void reloadCachedPeerId() {
        sPeerParams.clear();
        SharedPreferences prefs = SAPlatformUtils.getSharedPreferences(SAPlatformUtils.PREFERENCES_FILES, 0);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String[] value = String.valueOf(entry.getValue()).split(";");
            if (value.length == 2) {
                sPeerParams.put(entry.getKey(), new SAPeerDescriptionParams.PeerParams(value[0],
                        Integer.parseInt(value[1])));
            }
        }
        SALog.d(TAG, "Cached peers: " + sPeerParams.size());
    }

    /**
     * Records the peer id and version that a peer at this address reported.
     */
    public static synchronized void storePeerParams(String address, String peerId, int version) {
        sPeerParams.remove(address);
        sPeerParams.put(address, new SAPeerDescriptionParams.PeerParams(peerId, version));
        SAPlatformUtils.getSharedPreferences(SAPlatformUtils.PREFERENCES_FILES, 0).edit()
                .putString(address, peerId + ";" + version).commit();
    }

    public static synchronized SAPeerDescriptionParams.PeerParams getPeerParams(String address) {
        return sPeerParams.get(address);
    }

    /**
     * @return the address last recorded for the peer id, or null
     */
    public static synchronized String getPrimaryAddress(String peerId) {
        String primary = null;
        for (Map.Entry<String, SAPeerDescriptionParams.PeerParams> entry : sPeerParams.entrySet()) {
            if (peerId.equals(entry.getValue().getPeerId())) {
                primary = entry.getKey();
            }
        }
        return primary;
    }
}
