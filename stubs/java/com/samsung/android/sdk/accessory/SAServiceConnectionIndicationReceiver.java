// Stand-in for the accessory SDK's receiver of service connection requests (outside code no registry serves): hands a peer's request, broadcast while no agent of the app is connected to the framework, to the agent class named.
package com.samsung.android.sdk.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SAServiceConnectionIndicationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The framework asks the app to register its agents.
        if ("android.accessory.device.action.REGISTER_AFTER_INSTALL".equals(intent.getAction())) {
            SAAgentV2.registerAgents(context.getApplicationContext());
            return;
        }
        intent.setExtrasClassLoader(SAPeerAgent.class.getClassLoader());
        SAPeerAgent peerAgent = intent.getParcelableExtra("peerAgent");
        if (peerAgent != null) {
            SAAgentV2.onServiceConnectionRequested(context.getApplicationContext(), intent.getStringExtra("agentImplclass"),
                    intent.getStringExtra("agentId"), peerAgent, intent.getLongExtra("transactionId", 0));
        }
    }
}
