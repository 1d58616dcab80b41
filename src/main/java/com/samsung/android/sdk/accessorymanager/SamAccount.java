package com.samsung.android.sdk.accessorymanager;

import java.io.IOException;

/**
 * SamAccount class may be used to set the user account info 
 * over to accessory framework for SCS implementation.
 * 
 * Following can be used to set the user account details:
 * <p>
 * <pre>
 * ...
 * SamAccount myAccount = new SamAccount(guId, appId, targetAppId, userToken, countryCode, userId, appSecret, dataNwType, mcc, mnc, smcIme);
 * ...
 * int result = myAccount.activate();
 * </pre>
 * 
 * <pre>
 * ...
 * SamAccount myAccount = new SamAccount();
 * myAccount.setGuID(guId);
 * myAccount.setAppId(appId);
 * myAccount.setTargetAppId(targetAppId);
 * myAccount.setAppSecret(appSecret);
 * myAccount.setToken(userToken);
 * myAccount.setCountryCode(countryCode);
 * myAccount.setEmail(userId);
 * myAccount.setTokenSecret(smcIme);
 * myAccount.setMcc(mcc);
 * myAccount.setMnc(mnc);
 * myAccount.setDataNetworkEnabled(dataNwType);
 * ...
 * int result = myAccount.activate();
 * </pre>
 */
public class SamAccount{
    
    /**
     * Defines the error code 
     * when invalid user account info is given.
     */
    public static final int ERROR_INVALID_PARAMS           = -1342177277;

    /**
     * No field is validated. With the no-argument constructor the strings stay null, mcc and mnc
     * stay 0 and the data network flag stays false, and activate passes them on as they are.
     */
    private String guId;
    private String appId;
    private String targetAppId;
    private String token;
    private String cc;
    /**
     * Holds the userId given to the constructor. It is sent to the framework in the userId
     * position.
     */
    private String email;
    private String appSecret;
    private boolean dataNetwork;
    private int mcc;
    private int mnc;
    /**
     * Holds the value the static setAccount takes as smcIme. It is sent in that same position.
     */
    private String tokenSecret;
    /**
     * Construct a SamAccount object containing a user account information.
     * <pre>
     * ...
     * SamAccount myAccount = new SamAccount(gUid, appId, targetAppId, userToken, countryCode, userId, appSecret, dataNwType, mcc, mnc, smcIme);
     * ...
     * int result = myAccount.activate();
     * if (result == 0) {
     *        Log.e(TAG,"Account details successfully set");
     * }
     * </pre>
     *
     * @param gUid              GUID of the installed Target app.
     * @param appId             Global APP ID defined for the accessory services.
     * @param targetAppId       Samsung APP ID of the target app.
     * @param token             User Access token associated to the account.
     * @param cc                Country code for the current mobile network.
     * @param userId            User's Samsung account Id.
     * @param appSecret         App secret key.
     * @param dataNetwork       Set to true for Data network. 
     * @param mcc               Mobile Country Code for the current mobile network.
     * @param mnc               Mobile Network Code for the current mobile network.
     * @param tokenSecret       User SMC account IMEI.
     *
     */

    public SamAccount(String gUid, String appId, String targetAppId, String token, String cc,
                      String userId, String appSecret, boolean dataNetwork, int mcc, int mnc, String tokenSecret){

            // Values are stored as given, and none is checked here.
            this.guId = gUid;
            this.appId = appId;
            this.targetAppId = targetAppId;
            this.token = token;
            this.cc = cc;
            this.email = userId;
            this.appSecret = appSecret;
            this.dataNetwork = dataNetwork;
            this.mcc = mcc;
            this.mnc = mnc;
            this.tokenSecret = tokenSecret;
    }
    
    /**
     * Construct a SamAccount object.
     */
    
    public SamAccount(){}
        
    /**
     * Sets user's Global User Id (GUID) of the installed peer app
     * on target accessory device
     * for SCS activation for the current user account. <b>Mandatory parameter</b>.
     *
     * @param gUid              GUID of the installed Target app.
     */

    public void setGuID(String gUid){
  
        // The "Mandatory parameter" notes on these setters are not enforced in this class. A value
        // that was never set reaches the framework as null, or 0 or false for the primitive
        // fields.
        guId = gUid;
    
    }

    /**
     * Gets user's Global User ID (GUID) of the installed peer app
     * on target accessory device
     * for SCS activation for the current user account.
     *
     * @return              GUID of the installed Target app if set else null.
     */
    public String getGuId(){
        return guId;
    }
    
    /**
     * Sets user's Global APP ID defined for the accessory SCS activation service. <b>Mandatory parameter</b>.
     * 
     * @param appId             Global APP ID defined for the accessory services.
     */

    public void setAppId(String appId){

        this.appId = appId;
    
    }

