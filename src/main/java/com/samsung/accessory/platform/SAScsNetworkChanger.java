/*
 * Switches the network this process's traffic uses between Wi-Fi and mobile data, on Lollipop and
 * later. setScsNetworkType first checks whether the process is already bound to a network. If it
 * is, a Wi-Fi request clears the binding; if not, a mobile request issues a cellular internet
 * NetworkRequest whose callback binds the process once that network arrives. Results come back
 * either as a NETWORK_CHANGE_ERROR code returned directly or later through the
 * ISANetworkConnectionCallback, which on success is handed to SAPlatformScsUtils with the chosen
 * type. The request callback sits in a static field shared by all instances, and isBindNetworkDone
 * limits binding to the first onAvailable.
 */
package com.samsung.accessory.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.samsung.accessory.api.ISANetworkConnectionCallback;
import com.samsung.accessory.utils.logging.SALog;

public class SAScsNetworkChanger {
    private static final String TAG = SAScsNetworkChanger.class.getSimpleName();

    /**
     * Static, so shared across every instance; unregisterNetworkCallback on any instance releases
     * whichever request was registered last.
     */
    private static SANetworkCallback mSANetworkCallback = null;

    private Context mContext = null;
    private ConnectivityManager mConnManager = null;

    /**
     * Set by the first onAvailable after a request and reset only when a new mobile request is
     * issued, so later onAvailable calls for the same request skip rebinding.
     */
    private boolean isBindNetworkDone = false;

    //SAScsNetworkChanger end result code
    public static final int NETWORK_CHANGE_ERROR_NONE = 0;
    /**
     * Returned when the platform is below Lollipop, when there is no active network, or when the
     * request can't be served; also sent in the callback bundle when binding fails.
     */
    public static final int NETWORK_CHANGE_ERROR_NOT_SUPPORTED = 1;
    /**
     * Returned when the requested type already matches the bound or active network.
     */
    public static final int NETWORK_CHANGE_ERROR_ALREADY_SET = 2;

    /**
     * Keys of the Bundle passed to onNetworkConnectionResponse when binding fails.
     */
    private static final String EXTRA_KEY_NETWORKTYPE = "networkType";
    private static final String EXTRA_KEY_ERRORCODE = "errorcode";

    /**
     * Receives updates for the cellular request: it binds the process to the network, reports
     * failure to the remote callback, and clears the binding on loss.
     */
    private class SANetworkCallback extends ConnectivityManager.NetworkCallback {
        private ISANetworkConnectionCallback mNetworkConnCallback = null;

        SANetworkCallback(ISANetworkConnectionCallback callback){
            mNetworkConnCallback = callback;
        }

        @Override
        public void onAvailable(Network network) {

            SALog.i(TAG,"Mobile data is now available");

            // May be null; it is then only used to pick a subtype, which falls back to
            // NETWORK_TYPE_UNKNOWN.
            NetworkInfo nI = getNetworkInfo(network);
            if (nI != null) {
                SALog.i(TAG, "onAvailable() nI : " + nI.getType() +" "+ nI.getTypeName() + 
                            " sub:" + nI.getSubtype() + " " + nI.getSubtypeName());
            }

            if (isBindNetworkDone){
                SALog.i(TAG,"Bind network already done");
                return;
            }

            // M and later use bindProcessToNetwork, Lollipop uses the static
            // setProcessDefaultNetwork; on any other version result stays false and counts as
            // failure.
            boolean result = false;
            if (getBuildVersion() >= Build.VERSION_CODES.M) {
                result = bindProcessToNetwork(network);
            } else if (getBuildVersion() >= Build.VERSION_CODES.LOLLIPOP){
                result = setProcessDefaultNetwork(network);
            }

            // Set even when binding fails, so a repeated onAvailable doesn't retry.
            isBindNetworkDone = true;

            // On failure the caller's callback gets NOT_SUPPORTED with TYPE_MOBILE, then the
            // request is dropped so the system can release the cellular network.
            if (!result) {
                SALog.w(TAG, "bindProcessNetwork failed...");
                if (mNetworkConnCallback != null) {
                    Bundle resp = new Bundle();
                    resp.putInt(EXTRA_KEY_NETWORKTYPE, ConnectivityManager.TYPE_MOBILE);
                    resp.putInt(EXTRA_KEY_ERRORCODE, NETWORK_CHANGE_ERROR_NOT_SUPPORTED);
                    try {
                        mNetworkConnCallback.onNetworkConnectionResponse(resp);
                    } catch (RemoteException e) {
                        SALog.i(TAG,"RemoteException happened : " + e.getMessage());
                    }
                }

                unregisterNetworkCallback();
            } else {
                // SAPlatformInternals converts the subtype into the value passed to
                // changeScsNetworkType, whereas the Wi-Fi path passes 0.
                int mobileNw = SAPlatformInternals.getMobileNetworkType(
                        nI != null ? nI.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN);
                changeScsNetworkType(mobileNw);

                SAPlatformScsUtils.setScsnetworkCallback(mNetworkConnCallback,ConnectivityManager.TYPE_MOBILE);
            }
        }

