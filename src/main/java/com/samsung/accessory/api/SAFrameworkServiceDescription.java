/*
 * Describes one accessory service registration: its identity (UUID, profile ID, role, friendly
 * name), the channels it uses, its connection options and its app details, held in private fields
 * behind getters. Several constructors fill different subsets of these fields, and any field a
 * constructor leaves out keeps its initialiser's value, such as persistence 1 and socket support
 * on. compareTo orders descriptions by UUID, profile ID and role. makeLiteRemoteServiceDescription
 * derives the mirror-role description for the peer side. Channel lists are copied on the way in
 * and on the way out, so a caller's list and the one held here change independently.
 */
package com.samsung.accessory.api;

import java.util.ArrayList;
import java.util.List;

public class SAFrameworkServiceDescription implements Comparable<SAFrameworkServiceDescription> {
	/**
	 * Entries are in the same order as the SERVICE_LIMIT_ constants, so
	 * POLICIES[SERVICE_LIMIT_ONE_PEERAGENT] (index 2) is "ONE_PEERAGENT".
	 */
	public static final String[] POLICIES={"ANY","ONE_ACCESSORY","ONE_PEERAGENT"};
	

	/**
	 * Orders by UUID ignoring case, then by profile ID case-sensitively, then by role. Example:
	 * "ABC", "/p", provider against "abc", "/p", consumer has matching UUID and profile, so the
	 * result is 0 - 1 = -1 and the provider sorts first. UUID and profile ID must be non-null on
	 * this object.
	 */
	@Override
	public int compareTo(SAFrameworkServiceDescription another)
	{
		
		if(getUuid().equalsIgnoreCase(another.getUuid()))
		{
		
			if(getProfileId().equals(another.getProfileId()))
			{
				return  getRole() - another.getRole();	
			}
			return getProfileId().compareTo(another.getProfileId());
			
		}
		return getUuid().compareToIgnoreCase(another.getUuid());				
	}
	
	/**
	 * Full constructor that assigns every field, including the persistence flag that the other
	 * constructors leave at its default.
	 */
	public SAFrameworkServiceDescription(String appComponentId, String friendlyName,String uuid,List<SAFrameworkServiceChannelDescription> channelDescriptions,int connectivityFlags,int AppContainerPrivilegeLevel, String profileId,String aspVersion, int appComponentRole, int mexSupport, int socketSupport, int persistenceFlag, int selectionPolicy, int connTimeOut,int SdkVersioncode,String appPackage,String agentImplClass)
	{
		mAppComponentId=appComponentId;
		mConnectivityFlags=connectivityFlags;
		mPrivilegeLevel=AppContainerPrivilegeLevel;
		mFriendlyName=friendlyName;
		mUuid=uuid;
		
		// A null list becomes an empty list. Otherwise the entries are copied into a new
		// ArrayList, so later additions or removals on the caller's list are not seen here; the
		// channel description objects themselves are shared.
		if(channelDescriptions==null)
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>();
		else
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>(channelDescriptions);
		mProfileId = profileId;
		mAspVersion=aspVersion;
		mAppComponentRole = appComponentRole;
		mAppMexSupport = mexSupport;
		mAppSocketSupport = socketSupport;
		mPersistenceFlag = persistenceFlag;
		// The selection policy is stored as the service limit, which getServiceLimit returns; it
		// takes the SERVICE_LIMIT_ values.
		mServiceLimit = selectionPolicy;
		mConnTimeOut = connTimeOut;
		mSdkVersionCode=SdkVersioncode;
		mAppPackage=appPackage;
		mAgentImplClass=agentImplClass;
		}
	
	/**
	 * Builds the description the peer side would hold for this service. It keeps the same
	 * identity, channels, flags, privilege, mex support, persistence, limit, timeout and SDK code,
	 * but uses the opposite role, sets socket support to SAFEATURE_NOT_SUPPORTED and has no app
	 * package or agent class.
	 */
	public SAFrameworkServiceDescription makeLiteRemoteServiceDescription(){
		int connectionMode;
		// Only SAROLE_PROVIDER (0) maps to consumer; any other role value, consumer (1) included,
		// maps to provider.
		if(mAppComponentRole 	== SAROLE_PROVIDER)
			connectionMode = SAROLE_CONSUMER;
		else 
			connectionMode =SAROLE_PROVIDER;
		
		// Goes through the full constructor, which copies mChannelDescriptions again, so the new
		// object's channel list is independent of this one.
		return  new SAFrameworkServiceDescription(mAppComponentId, mFriendlyName,  mUuid, mChannelDescriptions,  mConnectivityFlags, mPrivilegeLevel, mProfileId, mAspVersion,  connectionMode,  mAppMexSupport,SAFEATURE_NOT_SUPPORTED,mPersistenceFlag, mServiceLimit,  mConnTimeOut,mSdkVersionCode,null,null);
	}
	
