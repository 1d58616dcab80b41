package com.samsung.discovery.pd;

import java.util.List;

/**
 * An object to hold up values accordingly to Peer Description Messages for
 * constructing it.
 */
public class SAPeerDescriptionParams {
	/**
	 * Marks a value as never set. Only mCompressionBit and mServiceProfileCount start with it. The
	 * other numeric fields start at 0, so for them 0 cannot be told apart from an unset value.
	 */
	public static final int UNINITIALIZED = -1;
	/**
	 * Byte fields are signed in Java, so a wire value of 0xFF reads back as -1. Callers wanting
	 * 0..255 must mask with 0xFF.
	 */
	private byte mMessageType;
	private byte mErrorCode;
	private int mProtocolVersion;
	private int mSoftwareVersion;
	private byte mConfigCode;
	private String mProductId;
	private String mManufacturerId;
	private String mFriendlyName;
	private String mPeerId;
	private byte mDevCategory;
	private int mApduSize;
	private int mCsduSize;
	private int mSsduSize;
	private int mMaxSessions;
	private int mSlTimeout;
	private byte mTlMode;
	private int mTlWindowSize;
	private byte mClMode;
	private byte mStatus;
	private int mCompressionBit = UNINITIALIZED;
	private byte mAuthMode;
	/**
	 * Stays null until setNegotiableParams is called, so callers must handle null and not only an
	 * empty list.
	 */
	private List<Integer> mNegotiableParams = null;
	private int mServiceProfileCount = UNINITIALIZED;
	private String mAccessoryProfileIdProvidedService;
	
	  /**
	   * Immutable id and version pair. It is separate from mPeerId and mProtocolVersion and never
	   * reads or writes any field of the outer object.
	   */
	  public static class PeerParams {
		    private String id;
		    private int version;
		    public PeerParams(String id,int version) {
		      this.id = id;
		      this.version = version;
		    }
		    public String getPeerId() {
		      return id;
		    }
		    public int getPeerVersion() {
		      return version;
		    }
		  }
	  
	/**
	 * Returns Message Type .
	 * 
	 * @return
	 */
	public byte getMessageType() {
		return mMessageType;
	}

	/**
	 * Returns Error Code .
	 * 
	 * @return
	 */
	public byte getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Sets Message type
	 * 
	 * @param messageType
	 */
	public void setMessageType(byte messageType) {
		mMessageType = messageType;
	}

	/**
	 * Sets Error Code .
	 * 
	 * @param errorCode
	 */
	public void setErrorCode(byte errorCode) {

		mErrorCode = errorCode;
	}

	/**
	 * Returns the Protocol Version
	 * 
	 * @return
	 */
	public int getProtocolVersion() {
		return mProtocolVersion;
	}

	/**
	 * Sets the Protocol Version
	 * 
	 * @param protocolVersion
	 */
	public void setProtocolVersion(int protocolVersion) {
		mProtocolVersion = protocolVersion;
	}

	/**
	 * Returns the Software Version
	 * 
	 * @return
	 */
	public int getSoftwareVersion() {

		return mSoftwareVersion;
	}

	/**
	 * Sets the Software Version
	 * 
	 * @param softwareVersion
	 */
	public void setSoftwareVersion(int softwareVersion) {
		mSoftwareVersion = softwareVersion;
	}

	/**
	 * Returns the Config Code
	 * 
	 * @return
	 */
	public byte getConfigCode() {
		return mConfigCode;
	}

	/**
	 * Sets the Config Code
	 * 
	 * @param configCode
	 */
	public void setConfigCode(byte configCode) {
		mConfigCode = configCode;
	}

	/**
	 * Returns Product ID
	 */
	public String getProductId() {
		return mProductId;
	}

	/**
	 * Sets the Product ID
	 * 
	 * @param productId
	 */
	public void setProductId(String productId) {

		mProductId = productId;
	}

	/**
	 * Returns Manufacturer ID
	 * 
	 * @return The Manufacture ID of the Accessory
	 */
	public String getManufacturerId() {
		return mManufacturerId;
	}

	/**
	 * Sets the Manufacturer ID
	 * 
	 * @param manufacturerId
	 */
	public void setManufacturerId(String manufacturerId) {
		mManufacturerId = manufacturerId;
	}

	/**
	 * Returns the Friendly Name
	 * 
	 * @return The name of the accessory in Human Understandable Format.
	 */
	public String getFriendlyName() {
		return mFriendlyName;
	}

	/**
	 * Sets the Friendly Name.
	 * 
	 * @param friendlyName
	 */
	public void setFriendlyName(String friendlyName) {
		// A null name is ignored, so the earlier name is kept rather than cleared.
		if (friendlyName != null) {
			// Every ';' becomes ':', so getFriendlyName never returns a name containing ';'. For
			// example, "A;B" is stored as "A:B".
			mFriendlyName = friendlyName.replace(";", ":");
		}

	}

