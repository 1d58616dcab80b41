/*
 * Runs when an agent's registration timer fires: if the agent object is still reachable it
 * discards that agent's queued payloads, otherwise it only logs.
 */
package com.samsung.accessory.mex;

import com.samsung.accessory.utils.logging.SALog;

import java.lang.ref.WeakReference;

class SAMexAgentTimeout implements Runnable
{
    private static final String TAG = SAMexAgentTimeout.class.getSimpleName();
    /**
     * Held weakly so a timer still pending on the handler does not keep the agent info reachable.
     */
    private WeakReference<SAMexAgentInfo> mMexAgentRef;

    public SAMexAgentTimeout(SAMexAgentInfo mexAgent)
    {
        mMexAgentRef = new WeakReference<SAMexAgentInfo>(mexAgent);
    }

    @Override
    public void run()
    {
        SAMexAgentInfo agent = mMexAgentRef.get();
        if (agent == null) {
            SALog.d(TAG, "Mex Agent timed out. Already cleaned up");
        } else {
            SALog.e(TAG, "Timed out waiting for agent : " + agent.getAgentId() +
                    " to register its callback! Clearing all pending messages!");
            agent.cleanup();
        }
    }
}
