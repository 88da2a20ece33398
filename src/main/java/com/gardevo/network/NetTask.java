/*
 * Describes one network request and carries its state: host and port, method, params, headers, raw
 * bytes or a data string, timeouts, proxy, priority and a cancel flag. HttpImpl and HttpsImpl read
 * these through the package-private getters while sending, and doCancel sets the cancel flag
 * meanwhile. initialize resets every field to its default, so the constructors and update leave a
 * blank task apart from their arguments and observer, and setters must be called after them.
 */
package com.gardevo.network;

import com.gardevo.utils.Logger;
import com.gardevo.utils.ValueMap;

public class NetTask {

	public interface IObserver {
		void notifyData(byte[] aBlock, int nCurrent, int nTotal);

		void handleResult(byte[] aData, int nType, int nErrCode);
	}

	private long mTaskId;
	private int mPriority;
	private String mHost;
	private int mPort;
	private int mProtocol;
	private ValueMap mProperties;
	private boolean mRecyclable;
	private int mConnectingMs;
	private int mReadingMs;
	private boolean mNotifying;
	private int mMethod;
	private ValueMap mParams;
	private IObserver mObserver;
	private byte[] mBytes;
	private boolean mKeepAlive;
	private String mData;
	private int mType;
	private boolean mCanceled;
	private String mProxyHost;
	private int mProxyPort;

	public NetTask(String aHost, int aPort, int aType, int aProtocol,
			int aMethod) {
		initialize(aHost, aPort, aType, aProtocol, aMethod);
	}

	public NetTask(String aHost, int aPort, int aType, int aProtocol,
			int aMethod, IObserver aObserver) {
		initialize(aHost, aPort, aType, aProtocol, aMethod);
		mObserver = aObserver;
	}

	/**
	 * Used only with a non-empty host and a positive port; initialize resets it to "" and 0.
	 */
	public void setProxy(String strHost, int nPort) {
		mProxyHost = strHost;
		mProxyPort = nPort;
	}

	void update(String aHost, int aPort, int aType, int aProtocol, int aMethod,
			IObserver aObserver) {
		initialize(aHost, aPort, aType, aProtocol, aMethod);
		// Assigned after initialize, which clears mObserver.
		mObserver = aObserver;
	}

	private void initialize(String aHost, int aPort, int aType, int aProtocol,
			int aMethod) {
		mHost = aHost;
		mPort = aPort;
		mType = aType;
		mProtocol = aProtocol;
		mMethod = aMethod;
		mParams = null;
		mProperties = null;
		mObserver = null;
		mPriority = NetConfig.PRIORITY_NORMAL;
		mBytes = null;
		mData = null;
		mRecyclable = false;
		mConnectingMs = NetConfig.TIMEOUT_MS_CONNECTING;
		mReadingMs = NetConfig.TIMEOUT_MS_READING;
		mNotifying = false;
		mCanceled = false;
		mKeepAlive = false;
		mProxyHost = "";
		mProxyPort = 0;
		makeTaskId();
	}

	public void setPriority(int nPriority) {
		// Values outside 2..3 are ignored, so PRIORITY_MIN and PRIORITY_LOW leave the current
		// priority unchanged.
		if (nPriority >= NetConfig.PRIORITY_NORMAL
				&& nPriority <= NetConfig.PRIORITY_MAX) {
			mPriority = nPriority;
		}
	}

	public int getType() {
		return mType;
	}

	public void setConnectTimeout(int nTimeout) {
		mConnectingMs = nTimeout;
	}

	public void setReadTimeout(int nTimeout) {
		mReadingMs = nTimeout;
	}

	public void setNotifying(boolean bNotifying) {
		mNotifying = bNotifying;
	}

	public void setKeepAlive(boolean bKeepAlive) {
		mKeepAlive = bKeepAlive;
	}

	public void setCanceled(boolean bCanceled) {
		mCanceled = bCanceled;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	boolean keepAlive() {
		return mKeepAlive;
	}

	boolean isRecyclable() {
		return mRecyclable;
	}

	void setRecyclable(boolean bRecyclable) {
		mRecyclable = bRecyclable;
	}

	int getConnectTimeout() {
		return mConnectingMs;
	}

	int getReadTimeout() {
		return mReadingMs;
	}

	boolean isNotifying() {
		return mNotifying;
	}

	long getTaskId() {
		return mTaskId;
	}

	int getPriority() {
		return mPriority;
	}

	String getHost() {
		return mHost;
	}

	int getPort() {
		return mPort;
	}

	String getProxyHost() {
		return mProxyHost;
	}

	int getProxyPort() {
		return mProxyPort;
	}

	int getProtocol() {
		return mProtocol;
	}

	String getParams() {
		// Joins params through ValueMap.toString with "=" between key and value and "&" between
		// pairs; "" when no param was added.
		return (mParams == null) ? "" : mParams.toString("=", "&");
	}

	void handleData(byte[] aBlock, int nCurrent, int nTotal) {
		// Exceptions thrown by the observer are logged and dropped here, so they do not reach the
		// caller.
		try {
			if (mObserver != null) {
				mObserver.notifyData(aBlock, nCurrent, nTotal);
			}
		} catch (Exception aException) {
			Logger.log(aException.toString(), Logger.KError);
			aException.printStackTrace();
		}
	}

	void handleResult(byte[] aData, int nType, int nErrCode) {
		try {
			if (mObserver != null) {
				mObserver.handleResult(aData, nType, nErrCode);
			}
		} catch (Exception aException) {
			Logger.log(aException.toString(), Logger.KError);
			aException.printStackTrace();
		}
	}

	int getMethod() {
		return mMethod;
	}

	public void addParam(String aKey, String aValue) {
		if (mParams == null) {
			mParams = new ValueMap();
		}
		mParams.addValue(aKey, aValue);
	}

	public void addProperty(String aKey, String aValue) {
		if (mProperties == null) {
			mProperties = new ValueMap();
		}
		mProperties.addValue(aKey, aValue);
	}

	public ValueMap getProperties() {
		return mProperties;
	}

	public void setData(String strData) {
		mData = strData;
	}

	public String getData() {
		return mData;
	}

	public void setBytes(byte[] aData) {
		mBytes = aData;
	}

	public byte[] getBytes() {
		return mBytes;
	}

	/**
	 * clear the host, data, bytes, params and properties.
	 */
	public void clear() {
		// Port, timeouts, flags, proxy and observer are kept, and the param and property maps are
		// emptied but not dropped, so later addParam calls reuse them.
		mHost = null;
		mData = null;
		mBytes = null;
		if (null != mParams) {
			mParams.clear();
		}
		if (null != mProperties) {
			mProperties.clear();
		}
	}

	private void makeTaskId() {
		// The id is the creation time in milliseconds, so two tasks made within the same
		// millisecond share it.
		mTaskId = System.currentTimeMillis();
	}

	IObserver getObserver() {
		return mObserver;
	}
}
