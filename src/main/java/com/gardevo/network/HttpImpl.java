/*
 * Runs a NetTask as a plain HTTP request through HttpURLConnection and reports the outcome to a
 * TaskObserver. sendTask builds the URL with formatUrl, opens the connection with getConnection,
 * sets headers and writes any POST body. On a 200 or 206 reply it streams the body through
 * readBlocks into mByteStream, calling onNewData per block when the task asks for it. For any
 * non-null task its finally block runs handleResult and then cleanup, even after an exception or
 * an unsupported method. The stream, connection and current-task fields are reused by every call,
 * so an instance serves one request at a time.
 */
package com.gardevo.network;

import com.gardevo.utils.Logger;
import com.gardevo.utils.ValueMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class HttpImpl implements NetworkImpl {

	/**
	 * Size in bytes of the read buffer in readBlocks; a 2500-byte reply takes at least three reads
	 * (1024 + 1024 + 452).
	 */
	protected static final int mBlockSize = 1024;

	protected String mUrl;
	protected TaskObserver mObserver;
	protected InputStream mInputStream;
	protected DataOutputStream mOutputStream;
	/**
	 * Holds the whole response body; it stays null when the reply status is not a success, so
	 * handleResult then passes null data.
	 */
	protected ByteArrayOutputStream mByteStream;
	protected HttpURLConnection mConnection;
	/**
	 * Set while sendTask runs so doCancel can flag the task in flight; cleanup clears it.
	 */
	private NetTask mCurTask;

	public HttpImpl(TaskObserver aObserver) {
		mObserver = aObserver;
		mCurTask = null;
	}

	@Override
	public int getProtocol() {
		return NetConfig.PROTOCOL_HTTP;
	}

	@Override
	public void sendTask(NetTask aTask) {
		if (aTask != null) {
			mCurTask = aTask;
			mOutputStream = null;
			mInputStream = null;
			mByteStream = null;
			// Stays UNKNOWN unless a later step sets it, as with an unsupported method or an
			// unmapped reply status.
			int nErrCode = NetConfig.ERROR_CODE_UNKNOWN;
			try {
				formatUrl(aTask, "http://");
				StringBuffer pBodyData = null;
				int nMethod = aTask.getMethod();
				boolean bPost = false;
				switch (nMethod) {
				case NetConfig.HTTP_GET:
					String strParams = aTask.getParams();
					if (strParams != null && strParams.length() > 0) {
						// getParams returns "" when no param was added, so no bare "?" is
						// appended.
						mUrl += "?" + strParams;
					}
					break;
				case NetConfig.HTTP_POST:
					pBodyData = new StringBuffer();
					// The body is the joined params; with none added getParams gives "", which
					// leaves nContentLength at 0 and lets aTask.getBytes() be sent instead.
					pBodyData.append(aTask.getParams());
					bPost = true;
					break;
				default:
					Logger.log("Invalid Request, Method = " + nMethod);
					// Returning here still runs the finally block, so the observer gets
					// ERROR_CODE_UNKNOWN and cleanup runs.
					return;
				}
				Logger.log("HttpImpl getConnection: " + mUrl);
				mConnection = null;
				mConnection = getConnection(mUrl, aTask.getProxyHost(),
						aTask.getProxyPort());
				mConnection.setDoInput(true);
				mConnection.setDoOutput(bPost);
				mConnection.setUseCaches(!bPost);
				mConnection.setConnectTimeout(aTask.getConnectTimeout());
				mConnection.setReadTimeout(aTask.getReadTimeout());
				mConnection.setRequestProperty("User-Agent",
						"Dalvik/1.4.0 (Linux; U; Android)");
				byte[] aBytes = aTask.getBytes();
				int nContentLength = 0;
				if (pBodyData != null) {
					// Counted in UTF-8 bytes, not chars: a body "k=é" is 3 chars but 4 bytes.
					nContentLength = pBodyData.toString().getBytes("UTF-8").length;
				}
				if (nMethod == NetConfig.HTTP_GET) {
					mConnection.setRequestMethod("GET");
					mConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
				} else if (NetConfig.HTTP_POST == nMethod) {
					mConnection.setRequestMethod("POST");
					mConnection.setRequestProperty("Charset", "UTF-8");
					// The form body wins over raw bytes; the raw-bytes branch is reached only when
					// the params are empty.
					if (nContentLength > 0) {
						mConnection.setRequestProperty("Content-Length",
								nContentLength + "");
					} else if (aBytes != null && aBytes.length > 0) {
						mConnection.setRequestProperty("Content-Type",
								"application/octet-stream");
						mConnection.setRequestProperty("Connection",
								(aTask.keepAlive() ? "Keep-Alive" : "close"));
					}
				}
				// Task properties are applied last, and setRequestProperty overwrites an existing
				// key, so a property such as User-Agent replaces the default set above.
				ValueMap pProperties = aTask.getProperties();
				if (pProperties != null) {
					int nSize = pProperties.size();
					for (int nIdx = 0; nIdx < nSize; nIdx++) {
						ValueMap.Element pElement = pProperties
								.elementAt(nIdx);
						if (pElement != null) {
							mConnection.setRequestProperty(pElement.getKey(),
									pElement.getValue());
						}
					}
				}
				// All request properties must be set before this point; HttpURLConnection refuses
				// changes once connected.
				mConnection.connect();
				if (NetConfig.HTTP_POST == nMethod) {
					mOutputStream = new DataOutputStream(
							mConnection.getOutputStream());
					if (nContentLength > 0) {
						// Sent as UTF-8, as the Charset header says; Content-Length counts these
						// bytes.
						mOutputStream.write(pBodyData.toString().getBytes("UTF-8"));
					} else if (aBytes != null && aBytes.length > 0) {
						mOutputStream.write(aBytes);
					}
					mOutputStream.flush();
					mOutputStream.close();
					pBodyData = null;
					aBytes = null;
				}
				int nResponseCode = mConnection.getResponseCode();
				// 206 counts as success along with 200, so partial content is read like a full
				// body.
				boolean bStatusOkay = (HttpURLConnection.HTTP_OK == nResponseCode || HttpURLConnection.HTTP_PARTIAL == nResponseCode);
				if (bStatusOkay) {
					mInputStream = mConnection.getInputStream();
					readBlocks(mInputStream, aTask);
					nErrCode = NetConfig.ERROR_CODE_NONE;
				} else {
					// Only 408, 502 and 404 get their own codes; other statuses keep
					// ERROR_CODE_UNKNOWN and no body is read.
					switch (nResponseCode) {
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						nErrCode = NetConfig.ERROR_CODE_TIMEOUT;
						break;
					case HttpURLConnection.HTTP_BAD_GATEWAY:
						nErrCode = NetConfig.ERROR_CODE_BAD_GATEWAY;
						break;
					case HttpURLConnection.HTTP_NOT_FOUND:
						nErrCode = NetConfig.ERROR_CODE_NOT_FOUND;
						break;
					default:
						break;
					}
				}
			} catch (Exception aException) {
				Logger.log(aException.toString(), Logger.KError);
				aException.printStackTrace();
				// Also reached when getConnection returned null, since the first call on the
				// connection then throws.
				nErrCode = NetConfig.ERROR_CODE_EXCEPTION;
			} finally {
				try {
					// Cancellation is checked only after the transfer ends: a canceled task that
					// still completed is reported as canceled, with the data already read, while a
					// failed one keeps its failure code.
					if (nErrCode == NetConfig.ERROR_CODE_NONE
							&& aTask.isCanceled()) {
						nErrCode = NetConfig.ERROR_CODE_CANCELED;
					}
					handleResult(aTask, mByteStream, nErrCode);
					cleanup();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void doCancel() {
		// Only sets the flag; the running transfer is not interrupted, and sendTask reads the flag
		// once the request is done.
		if (mCurTask != null)
			mCurTask.setCanceled(true);
	}

	/**
	 * Reads mByteStream directly rather than aOutput; sendTask passes that same field. The body is
	 * copied out with toByteArray before cleanup closes and nulls the stream.
	 */
	protected void handleResult(NetTask aTask, ByteArrayOutputStream aOutput,
			int aErrorCode) {
		if (aTask != null && mObserver != null) {
			byte[] pData = null;
			if (mByteStream != null) {
				pData = mByteStream.toByteArray();
			}
			mObserver.onResult(aTask, pData, aErrorCode);
			pData = null;
		}
	}

	/**
	 * Reads the response body into mByteStream.
	 * 
	 * @param aTask
	 *            : the task maybe null.
	 */
	protected synchronized void readBlocks(InputStream aInputStream,
			NetTask aTask) throws Exception {
		if (aInputStream != null) {
			// HttpURLConnection gives -1 when the server sends no length, and that value is passed
			// to onNewData as is.
			int nTotalSize = mConnection.getContentLength();
			mByteStream = new ByteArrayOutputStream();
			int nCount = 0;
			byte[] pBlock = new byte[mBlockSize];
			int nLen = 0;
			while ((nLen = mInputStream.read(pBlock)) != -1) {
				byte[] pCopy = pBlock;
				// A full block passes pBlock itself, which the next read overwrites, so an
				// observer keeping the data must copy it; a short read of 300 bytes gets its own
				// 300-byte array.
				if (nLen < mBlockSize) {
					pCopy = new byte[nLen];
					System.arraycopy(pBlock, 0, pCopy, 0, nLen);
				}
				mByteStream.write(pCopy, 0, nLen);
				nCount += nLen;
				if (mObserver != null && aTask != null && aTask.isNotifying()) {
					mObserver.onNewData(aTask, pCopy, nCount, nTotalSize);
				}
			}
			pBlock = null;
		}
	}

	protected synchronized void cleanup() throws Exception {
		if (mOutputStream != null) {
			mOutputStream = null;
		}
		if (mInputStream != null) {
			mInputStream.close();
			mInputStream = null;
		}
		if (mByteStream != null) {
			mByteStream.close();
			mByteStream = null;
		}
		if (null != mConnection) {
			// The connection is disconnected but the field is kept; the next sendTask replaces it.
			mConnection.disconnect();
		}
		mCurTask = null;
	}

	protected void formatUrl(NetTask aTask, String strStart) {
		mUrl = "";
		int nPort = aTask.getPort();
		if (nPort > 0) {
			String strHost = aTask.getHost();
			if (strStart != null && strStart.length() > 0) {
				boolean bAddPrefix = false;
				if (strHost.length() <= strStart.length()) {
					bAddPrefix = true;
				} else {
					String strPrefix = strHost.substring(0, strStart.length());
					if (strPrefix.compareToIgnoreCase(strStart) != 0) {
						bAddPrefix = true;
					}
				}
				if (bAddPrefix) {
					strHost = strStart + strHost;
				}
			}
			int nPos = strHost.indexOf("://");
			nPos = strHost.indexOf("/", nPos > 0 ? nPos + 3 : 0);
			if (nPos > 0) {
				mUrl = strHost.substring(0, nPos) + ":" + nPort
						+ strHost.substring(nPos, strHost.length());
			} else {
				mUrl = strHost + ":" + nPort;
			}
		}
		if (mUrl.length() <= 0) {
			mUrl = aTask.getHost();
		}
	}

	/**
	 * Uses an HTTP proxy only when the proxy host is non-empty and the port positive, so NetTask's
	 * defaults of "" and 0 mean a direct connection. Returns null if the URL is malformed or does
	 * not open an HttpURLConnection.
	 */
	private static HttpURLConnection getConnection(String strUrl,
			String strProxyHost, int nProxyPort) {
		HttpURLConnection pConnection = null;
		try {
			URL pUrl = new URL(strUrl);
			if (strProxyHost != null && strProxyHost.length() > 0
					&& nProxyPort > 0) {
				InetSocketAddress pAddress = new InetSocketAddress(strProxyHost,
						nProxyPort);
				Proxy pProxy = new Proxy(Proxy.Type.HTTP, pAddress);
				pConnection = (HttpURLConnection) pUrl.openConnection(pProxy);
			} else {
				pConnection = (HttpURLConnection) pUrl.openConnection();
			}
		} catch (Exception e) {
			e.printStackTrace();
			pConnection = null;
		}
		return pConnection;
	}
}