	/**
	 * Returns the Profile ID of the service that is provided.
	 * 
	 * @return Profile ID of Service provided by the Accessory
	 */
	public String getProfileIdProvidedService() {
		return mAccessoryProfileIdProvidedService;
	}

	/**
	 * Sets the Profile ID of the Service Provided by the Accessory
	 * 
	 * @param id
	 */
	public void setProfileIdProvidedService(String id) {
		mAccessoryProfileIdProvidedService = id;
	}

	/**
	 * Returns the Peer ID
	 */
	public String getPeerId() {
		return mPeerId;
	}

	/**
	 * Sets the Peer ID
	 * 
	 * @param peerId
	 */
	public void setPeerId(String peerId) {
		mPeerId = peerId;
	}

	/**
	 * Returns the Device Category Value
	 */
	public byte getDevCategory() {
		return mDevCategory;
	}

	/**
	 * Sets the Device Category
	 * 
	 * @param devCategory
	 */
	public void setDevCategory(byte devCategory) {
		mDevCategory = devCategory;
	}

	/**
	 * @param APDUSize
	 *            the aPDUSize to set
	 */
	public void setAPDUSize(int APDUSize) {
		mApduSize = APDUSize;
	}

	/**
	 * @return the aPDUSize
	 */
	public int getAPDUSize() {
		return mApduSize;
	}

	/**
	 * @param cSDUSize
	 *            the cSDUSize to set
	 */
	public void setCSDUSize(int cSDUSize) {
		mCsduSize = cSDUSize;
	}

	/**
	 * @return the cSDUSize
	 */
	public int getCSDUSize() {
		return mCsduSize;
	}

	/**
	 * @param sSDUSize
	 *            the sSDUSize to set
	 */
	public void setSSDUSize(int sSDUSize) {
		mSsduSize = sSDUSize;
	}

	/**
	 * @return the sSDUSize
	 */
	public int getSSDUSize() {
		return mSsduSize;
	}

	/**
	 * @param maxSessions
	 *            the maxSessions to set
	 */
	public void setMaxSessions(int maxSessions) {
		mMaxSessions = maxSessions;
	}

	/**
	 * @return the maxSessions
	 */
	public int getMaxSessions() {
		return mMaxSessions;
	}

	/**
	 * @param sLTimeout
	 *            the sLTimeout to set
	 */
	public void setSLTimeout(int sLTimeout) {
		mSlTimeout = sLTimeout;
	}

	/**
	 * @return the sLTimeout
	 */
	public int getSLTimeout() {
		return mSlTimeout;
	}

	/**
	 * @param tLMode
	 *            the tLMode to set
	 */
	public void setTLMode(byte tLMode) {
		mTlMode = tLMode;
	}

	/**
	 * @return the tLMode
	 */
	public byte getTLMode() {
		return mTlMode;
	}

	/**
	 * @param tLWindowSize
	 *            the tLWindowSize to set
	 */
	public void setTLWindowSize(int tLWindowSize) {
		mTlWindowSize = tLWindowSize;
	}

	/**
	 * @return the tLWindowSize
	 */
	public int getTLWindowSize() {
		return mTlWindowSize;
	}

	/**
	 * @param cLMode
	 *            the cLMode to set
	 */
	public void setCLMode(byte cLMode) {
		mClMode = cLMode;
	}

	/**
	 * @return the cLMode
	 */
	public byte getCLMode() {
		return mClMode;
	}

	public byte getStatus() {
		return mStatus;
	}
	/**
	 * The argument is stored as the status byte despite its name.
	 */
	public void setStatus(byte usage) {
		mStatus = usage;
	}
	public byte getAuthMode() {
		return mAuthMode;
	}

	public void setAuthMode(byte authMode) {
		mAuthMode = authMode;
	}

	/**
	 * @return the negotiableParams
	 */
	public List<Integer> getNegotiableParams() {
		return mNegotiableParams;
	}

	/**
	 * @param negotiableParams
	 *            the negotiableParams to set
	 */
	public void setNegotiableParams(List<Integer> negotiableParams) {
		// The list is stored by reference, not copied, so later changes made by the caller show up
		// in getNegotiableParams.
		mNegotiableParams = negotiableParams;
	}

	/**
	 * Returns UNINITIALIZED (-1) until setCompressionBit is called.
	 */
	public int getCompressionBit() {
		return mCompressionBit;
	}
	public void setCompressionBit(int compressionBit) {
		mCompressionBit = compressionBit;
	}

	/**
	 * @return the serviceProfileCount
	 */
	public int getServiceProfileCount() {
		// Returns UNINITIALIZED (-1) until a count is set, which tells "not set" apart from a
		// count of 0.
		return mServiceProfileCount;
	}

	/**
	 * @param serviceProfileCount
	 *            the serviceProfileCount to set
	 */
	public void setServiceProfileCount(int serviceProfileCount) {
		mServiceProfileCount = serviceProfileCount;
	}

}