    /**
     * Gets user's Global APP ID defined for the accessory SCS activation service, if it is set.
     * 
     * @return              Global APP ID defined for the accessory services.
     */
    public String getAppId(){
        return appId;
    }
    
    /**
     * Sets user's Samsung APP ID of the target app for SCS activation for the current user account. <b>Mandatory parameter</b>.
     * 
     * @param targetAppId       Samsung APP ID of the target app.
     */

    public void setTargetAppId(String targetAppId){

        this.targetAppId = targetAppId;
    
    }

    /**
     * Gets user's Samsung APP ID of the target app for SCS activation for the current user account, if it is set.
     * 
     * @return       Samsung APP ID of the target app.
     */
    public String getTargetAppId(){
        return targetAppId;
    }
    
    /**
     * Sets User Access token associated to the account. <b>Mandatory parameter</b>.
     * 
     * @param token User Access token associated to the account.
     */

    public void setToken(String token){

        this.token = token;
    
    }

    /**
     * Gets User Access token associated to the account, if it is set.
     * 
     * @return      User Access token associated to the account.
     */
    public String getToken(){
        return token;
    }
    
    /**
     * Sets country code for the current mobile network. <b>Mandatory parameter</b>.
     * 
     * @param cc    Country code for the current mobile network.
     */

    public void setCountryCode(String cc) {

        this.cc = cc;
    
    }

    /**
     * Gets country code for the current mobile network, if it is set.
     * 
     * @return      Country code for the current mobile network.
     */
    public String getCountryCode(){
        return cc;
    }
    
    /**
     * Sets User's Samsung account Id. <b>Mandatory parameter</b>.
     * 
     * @param email User's Samsung account Id.
     */

    public void setEmail(String email){

        this.email = email;
    
    }

    /**
     * Gets User's Samsung account Id , if it is set.
     * 
     * @return      User's Samsung account Id.
     */
    public String getEmail(){
        return email;
    }
    
    /**
     * Sets App secret key. <b>Mandatory parameter</b>.
     * 
     * @param appSecret App secret key.
     */

    public void setAppSecret(String appSecret) {

        this.appSecret = appSecret;
    
    }
    

    /**
     * Gets App secret key, if it is set.
     * 
     * @return      App secret key.
     */
    public String getAppSecret(){
        return appSecret;
    }
    
    /**
     * Set data network. <b>Mandatory parameter</b>.
     * 
     * @param isdataNetwork True, if it must be data network.
     */

    public void setDataNetworkEnabled(boolean isdataNetwork) {

        dataNetwork = isdataNetwork;
    
    }

    /**
     * Indicates whether the data network is enabled.
     *
     * @return True if it is data network.
     */
    public boolean isDataNetworkEnabled(){
        return dataNetwork;
    }    
    
    /**
     * Sets Mobile Network Code for the current mobile network, <b>Mandatory parameter</b>.
     * 
     * @param mnc  Mobile Network Code for the current mobile network.
     */

    public void setMnc(int mnc)  {

        this.mnc = mnc;
    
    }

    /**
     * Gets Mobile Network Code for the current mobile network, if it is set.
     * 
     * @return      Mobile Network Code for the current mobile network.
     */
    public int getMnc() {
        return mnc;
    }

    /**
     * Sets Mobile Country Code for the current mobile network, <b>Mandatory parameter</b>.
     * 
     * @param mcc  Mobile Country Code for the current mobile network.
     */

    public void setMcc(int mcc)  {

        this.mcc = mcc;
    
    }

    /**
     * Gets Mobile Country Code for the current mobile network, if it is set.
     * 
     * @return      Mobile Country Code for the current mobile network.
     */
    public int getMcc() {
        return mcc;
    }
    
    /**
     * Set SMC Server Account IMEI. <b>Mandatory parameter</b>.
     * 
     * @param tokenSecret   User SMC account IMEI.
     */

    public void setTokenSecret(String tokenSecret)  {

        this.tokenSecret = tokenSecret;
    
    }

    /**
     * Gets SMC Server Account IMEI, if it is set.
     * 
     * @return      tokenSecret User SMC account IMEI.
     */
    public String getTokenSecret() {
        return tokenSecret;
    }
    
    /**
     * Passes the set account details to the Accessory Framework.
     * 
     * @return Zero on success, otherwise an error code.
     * @throws SecurityException if the {@link SamAccessoryManager#ACCESSORY_ADMIN_PERMISSION} permission is missing
     * @throws IOException If the operation fails
     */
    public int activate() throws IOException{
       // SamAccessoryManager.getInstance must have been called first, otherwise this throws
       // IOException. Only a permission failure throws, and other nonzero codes are returned. Each
       // call sends every field again.
       return SamAccessoryManager.setAccount(this);
    }

}