        @Override
        public void onLost(Network network) {
            SALog.w(TAG, "Mobile data is now lost. Clear binding.");
            // Passing null clears the process binding so traffic follows the default network
            // again. The request is then unregistered, so switching back to mobile needs a new
            // setScsNetworkType call.
            if (getBuildVersion() >= Build.VERSION_CODES.M) {
                bindProcessToNetwork(null);
            } else if (getBuildVersion() >= Build.VERSION_CODES.LOLLIPOP){
                setProcessDefaultNetwork(null);
            }
            unregisterNetworkCallback();
        }
    }

    public SAScsNetworkChanger(Context context) {
        mContext = context;
        mConnManager  = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Gets the network type of currently bound network
     *
     * @return TYPE_WIFI means wifi network, TYPE_MOBILE means mobile network
     */
    static int getCurrentBoundNetworkType(){
        int type;

        // Any value other than 0 is treated as mobile; 0 is the value the Wi-Fi path stores
        // through changeScsNetworkType.
        if (SAPlatformUtils.getCurrentNetworkType() == 0){
            /* Binds to wifi */
            type = ConnectivityManager.TYPE_WIFI;
        } else {
            /* Bound to mobile network */
            type = ConnectivityManager.TYPE_MOBILE;
        }

        SALog.i(TAG, "Current bound network type : " + type);

        return type;
    }

    /**
     * Sets TYPE_WIFI or TYPE_MOBILE as PRIMARY
     *
     * @param type indicates what network type to change (either TYPE_WIFI or TYPE_MOBILE)
     * @param callback the callback to get result of setScsNetworkType
     */
    public int setScsNetworkType(int type, ISANetworkConnectionCallback callback){
        SALog.i(TAG,"setScsNetworkType type : " + type);

        Network boundNw = null;
        // The bound network is read with the API matching the platform version; below Lollipop the
        // method returns before any state changes.
        if (getBuildVersion() >= Build.VERSION_CODES.M){
            boundNw = getBoundNetworkForProcess();
        } else if (getBuildVersion() >= Build.VERSION_CODES.LOLLIPOP){
            boundNw = getProcessDefaultNetwork();
        } else {
            SALog.w(TAG,"Platform version is lower than LOLLIPOP");
            return NETWORK_CHANGE_ERROR_NOT_SUPPORTED;
        }


        // A bound network means an earlier mobile switch is still in effect; otherwise the process
        // follows the system default.
        if (boundNw != null) {
           return handleNetworkChangeRequestBoundNetwork(type, boundNw, callback);
        }
        SALog.i(TAG, "No Network is explicitly bound");

        return handleNetworkChangeRequestNoBoundNetwork(type, callback);
    }

    /**
     * Only a request matching the bound network's type, or a Wi-Fi request, succeeds here. For
     * example, TYPE_MOBILE while bound to cellular gives ALREADY_SET, while TYPE_MOBILE with
     * unreadable bound info falls through to NOT_SUPPORTED.
     */
    private int handleNetworkChangeRequestBoundNetwork(int type, Network boundNw, ISANetworkConnectionCallback callback){

        int ret = NETWORK_CHANGE_ERROR_NOT_SUPPORTED;

        if (getBuildVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo boundNetworkInfo = getNetworkInfo(boundNw);

            if (boundNetworkInfo != null){
                SALog.i(TAG, "Bound network type : " + boundNetworkInfo.getType() + " name : " + boundNetworkInfo.getTypeName());
            } else {
                SALog.i(TAG, "Failed to get bound network type");
            }

            if ((boundNetworkInfo != null) && type == boundNetworkInfo.getType()){
                ret = NETWORK_CHANGE_ERROR_ALREADY_SET;
            } else if (type == ConnectivityManager.TYPE_WIFI){
                SALog.i(TAG, "Clear binding to Mobile network");

                // The binding is cleared before the request is unregistered; type 0 and the
                // callback for TYPE_WIFI are then recorded, and NONE is returned at once without
                // waiting for any system callback.
                if (getBuildVersion() >= Build.VERSION_CODES.M) {
                    bindProcessToNetwork(null);
                } else if (getBuildVersion() >= Build.VERSION_CODES.LOLLIPOP){
                    setProcessDefaultNetwork(null);
                }

                unregisterNetworkCallback();

                changeScsNetworkType(0);

                SAPlatformScsUtils.setScsnetworkCallback(callback, ConnectivityManager.TYPE_WIFI);

                ret = NETWORK_CHANGE_ERROR_NONE;
            } else {
                SALog.w(TAG,"Must not reach here");
            }
        } else {
            SALog.w(TAG,"Platform version is lower than LOLLIPOP");
        }

        return ret;
    }

    /**
     * With no bound network the active network decides: a mobile request starts an asynchronous
     * cellular request, and a Wi-Fi request only yields ALREADY_SET when Wi-Fi is already active.
     */
    private int handleNetworkChangeRequestNoBoundNetwork(int type, ISANetworkConnectionCallback callback){

        int ret = NETWORK_CHANGE_ERROR_NOT_SUPPORTED;

        NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            SALog.e(TAG, "No active network info");
            return NETWORK_CHANGE_ERROR_NOT_SUPPORTED;
        }

        SALog.i(TAG,"Current active network - type:" + activeNetworkInfo.getType() +
                " typeName:" + activeNetworkInfo.getTypeName());

        if (type == ConnectivityManager.TYPE_MOBILE) {
            if (getBuildVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                // Any earlier request is dropped first, so only the new callback stays registered.
                unregisterNetworkCallback();
                // Reset before issuing the request so its first onAvailable performs the bind.
                isBindNetworkDone = false;
                mSANetworkCallback = new SANetworkCallback(callback);
                NetworkRequest nwr = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

                SALog.i(TAG, "Binds the current process to Mobile network");

                requestNetwork(nwr, mSANetworkCallback);

                // NONE here only means the request was issued; the outcome arrives later through
                // onAvailable or onLost.
                ret = NETWORK_CHANGE_ERROR_NONE;
            } else {
                SALog.w(TAG,"Platform version is lower than LOLLIPOP");
            }
        } else if (type == activeNetworkInfo.getType()){
            SALog.w(TAG, "Active network is wifi");
            ret = NETWORK_CHANGE_ERROR_ALREADY_SET;
        } else {
            SALog.w(TAG,"No wifi connected");
        }

        return ret;
    }

