/*
 * Runs one NetTask as an HTTP GET or POST through a DefaultHttpClient kept for the object's
 * lifetime, and reports to a TaskObserver. sendTask builds the URL with formatUrl, adds the query
 * or body, headers, the device proxy and timeouts, then executes the request. For 200 or 206 it
 * reads the body into mByteStream through readBlocks, which sends progress chunks to onNewData
 * when the task is notifying. For a non-null task the finally block passes the collected bytes and
 * error code to handleResult. Request, entity and streams live in fields so that doCancel can
 * close them and abort a request that sendTask has in flight.
 */
package com.gardevo.network;

import android.net.Proxy;
import android.util.Log;

import com.gardevo.utils.Logger;
import com.gardevo.utils.ValueMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpCltImpl implements NetworkImpl {
	/**
	 * Holds the response body; it stays null until readBlocks runs for the current task.
	 */
	protected ByteArrayOutputStream mByteStream;
	protected DataOutputStream mOutputStream;
	protected InputStream mInputStream;
	protected String mUrl;
	protected TaskObserver mObserver;
	
	private HttpClient mHttpClient;
	private HttpRequestBase mHttpRequest;
	private HttpEntity mEntity;
	
	/**
	 * Size in bytes of each read from the response stream.
	 */
	protected static final int mBlockSize = 1024;

	public HttpCltImpl(TaskObserver aObserver) {
		mObserver = aObserver;
        mHttpClient = new DefaultHttpClient();
	}	
	@Override
	public int getProtocol() {
		return NetConfig.PROTOCOL_HTTP;
	}

	@Override
	public void sendTask(NetTask aTask) {
		if (null != aTask) {
			// The default code, reported when the status is not matched by any case below.
			int nErrCode = NetConfig.ERROR_CODE_UNKNOWN;
			// Cleared first so the request, entity and bytes of an earlier task are never reported
			// for this one.
			mHttpRequest = null;
			mEntity = null;
			mByteStream = null;
			try {
                formatUrl(aTask, "http://");
                int nMethod = aTask.getMethod();
                switch(nMethod)
                {
                // GET has the parameters appended as a query string.
                case NetConfig.HTTP_GET:
                {
                	String strParams = aTask.getParams();
                	// For example, params "a=1" turn mUrl into mUrl + "?a=1"; null or empty params
                	// leave the URL unchanged.
                	if (null != strParams) {
                		if (strParams.length() > 0) {
                			mUrl += ("?" + strParams);
                		}
                	}
                	mHttpRequest = new HttpGet(mUrl);
                	break;
                }
                case NetConfig.HTTP_POST:
                {
                	mHttpRequest = new HttpPost(mUrl);
                	// Fill Send Message
                	StringBuffer pBodyData = new StringBuffer();
                	pBodyData.append(aTask.getParams());
                	byte []aBytes = aTask.getBytes();
                	int nContentLength = 0;
                	if (null != pBodyData) {
                		nContentLength = pBodyData.length();
                	}
                	
                    HttpPost pHttpPost = (HttpPost) mHttpRequest;
                    // Non-empty params text takes priority as a UTF-8 string entity; the byte
                    // array is sent as an octet-stream entity only when the params text is empty.
                    if (nContentLength > 0) {
                        StringEntity pEntity = new
                            StringEntity(pBodyData.toString(), "UTF-8");
                        pHttpPost.setEntity(pEntity);
                    } else {
                        if (null != aBytes && aBytes.length > 0) {
                            ByteArrayEntity pEntity = new ByteArrayEntity(aBytes);
                            pEntity.setContentType("application/octet-stream");
                            pEntity.setContentEncoding("UTF-8");
                            pHttpPost.setEntity(pEntity);
                        }
                    }
                	break;
                }
                default:
                	Logger.log("Invalid Request, Method = " + nMethod);
                	// Returns before the try, so the finally block still reports ERROR_CODE_UNKNOWN to
                	// the observer.
                	return;
                }
                
                // Add request header to http
                ValueMap pProperties = aTask.getProperties();
                // Headers are applied in order with setHeader, which replaces an earlier header of
                // the same name, so a later duplicate key wins.
                if (null != pProperties) {
                	int nSize = pProperties.size();
                	for (int nIdx = 0 ; nIdx < nSize ; nIdx++) {
                		ValueMap.Element pElement = pProperties.elementAt(nIdx);
                		if (null != pElement) {
                            mHttpRequest.setHeader(pElement.getKey(), pElement.getValue());
                		}
                	}
                }

                // Once a device proxy is set on the shared client it stays for later tasks,
                // because nothing here removes it.
                checkProxy();
                // Both timeouts come from the task and are set again on the shared client for each
                // call.
                mHttpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, aTask.getConnectTimeout());
                mHttpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, aTask.getReadTimeout());
                // Execute HTTP Request
                HttpResponse pResponse = mHttpClient.execute(mHttpRequest);
                
                int nResponseCode = pResponse.getStatusLine().getStatusCode();
                // 404, 504 and 502 map to their own codes; any other status keeps
                // ERROR_CODE_UNKNOWN.
                switch (nResponseCode) {
				case HttpStatus.SC_OK:
				case HttpStatus.SC_PARTIAL_CONTENT:
					mEntity = pResponse.getEntity();
				    // Without an entity the stream is null, readBlocks reads nothing, and the
				    // observer gets null bytes with ERROR_CODE_NONE.
				    mInputStream = (mEntity != null) ? mEntity.getContent() : null;
					readBlocks(mInputStream, aTask);
					// The return still runs the finally block, which delivers the collected bytes
					// with ERROR_CODE_NONE.
					nErrCode = NetConfig.ERROR_CODE_NONE;
					return;
				case HttpStatus.SC_NOT_FOUND:
					nErrCode = NetConfig.ERROR_CODE_NOT_FOUND;
					break;
				case HttpStatus.SC_GATEWAY_TIMEOUT:
					nErrCode = NetConfig.ERROR_CODE_TIMEOUT;
					break;
				// There is no break, so ERROR_CODE_BAD_GATEWAY falls through to the default case and
				// is kept.
				case HttpStatus.SC_BAD_GATEWAY:
					nErrCode = NetConfig.ERROR_CODE_BAD_GATEWAY;
				default:
					break;
				}
			} catch (Exception aException) {
				Logger.log(aException.toString(), Log.ERROR);
				aException.printStackTrace();
                // Any exception, including timeouts, is reported as ERROR_CODE_EXCEPTION with
                // whatever bytes were read.
                nErrCode = NetConfig.ERROR_CODE_EXCEPTION;
			} finally {
                try {
                    // Exceptions from the observer are caught here so they do not leave sendTask.
                    handleResult(aTask, mByteStream, nErrCode);
                } catch(Exception exp) {
                	exp.printStackTrace();
                }
			}
		}
	}

	@Override
	public void doCancel() {
        try {
			cleanup();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	protected void handleResult(NetTask aTask, ByteArrayOutputStream aOutput, int aErrorCode) {
        // Return the ByteArray Data
        byte []pResult = null;
        // Nothing is reported when the task or the observer is null.
        if (null != aTask && null != mObserver) {
            // mByteStream is read from the field and the parameter is ignored; sendTask resets it,
            // so a task that fails before reading gets null.
            pResult = (null != mByteStream ? mByteStream.toByteArray() : null);
            mObserver.onResult(aTask, pResult, aErrorCode);
            pResult = null;
        }
	}
	
	protected void formatUrl(NetTask aTask, String strStart) {
        mUrl = "";
        int nPort = aTask.getPort();
        if (nPort > 0) {
            String strHost = aTask.getHost();
            if (null != strStart && strStart.length() > 0) {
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
            // Add Port Number to Host
            int nPos = strHost.indexOf("://");
            nPos = strHost.indexOf("/",((nPos > 0) ? (nPos + 3) : 0));
            if (nPos > 0) {
                mUrl = strHost.substring(0, nPos) + ":"
                    + nPort + strHost.substring(nPos, strHost.length());
            } else {
                mUrl = strHost + ":" + nPort;
            }
        }
        // A port of zero or below leaves mUrl empty, so the raw host is used with no prefix and no
        // port.
        if (mUrl.length() <= 0) {
            mUrl = aTask.getHost();
        }
	}

    /**
     * Reads from the mInputStream field until end of stream, appending every chunk to a new
     * mByteStream. nTotalByteRead is cumulative, and nTotalLen is the entity's content length cast
     * to int, which is negative when the length is unknown.
     */
    protected synchronized void readBlocks(
        InputStream aInputStream, NetTask aTask) throws Exception {
        if (null != aInputStream && null != mEntity) {
            // Get Length
            long nTotalLen = mEntity.getContentLength();
            mByteStream = new ByteArrayOutputStream();
            int nTotalByteRead = 0;
            byte []aBlock = new byte[mBlockSize];
            int nLen = -1;
            while (true) {
                nLen = mInputStream.read(aBlock);
                if (nLen == -1) { // End of the stream
                    break;
                }
                mByteStream.write(aBlock, 0, nLen);
                nTotalByteRead += nLen;
                if (null != mObserver && null != aTask) {
                	if (aTask.isNotifying()) {
                		// A short read is passed as a copy of just the bytes read, along with the
                		// running total.
                		byte []pCopy = (nLen < mBlockSize) ? Arrays.copyOf(aBlock, nLen) : aBlock;
                		mObserver.onNewData(aTask, pCopy, nTotalByteRead, (int)nTotalLen);
                	}
                }
            }
            aBlock = null;
        }
    }
    
    /**
     * Releases the per-task state; if it runs while sendTask is still working, the finally block
     * then finds mByteStream null and reports no bytes.
     */
    protected void cleanup() throws Exception {
        if (null != mInputStream) {
            mInputStream.close();
            mInputStream = null;
        }
        if (null != mByteStream) {
            mByteStream.close();
            mByteStream = null;
        }
        mEntity = null;
        if (null != mHttpRequest) {
        	mHttpRequest.abort();
        	mHttpRequest = null;
        }
    }
    
    /**
     * Uses the platform's default proxy host and port when the host is non-empty, and returns
     * whether a proxy was set; otherwise the client's proxy parameter is left as it was.
     */
    private boolean checkProxy() {
        boolean bProxySet = false;
        if (null != mHttpClient) {
            String strHost = Proxy.getDefaultHost();
            if (null != strHost && strHost.length() > 0) {
                HttpHost pProxy = new HttpHost(strHost, Proxy.getDefaultPort());
                mHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, pProxy);
                bProxySet = true;
            }
        }
        return bProxySet;
    }
}