	/**
	 * Short constructor. Privilege level stays 0, mex support stays not supported, socket support
	 * stays supported and persistence stays 1, all from the field initialisers. The service limit
	 * is ANY, the timeout is CONNECTION_TIMEOUT_DEFAULT (0) and the SDK version code is 1, while
	 * app package and agent class stay null.
	 */
	public SAFrameworkServiceDescription(String friendlyName,String uuid,List<SAFrameworkServiceChannelDescription> channelDescriptions,int connectivityFlags,String appComponentId, String profileId, String aspVersion, int appComponentRole)
	{	
		mConnectivityFlags=connectivityFlags;
		mFriendlyName=friendlyName;
		mUuid=uuid;
		if(channelDescriptions==null)
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>();
		else
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>(channelDescriptions);
		mAppComponentId = appComponentId;
		mProfileId = profileId;
		mAspVersion=aspVersion;
		mAppComponentRole = appComponentRole;
		mServiceLimit = SERVICE_LIMIT_ANY;
		mConnTimeOut = CONNECTION_TIMEOUT_DEFAULT;
		mSdkVersionCode=1;
	}
	
	/**
	 * Like the short constructor but takes mex support, socket support and the connection timeout
	 * from the caller; the service limit is still SERVICE_LIMIT_ANY and persistence keeps its
	 * default of 1.
	 */
	public SAFrameworkServiceDescription(String friendlyName,String uuid,List<SAFrameworkServiceChannelDescription> channelDescriptions,int connectivityFlags,String appComponentId, String profileId, String aspVersion, int appComponentRole, int mexSupport, int socketSupport, int connTimeOut)
	{	
		mConnectivityFlags=connectivityFlags;
		mFriendlyName=friendlyName;
		mUuid=uuid;
		if(channelDescriptions==null)
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>();
		else
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>(channelDescriptions);
		mAppComponentId = appComponentId;
		mProfileId = profileId;
		mAspVersion=aspVersion;
		mAppComponentRole = appComponentRole;
		mAppMexSupport = mexSupport;
		mAppSocketSupport = socketSupport;
		mServiceLimit = SERVICE_LIMIT_ANY;
		mConnTimeOut = connTimeOut;
		mSdkVersionCode=1;
	}
	
	/**
	 * Takes a selection policy and a timeout instead of mex and socket support, so those two keep
	 * their defaults of not supported and supported.
	 */
	public SAFrameworkServiceDescription(String friendlyName,String uuid,List<SAFrameworkServiceChannelDescription> channelDescriptions,int connectivityFlags,String appComponentId, String profileId, String aspVersion, int appComponentRole, int selectionPolicy, int connTimeOut)
	{	
		mConnectivityFlags=connectivityFlags;
		mFriendlyName=friendlyName;
		mUuid=uuid;
		if(channelDescriptions==null)
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>();
		else
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>(channelDescriptions);
		mAppComponentId = appComponentId;
		mProfileId = profileId;
		mAspVersion=aspVersion;
		mAppComponentRole = appComponentRole;
		mServiceLimit = selectionPolicy;
		mConnTimeOut = connTimeOut;
		mSdkVersionCode=1;
	}
	
	/**
	 * Sets the same fields as the first constructor except the persistence flag, which stays 1.
	 * The argument order differs (friendly name first, privilege level before the component ID),
	 * so arguments must follow this signature's order.
	 */
	public SAFrameworkServiceDescription(String friendlyName,String uuid,List<SAFrameworkServiceChannelDescription> channelDescriptions,int connectivityFlags,int AppContainerPrivilegeLevel,String appComponentId, String profileId, String aspVersion, int appComponentRole, int mexSupport, int socketSupport, int selectionPolicy, int connTimeOut,int SdkVersioncode,String appPackage,String agentImplClass)
	{	
		mFriendlyName=friendlyName;
		mUuid=uuid;
		if(channelDescriptions==null)
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>();
		else
			mChannelDescriptions =new ArrayList<SAFrameworkServiceChannelDescription>(channelDescriptions);
		mConnectivityFlags=connectivityFlags;
		mPrivilegeLevel=AppContainerPrivilegeLevel;
		mProfileId = profileId;
		mAppComponentId = appComponentId;
		mAppComponentRole = appComponentRole;
		mAppMexSupport = mexSupport;
		mAppSocketSupport = socketSupport;
		mAspVersion=aspVersion;
		mServiceLimit = selectionPolicy;
		mConnTimeOut = connTimeOut;
		mAppPackage=appPackage;
		mAgentImplClass=agentImplClass;
		mSdkVersionCode=SdkVersioncode;
	}
	
