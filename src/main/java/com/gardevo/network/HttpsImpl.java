/*
 * Sends a NetTask as an HTTPS POST, reusing HttpImpl's URL building, block reading and result
 * reporting but with its own connection setup. The body is the task's data string rather than its
 * params, and only a 200 reply is read.
 */
package com.gardevo.network;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsImpl extends HttpImpl {

	/**
	 * The same object as mConnection once sendTask has opened it; cleanup disconnects it.
	 */
	private HttpsURLConnection mHttpsConn = null;

	public HttpsImpl(TaskObserver aObserver) {
		super(aObserver);
	}

	@Override
	public int getProtocol() {
		return NetConfig.PROTOCOL_HTTPS;
	}

	/**
	 * Unlike the parent, this neither sets mCurTask nor calls cleanup; mByteStream is reset, so a
	 * failed request reports no body.
	 */
	@Override
	public void sendTask(NetTask aTask) {
		if (aTask == null) {
			return;
		}
		mOutputStream = null;
		mInputStream = null;
		mByteStream = null;
		int nErrCode = NetConfig.ERROR_CODE_UNKNOWN;
		try {
			formatUrl(aTask, "https://");
			mHttpsConn = null;
			mHttpsConn = getConnection(mUrl, aTask.getProxyHost(),
					aTask.getProxyPort());
			// readBlocks takes the length from mConnection.
			mConnection = mHttpsConn;
			mHttpsConn.setDoInput(true);
			mHttpsConn.setDoOutput(true);
			mHttpsConn.setConnectTimeout(aTask.getConnectTimeout());
			mHttpsConn.setReadTimeout(aTask.getReadTimeout());
			mHttpsConn.setRequestProperty("User-Agent",
					"SOSO Client Service");
			mHttpsConn.setRequestMethod("POST");
			mHttpsConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;Charset=UTF-8");
			String strData = aTask.getData();
			// Encoded with the platform default charset; Content-Length counts those bytes.
			byte[] aBytes = (strData != null ? strData.getBytes() : null);
			int nLength = (aBytes != null ? aBytes.length : 0);
			// With no data, neither a length header nor a body is sent, though the request is
			// still a POST with output enabled.
			if (nLength > 0) {
				mHttpsConn.setRequestProperty("Content-Length",
						String.valueOf(nLength));
			}
			mHttpsConn.connect();

			if (nLength > 0) {
				mOutputStream = new DataOutputStream(
						mHttpsConn.getOutputStream());
				mOutputStream.write(aBytes);
				mOutputStream.flush();
				aBytes = null;
			}
			// Unlike the parent, 206 is not a success, and every non-200 status keeps
			// ERROR_CODE_UNKNOWN with no body. No cancel check follows, so a canceled task is
			// reported with its transfer result.
			boolean bStatusOkay = (HttpURLConnection.HTTP_OK == mHttpsConn
					.getResponseCode());
			if (bStatusOkay) {
				mInputStream = mHttpsConn.getInputStream();
				readBlocks(mInputStream, aTask);
				nErrCode = NetConfig.ERROR_CODE_NONE;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			nErrCode = NetConfig.ERROR_CODE_EXCEPTION;
		} finally {
			try {
				handleResult(aTask, mByteStream, nErrCode);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	@Override
	protected synchronized void cleanup() throws Exception {
		if (mOutputStream != null) {
			mOutputStream.flush();
			mOutputStream.close();
			mOutputStream = null;
		}
		if (mInputStream != null) {
			mInputStream.close();
			mInputStream = null;
		}
		if (null != mHttpsConn) {
			mHttpsConn.disconnect();
		}
	}

	/**
	 * Same proxy rule as the parent's; returns null if the URL is malformed or opens a non-HTTPS
	 * connection, because the failed cast is caught here.
	 */
	private static HttpsURLConnection getConnection(String strUrl,
			String strProxyHost, int nProxyPort) {
		HttpsURLConnection pConnection = null;
		try {
			URL pUrl = new URL(strUrl);
			if (strProxyHost != null && strProxyHost.length() > 0
					&& nProxyPort > 0) {
				InetSocketAddress pAddress = new InetSocketAddress(strProxyHost,
						nProxyPort);
				Proxy pProxy = new Proxy(Proxy.Type.HTTP, pAddress);
				pConnection = (HttpsURLConnection) pUrl.openConnection(pProxy);
			} else {
				pConnection = (HttpsURLConnection) pUrl.openConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
			pConnection = null;
		}
		return pConnection;
	}
}