    /**
     * Each protected wrapper below can be overridden by a subclass, which replaces the version
     * check or the ConnectivityManager call it wraps.
     */
    protected int getBuildVersion(){
        return Build.VERSION.SDK_INT;
    }

    protected Network getBoundNetworkForProcess(){
        return mConnManager.getBoundNetworkForProcess();
    }

    protected Network getProcessDefaultNetwork(){
        return ConnectivityManager.getProcessDefaultNetwork();
    }

    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback){
        mConnManager.requestNetwork(request, callback);
    }

    protected boolean bindProcessToNetwork(Network network){
        return mConnManager.bindProcessToNetwork(network);
    }

    protected boolean setProcessDefaultNetwork(Network network){
        return ConnectivityManager.setProcessDefaultNetwork(network);
    }

    protected NetworkInfo getNetworkInfo(Network network){
        return mConnManager.getNetworkInfo(network);
    }

    protected NetworkInfo getActiveNetworkInfo(){
        // Clears the calling identity so the lookup runs as this process rather than as a binder
        // caller; the finally block restores it even if the call throws.
        long token = Binder.clearCallingIdentity();
        try {
            return mConnManager.getActiveNetworkInfo();
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    protected void changeScsNetworkType(int networkType){
        SAPlatformScsUtils.changeScsNetworkType(networkType);
    }

    protected void unregisterNetworkCallback(){
        // The null check makes repeated calls harmless, and clearing the field keeps the same
        // callback from being unregistered twice.
        if (mSANetworkCallback != null) {
            mConnManager.unregisterNetworkCallback(mSANetworkCallback);
            mSANetworkCallback = null;
        }
    }
}
