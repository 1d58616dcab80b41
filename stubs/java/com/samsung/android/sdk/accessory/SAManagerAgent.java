// Stand-in for the accessory SDK's base of the framework's own agents (outside code no registry serves): an SAAgentV2 that also reports peers as a list and looks up local agents.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.accessory.api.ISAFrameworkManagerV2;

import java.util.List;

public abstract class SAManagerAgent extends SAAgentV2 {
    private static final String TAG = "[SA_SDK]SAManagerAgent";

    protected SAManagerAgent(String name, Context context, Class<? extends SASocket> socketClass) {
        super(name, context, socketClass);
    }

    protected void onPeerFound(int result, List<SAPeerAgent> peerAgents) {
    }

    @Override
    void handlePeers(int result, List<SAPeerAgent> peers) {
        super.handlePeers(result, peers);
        onPeerFound(result, peers);
    }

    /**
     * The package of a local agent, by its agent id.
     */
    public String getAgentPackagename(String agentId) {
        Bundle details = getAgentDetails(agentId);
        return details != null ? details.getString("packageName") : null;
    }

    public String getAgentImplClassName(String agentId) {
        Bundle details = getAgentDetails(agentId);
        return details != null ? details.getString("agentImplclass") : null;
    }

    public String getAgentId(String type, String channelId) {
        ISAFrameworkManagerV2 framework = getFramework(getApplicationContext());
        try {
            return framework != null ? framework.getAgentId(getClientId(), type, channelId) : null;
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "getAgentId failed: " + e.getMessage());
            return null;
        }
    }

    private Bundle getAgentDetails(String agentId) {
        ISAFrameworkManagerV2 framework = getFramework(getApplicationContext());
        try {
            return framework != null ? framework.getAgentDetails(getClientId(), agentId) : null;
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "getAgentDetails failed: " + e.getMessage());
            return null;
        }
    }
}