	/**
	 * Values stored as the service limit through the selectionPolicy parameter;
	 * CONNECTION_TIMEOUT_DEFAULT is the timeout the short constructor uses.
	 */
	public static final int SERVICE_LIMIT_ANY = 0;
	public static final int SERVICE_LIMIT_ONE_ACCESSORY = 1;
	public static final int SERVICE_LIMIT_ONE_PEERAGENT = 2;
	public static final int CONNECTION_TIMEOUT_DEFAULT = 0;
	
	/**
	 * Feature values fill the mex and socket support fields. The role values are what compareTo
	 * subtracts and what makeLiteRemoteServiceDescription swaps.
	 */
	public static final int SAFEATURE_NOT_SUPPORTED = 0;
	public static final int SAFEATURE_SUPPORTED = 1;		
	public static final int SAROLE_PROVIDER = 0;
	public static final int SAROLE_CONSUMER = 1;
	
	/**
	 * @return the Accessory Service Profile version
	 */
	public String getAspVersion() {
		return mAspVersion;
	}

	/**
	 * Unique identifier of the service
	 * @return the mUuid
	 */
	public String getUuid() {
		return mUuid;
	}
	/**
	 * A human readable name of the service
	 * @return the mFriendlyName
	 */
	public String getFriendlyName() {
		return mFriendlyName;
	}
	private String mAppComponentId;
	private int mPrivilegeLevel;
	private int mSdkVersionCode;
	private String mAgentImplClass;
	private String mAppPackage;
	
	/**
	 * Every constructor overwrites this initialiser with either a copy of the given list or a new
	 * empty list.
	 */
	private List<SAFrameworkServiceChannelDescription> mChannelDescriptions = new ArrayList<SAFrameworkServiceChannelDescription>();
	private String mProfileId;
	private String mUuid;
	private String mFriendlyName;
	private String mAspVersion;
	private int mConnectivityFlags;
	private int mAppComponentRole;
	/**
	 * These values apply whenever a constructor does not assign the field. Initialisers run before
	 * the constructor body, so an assignment in the body replaces them.
	 */
	private int mAppMexSupport = SAFEATURE_NOT_SUPPORTED;
	private int mAppSocketSupport = SAFEATURE_SUPPORTED;
	private int mPersistenceFlag = 1;
	private int mServiceLimit;
	private int mConnTimeOut;

	/**
	 * Role of the component as registered in the service profile
	 * @return the mAppComponentRole
	 */
	public int getRole() {
		return mAppComponentRole;
	}

	/**
	 * ProfileId of the service as registered in the service profile
	 * @return the mProfileId
	 */
	public String getProfileId() {
		return mProfileId;
	}
	/**
	 * Connection flags that specify different kinds of connection required for this service
	 * @return the mConnectivityFlags
	 */
	public int getConnectivityFlags() {
		return mConnectivityFlags;
	}
	/**
	 * Accessory Service component Id
	 * 
	 */
	public String getComponentId() {
		return mAppComponentId;
	}
	
	public int getMexSupport() {
		return mAppMexSupport;
	}
		
	public int getSocketSupport() {
		return mAppSocketSupport;
	}
	
	public int getPersistenceFlag() {
		return mPersistenceFlag;
	}
	
	
	public int getPrivilegeLevel() {
		return mPrivilegeLevel;
	}
	
	public int getServiceLimit() {
		return mServiceLimit;
	}
	
	public int getConnTimeOut() {
		return mConnTimeOut;
	}
	/**
	 * Replaces the whole connectivity flag value rather than adding bits to it.
	 */
	public void setFlags(int f) {
		mConnectivityFlags=f;
	}
	
	/**
	 * Returns the Sdk VersionCode of this description.
	 * 
	 */
	public int getSdkVersionCode(){
		return mSdkVersionCode;
	}
	public void setSdkVersionCode(int code){
		mSdkVersionCode = code;
	}

	public void setAppPackage(String appPackage){
		mAppPackage=appPackage;
	}
	public String getAppPackage(){
		return mAppPackage;
	}
	public String getAgentImplClass(){
		return mAgentImplClass;
	}
	
	/**
	 * @return copy of the Channel Service Descriptions registered for the service
	 */
	 
    public List<SAFrameworkServiceChannelDescription> getChannelDescriptions() {
    	// Returns a new list on each call, so changes made by the caller do not reach this
    	// description; a null field yields an empty list.
    	if(mChannelDescriptions==null)
    		return new ArrayList<SAFrameworkServiceChannelDescription>();
    	
    	return new ArrayList<SAFrameworkServiceChannelDescription>(mChannelDescriptions);
    }
}
