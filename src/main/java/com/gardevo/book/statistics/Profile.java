/*
 * Holds one device and app profile record and turns it into a single pipe-separated line; setters
 * fill the fields and toString writes them in a fixed order.
 */
package com.gardevo.book.statistics;

public class Profile {

	/**
	 * Written between fields but not after the last one; values are not escaped, so a value that
	 * contains | adds a field when the line is split.
	 */
	private static final String CONNSTR = "|";

	/**
	 * Both default to 0 until set.
	 */
	private int mType;
	private int mSubType;
	private String mDeviceID;
	private String mPlatform;
	private String mSDKVersion;
	private String mDeviceInfo;
	private String mProductType;
	private String mProduct;
	private String mVersion;
	private String mChannelID;

	@Override
	public String toString() {
		StringBuffer aStrBuffer = new StringBuffer();
		aStrBuffer.append(mType).append(Profile.CONNSTR);
		aStrBuffer.append(mSubType).append(Profile.CONNSTR);
		aStrBuffer.append(mPlatform).append(Profile.CONNSTR);
		aStrBuffer.append(mSDKVersion).append(Profile.CONNSTR);
		aStrBuffer.append(mDeviceInfo).append(Profile.CONNSTR);
		aStrBuffer.append(mProduct).append(Profile.CONNSTR);
		aStrBuffer.append(mVersion).append(Profile.CONNSTR);
		aStrBuffer.append(mChannelID).append(Profile.CONNSTR);
		aStrBuffer.append(mDeviceID).append(Profile.CONNSTR);
		aStrBuffer.append(mProductType);
		return aStrBuffer.toString();
	}

	public void setType(int aType) {
		this.mType = aType;
	}

	public int getType() {
		return this.mType;
	}

	public void setSubType(int aSubType) {
		this.mSubType = aSubType;
	}

	public int getSubType() {
		return this.mSubType;
	}

	public String getPlatform() {
		return mPlatform;
	}

	public void setPlatform(String aPlatform) {
		this.mPlatform = aPlatform;
	}

	public String getSDKVersion() {
		return mSDKVersion;
	}

	public void setSDKVersion(String aSDKVersion) {
		this.mSDKVersion = aSDKVersion;
	}

	public String getDeviceInfo() {
		return mDeviceInfo;
	}

	public void setDeviceInfo(String aDeviceInfo) {
		this.mDeviceInfo = aDeviceInfo;
	}

	public String getProductType() {
		return mProductType;
	}

	public void setProductType(String productType) {
		this.mProductType = productType;
	}

	public String getProduct() {
		return mProduct;
	}

	public void setProduct(String aProduct) {
		this.mProduct = aProduct;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String aVersion) {
		this.mVersion = aVersion;
	}

	public String getChannelID() {
		return mChannelID;
	}

	public void setChannelID(String aChannelID) {
		this.mChannelID = aChannelID;
	}

	public String getDeviceID() {
		return this.mDeviceID;
	}

	public void setDeviceID(String aDeviceID) {
		this.mDeviceID = aDeviceID;
	}
}
