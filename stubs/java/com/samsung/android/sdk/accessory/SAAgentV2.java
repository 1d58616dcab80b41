// Stand-in for the accessory SDK's agent base class (outside code no registry serves): does an agent's work through the app's ISAFrameworkManagerV2.
package com.samsung.android.sdk.accessory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.accessory.api.IDeathCallback;
import com.samsung.accessory.api.ISAFrameworkManagerV2;
import com.samsung.accessory.api.ISAPeerAgentCallback;
import com.samsung.accessory.api.ISAServiceConnectionIndicationCallback;
import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.api.SAFrameworkServiceDescription;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One framework connection serves every agent of the process: it is bound by the action
 * ISAFrameworkManagerV2 in the framework package, then made once. Each agent registers its service
 * description, finds peers and opens sockets on its own thread, so no call waits on the main thread
 * that delivers the binding.
 */
public abstract class SAAgentV2 {
    private static final String TAG = "[SA_SDK]SAAgentV2";
    private static final long BIND_TIMEOUT = 10000L;
    static final int ERROR_CONNECTION_IN_PROGRESS = 3085;
    private static final int ERROR_AGENT_NOT_REGISTERED = 1034;

    private static final Map<String, SAAgentV2> sAgents = new ConcurrentHashMap<String, SAAgentV2>();
    private static ISAFrameworkManagerV2 sFramework;
    private static long sClientId = -1;
    private static CountDownLatch sBound;
    private static IBinder sFrameworkBinder;
    private static Context sContext;

    private final String mName;
    private final Context mContext;
    private final Class<? extends SASocket> mSocketClass;
    private final HandlerThread mThread;
    private final Handler mHandler;
    private final List<SASocket> mSockets = new CopyOnWriteArrayList<SASocket>();
    private volatile String mAgentId;
    private volatile SAPeerAgent mPendingPeer;

