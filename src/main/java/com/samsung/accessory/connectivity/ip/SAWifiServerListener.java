/*
 * Starts the shared selector as a Wi-Fi server when Wi-Fi is on, and turns each connection it
 * accepts into an accessory for the registered server event listener. start() installs
 * mServerListener on the selector and calls init(), which opens the listening socket; stop()
 * closes only that socket. Every accepted channel is wrapped with its peer's host address, marked
 * with connectivity 1 and passed on with the same fixed identifier string.
 */
package com.samsung.accessory.connectivity.ip;

import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.connectivity.IServerEventListener;
import com.samsung.accessory.connectivity.IServerInterface;
import com.samsung.accessory.utils.logging.SALog;
import com.samsung.discovery.scan.SAWifiUtility;

import java.nio.channels.SocketChannel;

public class SAWifiServerListener implements IServerInterface
{
    private static final String TAG = SAWifiServerListener.class.getSimpleName();

    private static SAWifiServerListener sOnlyInstance = null;
    private SAWifiSelector mSAWifiSelector;
    private static final Object INSTANCE_LOCK = new Object();
    private IServerEventListener mServerEventListener;

    /**
     * Runs on the selector thread, so registerCallback has to have run before the first connection
     * arrives.
     */
    public SAWifiSelector.SASelectorServerAcceptCallback mServerListener = new SAWifiSelector.SASelectorServerAcceptCallback()
    {

        @Override
        public void onConnectionAccepted(SocketChannel socket)
        {
            SALog.d(TAG, "SASelectorEventCallback: onConnect: " + socket);
            SAFrameworkAccessory WifiAccessory = new SAWifiAccessory(
                    getHostAddress(socket));
            WifiAccessory.setSocket(socket);
            WifiAccessory.setConnectivity(1);
            mServerEventListener.onConnectionAccepted("a49eb41e-cb06-495c-9f4f-bb80a90cdf00", WifiAccessory);
        }
    };

    protected SAWifiServerListener()
    {
        mSAWifiSelector = SAWifiSelector.getInstance();
    }

    /**
     * Creates the one instance lazily under INSTANCE_LOCK; it uses the selector singleton.
     */
    public static SAWifiServerListener getInstance()
    {   
        synchronized (INSTANCE_LOCK)
        {   if (sOnlyInstance == null)
            {
                sOnlyInstance = new SAWifiServerListener();
            }
            return sOnlyInstance;
        }
    }

    @Override
    public void registerCallback(IServerEventListener serverListener)
    {
        this.mServerEventListener = serverListener;
    }

    @Override
    public boolean start()
    {
        boolean isServerStarted = false;
        // With Wi-Fi off, start() returns false and leaves the selector untouched.
        if(isWifiEnabled())
        {
            SALog.v(TAG, "start() : WiFi is ON!");
            isServerStarted = startListeningOnWiFi();
        }
        return isServerStarted;
    }

    @Override
    public void stop()
    {
        stopListeningOnWiFi();
    }
   
    private boolean startListeningOnWiFi()
    {
        if (mSAWifiSelector == null)
        {
            SALog.e(TAG, "not able to start server");
            return false;
        }
        mSAWifiSelector.setServerListener(mServerListener);
        //Runs the selector on its handler thread
        mSAWifiSelector.init();
        return true;
    }

    private boolean stopListeningOnWiFi()
    {
        if (mSAWifiSelector != null)
        {   mSAWifiSelector.stopServerListner();
            SALog.v(TAG, "WiFi Listen Thread cancelled");
            return true;
        }
        return false;
    }

    protected boolean isWifiEnabled()
    {
        return SAWifiUtility.isWifiEnabled();
    }

    protected String getHostAddress(SocketChannel socketChannel)
    {
        // The peer's IP address as text, passed to the accessory constructor.
        return socketChannel.socket().getInetAddress().getHostAddress();
    }

}
