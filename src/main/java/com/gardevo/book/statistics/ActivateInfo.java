package com.gardevo.book.statistics;

/**
 * Activation record logged once by StatisticManager; toString joins the fields with "|".
 */
public class ActivateInfo {

	private static final String CONNSTR = "|";

	private String mGuid;
	private String mImsi;
	private String mIp;
	private String mPhoneNumber;
	private String mLc;
	private String mInrom;

	@Override
	public String toString() {
		StringBuffer aStrBuffer = new StringBuffer();
		aStrBuffer.append(mGuid).append(ActivateInfo.CONNSTR);
		aStrBuffer.append(mImsi).append(ActivateInfo.CONNSTR);
		aStrBuffer.append(mIp).append(ActivateInfo.CONNSTR);
		aStrBuffer.append(mPhoneNumber).append(ActivateInfo.CONNSTR);
		aStrBuffer.append(mLc).append(ActivateInfo.CONNSTR);
		aStrBuffer.append(mInrom);
		return aStrBuffer.toString();
	}

	public void setGuid(String aGuid) {
		this.mGuid = aGuid;
	}

	public void setImsi(String aImsi) {
		this.mImsi = aImsi;
	}

	public void setIp(String aIp) {
		this.mIp = aIp;
	}

	public void setPhoneNumber(String aPhoneNumber) {
		this.mPhoneNumber = aPhoneNumber;
	}

	public void setLc(String aLc) {
		this.mLc = aLc;
	}

	public void setInrom(String aInrom) {
		this.mInrom = aInrom;
	}
}