    private static final ServiceConnection sConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            sFrameworkBinder = service;
            CountDownLatch bound = sBound;
            if (bound != null) {
                bound.countDown();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            synchronized (SAAgentV2.class) {
                sFramework = null;
                sFrameworkBinder = null;
                sBound = null;
                sClientId = -1;
            }
        }
    };

    private static final IDeathCallback sDeathCallback = new IDeathCallback.Stub() {
    };

    private static final ISAServiceConnectionIndicationCallback sIndication = new ISAServiceConnectionIndicationCallback.Stub() {
        public void onServiceConnectionRequested(Bundle data) {
            byte[] bytes = data.getByteArray("peerAgent");
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            SAPeerAgent peer = SAPeerAgent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            SAAgentV2.onServiceConnectionRequested(sContext, data.getString("agentImplclass"), data.getString("agentId"), peer,
                    data.getLong("transactionId"));
        }
    };

    protected SAAgentV2(String name, Context context, Class<? extends SASocket> socketClass) {
        mName = name;
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSocketClass = socketClass;
        mThread = new HandlerThread(name);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        sAgents.put(getClass().getName(), this);
        mHandler.post(new Runnable() {
            public void run() {
                register();
            }
        });
    }

    public Context getApplicationContext() {
        return mContext;
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    public void onLowMemory() {
    }

    /**
     * Closes the agent's sockets, lets the framework drop the agent's state and ends its thread.
     */
    public void releaseAgent() {
        sAgents.remove(getClass().getName());
        mHandler.post(new Runnable() {
            public void run() {
                for (SASocket socket : mSockets) {
                    socket.close();
                }
                ISAFrameworkManagerV2 framework = getFramework(mContext);
                if (framework != null && mAgentId != null) {
                    try {
                        framework.cleanupAgent(sClientId, mAgentId);
                    } catch (RemoteException | RuntimeException e) {
                        Log.w(TAG, "cleanupAgent failed: " + e.getMessage());
                    }
                }
                mThread.quitSafely();
            }
        });
    }

    protected void requestPeerAgents() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mPendingPeer != null) {
                    handlePeers(ERROR_CONNECTION_IN_PROGRESS, new ArrayList<SAPeerAgent>());
                    return;
                }
                int result = ERROR_AGENT_NOT_REGISTERED;
                if (register()) {
                    try {
                        result = sFramework.findPeerAgents(sClientId, 0, mAgentId, new ISAPeerAgentCallback.Stub() {
                            public void onPeerAgentsFound(final Bundle data) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        data.setClassLoader(SAPeerAgent.class.getClassLoader());
                                        ArrayList<SAPeerAgent> peers = data.getParcelableArrayList("peerAgents");
                                        handlePeers(data.getInt("errorcode"), peers != null ? peers : new ArrayList<SAPeerAgent>());
                                    }
                                });
                            }
                        });
                    } catch (RemoteException | RuntimeException e) {
                        Log.w(TAG, "findPeerAgents failed: " + e.getMessage());
                    }
                }
                if (result != 0) {
                    handlePeers(result, new ArrayList<SAPeerAgent>());
                }
            }
        });
    }

    void handlePeers(int result, List<SAPeerAgent> peers) {
        onFindPeerAgentsResponse(peers.toArray(new SAPeerAgent[0]), result);
    }

    protected void requestServiceConnection(final SAPeerAgent peerAgent) {
        mHandler.post(new Runnable() {
            public void run() {
                int result = ERROR_AGENT_NOT_REGISTERED;
                SASocket socket = register() ? newSocket() : null;
                if (socket != null) {
                    mPendingPeer = peerAgent;
                    socket.attach(SAAgentV2.this, peerAgent);
                    try {
                        result = sFramework.requestServiceConnection(sClientId, mAgentId, peerAgent,
                                socket.mConnectionCallback, socket.mChannelCallback);
                    } catch (RemoteException | RuntimeException e) {
                        Log.w(TAG, "requestServiceConnection failed: " + e.getMessage());
                    }
                }
                if (result != 0) {
                    mPendingPeer = null;
                    onServiceConnectionResponse(peerAgent, null, result);
                }
            }
        });
    }

    /**
     * The answer to requestServiceConnection, on the agent's thread.
     */
    void onConnectionResponse(final SASocket socket, final String connectionId, final int error) {
        mHandler.post(new Runnable() {
            public void run() {
                mPendingPeer = null;
                if (connectionId != null && !connectionId.isEmpty()) {
                    socket.setConnected(connectionId);
                    mSockets.add(socket);
                    onServiceConnectionResponse(socket.getConnectedPeerAgent(), socket, 0);
                } else {
                    onServiceConnectionResponse(socket.getConnectedPeerAgent(), null, error);
                }
            }
        });
    }

    /**
     * A peer's request to this agent is accepted at once.
     */
    void acceptServiceConnection(final String agentId, final SAPeerAgent peerAgent, final long transactionId) {
        // A peer's request is accepted here with no callback to the agent, unlike the SDK, where
        // the agent receives onServiceConnectionRequested and chooses between
        // acceptServiceConnectionRequest and rejectServiceConnectionRequest.
        mHandler.post(new Runnable() {
            public void run() {
                if (mAgentId == null) {
                    mAgentId = agentId;
                }
                SASocket socket = getFramework(mContext) != null ? newSocket() : null;
                if (socket == null) {
                    return;
                }
                socket.attach(SAAgentV2.this, peerAgent);
                Bundle result = null;
                try {
                    result = sFramework.acceptServiceConnection(sClientId, agentId, peerAgent, transactionId,
                            socket.mConnectionCallback, socket.mChannelCallback);
                } catch (RemoteException | RuntimeException e) {
                    Log.w(TAG, "acceptServiceConnection failed: " + e.getMessage());
                }
                String connectionId = result != null ? result.getString("connectionId") : null;
                if (connectionId != null && !connectionId.isEmpty()) {
                    socket.setConnected(connectionId);
                    mSockets.add(socket);
                    onServiceConnectionResponse(peerAgent, socket, 0);
                } else {
                    onServiceConnectionResponse(peerAgent, null, result != null ? result.getInt("errorcode") : 1280);
                }
            }
        });
    }

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    void removeSocket(SASocket socket) {
        mSockets.remove(socket);
    }

    static long getClientId() {
        return sClientId;
    }

    private SASocket newSocket() {
        try {
            Constructor<? extends SASocket> ctor;
            SASocket socket;
            if (mSocketClass.getEnclosingClass() != null && !Modifier.isStatic(mSocketClass.getModifiers())) {
                ctor = mSocketClass.getDeclaredConstructor(mSocketClass.getEnclosingClass());
                ctor.setAccessible(true);
                socket = ctor.newInstance(this);
            } else {
                ctor = mSocketClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                socket = ctor.newInstance();
            }
            return socket;
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot create socket " + mSocketClass.getName() + ": " + e);
            return null;
        }
    }

    /**
     * Finds the agent's id, registering its service description first when the framework has none.
     */
    private boolean register() {
        if (mAgentId != null) {
            return true;
        }
        if (getFramework(mContext) == null) {
            return false;
        }
        try {
            Bundle result = sFramework.getLocalAgentId(sClientId, getClass().getName());
            if (result.getString("agentId") == null) {
                byte[] xml = getServiceDescriptionXml(getClass().getName(), mName);
                if (xml == null) {
                    Log.e(TAG, "No service description for " + mName);
                    return false;
                }
                sFramework.registerComponent(sClientId, xml);
                result = sFramework.getLocalAgentId(sClientId, getClass().getName());
            }
            mAgentId = result.getString("agentId");
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "Agent registration failed: " + e.getMessage());
        }
        return mAgentId != null;
    }

    /** The app's agents: the file-transfer consumer and provider, and the web proxy. */
    private static SAFrameworkServiceDescription[] defaultServices() {
        return new SAFrameworkServiceDescription[] {SADefaultServices.getFTServiceDescription(0),
                SADefaultServices.getFTServiceDescription(1), SADefaultServices.getWebProxyServiceDescription()};
    }

    /**
     * The app's agents are described by SADefaultServices; the description goes to the framework
     * in the service XML form its parser reads.
     */
    private static byte[] getServiceDescriptionXml(String implClass, String name) {
        // This stub builds the service XML only from the fixed SADefaultServices descriptions and
        // returns null for any other agent class, unlike the SDK, which reads the accessory
        // services XML the app declares in its manifest.
        for (SAFrameworkServiceDescription sd : defaultServices()) {
            if (!implClass.equals(sd.getAgentImplClass())) {
                continue;
            }
            String[] transports = {"TRANSPORT_WIFI", "TRANSPORT_BT", "TRANSPORT_BLE", "TRANSPORT_USB", "TRANSPORT_MOBILE"};
            String[] levels = {"Low", "Medium", "High"};
            String[] classes = {"filetransfer", "others", "streaming"};
            StringBuilder xml = new StringBuilder("<application name=\"" + sd.getFriendlyName() + "\">")
                    .append("<serviceProfile serviceImpl=\"").append(sd.getAgentImplClass())
                    .append("\" name=\"").append(name)
                    .append("\" role=\"").append(sd.getRole() == 1 ? "consumer" : "provider")
                    .append("\" id=\"").append(sd.getProfileId())
                    .append("\" version=\"").append(sd.getAspVersion())
                    .append("\" serviceLimit=\"").append(SAFrameworkServiceDescription.POLICIES[sd.getServiceLimit()])
                    .append("\" serviceTimeout=\"").append(sd.getConnTimeOut()).append("\">");
            for (int i = 0; i < transports.length; i++) {
                if ((sd.getConnectivityFlags() & (1 << i)) != 0) {
                    xml.append("<transport type=\"").append(transports[i]).append("\"/>");
                }
            }
            for (SAFrameworkServiceChannelDescription ch : sd.getChannelDescriptions()) {
                xml.append("<serviceChannel id=\"").append(ch.getChannelId())
                        .append("\" dataRate=\"").append(levels[ch.getDataRate() * 2])
                        .append("\" priority=\"").append(levels[ch.getPriority()])
                        .append("\" reliability=\"").append(ch.getType() == 5 ? "enable" : "disable")
                        .append("\" class=\"").append(classes[ch.getClassType()]).append("\"/>");
            }
            if (sd.getMexSupport() == 1) {
                xml.append("<feature type=\"message\"/>");
            }
            return xml.append("</serviceProfile></application>").toString().getBytes();
        }
        return null;
    }

    /**
     * The process-wide framework binder and client id; waits (bounded) for the binding, so it must
     * not run on the main thread.
     */
    static synchronized ISAFrameworkManagerV2 getFramework(Context context) {
        if (sFramework != null) {
            return sFramework;
        }
        if (sBound == null) {
            sContext = context;
            sBound = new CountDownLatch(1);
            Intent intent = new Intent(ISAFrameworkManagerV2.class.getName());
            intent.setPackage(SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE);
            if (!context.bindService(intent, sConnection, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Accessory framework not found");
                sBound = null;
                return null;
            }
        }
        try {
            if (!sBound.await(BIND_TIMEOUT, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, "Accessory framework did not bind");
                return null;
            }
            ISAFrameworkManagerV2 framework = ISAFrameworkManagerV2.Stub.asInterface(sFrameworkBinder);
            if (framework == null) {
                Log.e(TAG, "Accessory framework gave no binder");
                // Bound before the framework was there: the next call binds again
                sBound = null;
                return null;
            }
            Bundle result = framework.makeFrameworkConnection(SASdkConfig.VERSION_CODE, context.getPackageName(),
                    sDeathCallback, android.os.Process.myPid(), sIndication);
            sClientId = result.getLong("clientId");
            SASdkConfig.setFrameworkProcessId(result.getInt("com.samsung.accessory.adapter.extra.PROCESS_ID"));
            SASdkConfig.setFrameworkMaxHeaderLength(result.getInt("com.samsung.accessory.adapter.extra.HEADER_LEN"));
            SASdkConfig.setFrameworkMaxFooterLength(result.getInt("com.samsung.accessory.adapter.extra.FOOTER_LEN"));
            SASdkConfig.setFrameworkMaxMsgHeaderLength(result.getInt("com.samsung.accessory.adapter.extra.MSG_HEADER_LEN"));
            SASdkConfig.setActiveFrameworkVersion(result.getInt("fwk_version"));
            sFramework = framework;
        } catch (InterruptedException | RemoteException | RuntimeException e) {
            Log.e(TAG, "Framework connection failed: " + e);
        }
        return sFramework;
    }

    /**
     * A peer's request goes to the live agent of the class, or to a new one made through its
     * (Context) constructor.
     */
    static void onServiceConnectionRequested(Context context, String implClass, String agentId, SAPeerAgent peerAgent,
            long transactionId) {
        SAAgentV2 agent = implClass != null ? sAgents.get(implClass) : null;
        if (agent == null && implClass != null) {
            try {
                agent = (SAAgentV2) Class.forName(implClass).getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e(TAG, "Cannot create agent " + implClass + ": " + e);
                return;
            }
        }
        if (agent != null) {
            agent.acceptServiceConnection(agentId, peerAgent, transactionId);
        }
    }

    /**
     * The framework's REGISTER_AFTER_INSTALL: the app's agents (SADefaultServices) are registered
     * under its framework connection, so that peers find them before any of them is created.
     */
    static void registerAgents(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                if (getFramework(context) == null) {
                    return;
                }
                for (SAFrameworkServiceDescription sd : defaultServices()) {
                    String implClass = sd.getAgentImplClass();
                    try {
                        if (sFramework.getLocalAgentId(sClientId, implClass).getString("agentId") == null) {
                            sFramework.registerComponent(sClientId, getServiceDescriptionXml(implClass,
                                    implClass.substring(implClass.lastIndexOf('.') + 1)));
                        }
                    } catch (RemoteException | RuntimeException e) {
                        Log.w(TAG, "Registration of " + implClass + " failed: " + e.getMessage());
                    }
                }
            }
        }, "SAAgentRegistration").start();
    }
}
