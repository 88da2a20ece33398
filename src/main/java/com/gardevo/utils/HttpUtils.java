/*
 * Static helpers for HTTP text handling and connection setup: taking the host out of a URL, URL
 * encoding and decoding, and turning streams or byte arrays into strings. getConnection calls
 * isWap to check whether the active network's extra info names one of three WAP access points. If
 * so, it rewrites the URL to a fixed proxy address plus the original path and passes the original
 * host in an X-Online-Host header. No method keeps state, and the private constructor prevents
 * instances.
 */
package com.gardevo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class HttpUtils {
	
	public static String getHost(final String strUrl) {
		String aHost = null;
    	
    	if (strUrl != null && strUrl.length() > 0) {
    		String aHead = "http://";
    		int nPos = aHead.length();
    		
    		int nSlash = strUrl.indexOf("/", nPos);
    		if (nSlash < 0) {
    			aHost = strUrl.substring(nPos);
    		} else {
    			aHost = strUrl.substring(nPos, nSlash);
    		}
    	}
    	
    	return aHost;
	}
	
	/**
	 * The one-argument encode and decode forms use the platform default charset.
	 */
	public static String encodeUrl(final String strUrl) {
        return URLEncoder.encode(strUrl);
    }

    public static String decodeUrl(final String strUrl) {
        return URLDecoder.decode(strUrl);
    }
    
    /**
     * A null or empty encoding uses the default-charset decodeUrl; an unsupported encoding or
     * other failure is printed and retried with the default charset.
     */
    public static String decodeUrl(final String strUrl, final String strEncoding) {
    	String strRet = null;
    	if (strEncoding != null && strEncoding.length() > 0) {
    		try {
    			strRet = URLDecoder.decode(strUrl, strEncoding);
    		} catch (Exception exp) {
    			exp.printStackTrace();
    			strRet = URLDecoder.decode(strUrl);
    		}
    	} else {
    		strRet = decodeUrl(strUrl);
    	}
    	
    	return strRet;
    }
    
    /**
     * Reads with the default charset and appends '\n' after every line, so CR or CRLF endings
     * become LF and a trailing newline appears even if the input had none. A null stream gives an
     * empty string, and an IOException returns what was read so far. Closing the stream is left to
     * the caller.
     */
    public static String stream2String(final InputStream aInputStream) {
    	
    	if (aInputStream == null) {
    		return "";
    	}
    	
    	InputStreamReader pStreamReader = new InputStreamReader(aInputStream);
    	BufferedReader pReader = new BufferedReader(pStreamReader, 4096);
    	StringBuilder pBuilder = new StringBuilder();
    	
    	String strLine = null;
    	try {
			while ((strLine = pReader.readLine()) != null) {
				pBuilder.append(strLine + '\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return pBuilder.toString();
    }
    
    /**
     * Returns null for a null array or for an encoding the platform does not support.
     */
    public static String byteArray2String(final byte[] aByteArray, 
    									  final String encode) {
    	String strRet = null;
    	if (aByteArray != null) {
    		try {
				strRet = new String(aByteArray, encode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    	return strRet;
    }
    
    /**
     * True only when an active network exists and its extra info equals cmwap, uniwap or 3gwap,
     * ignoring case.
     */
    public static boolean isWap(Context context){
		boolean ret=false;
  	 	ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
  	 	NetworkInfo ni= conMgr.getActiveNetworkInfo(); 	
  	 
  	 	if(ni!=null&&ni.getExtraInfo()!=null&&
  	 	(ni.getExtraInfo().equalsIgnoreCase("cmwap")||
  	 			ni.getExtraInfo().equalsIgnoreCase("uniwap")||
  	 			ni.getExtraInfo().equalsIgnoreCase("3gwap"))){
  	 		ret=true;
  	 	}
  		return ret;
  	}
	
	public static HttpURLConnection getConnection(String url,Context context)throws MalformedURLException,IOException{
		String host=null;
		String host_url=url;
		boolean isWap=HttpUtils.isWap(context);
		if(isWap){
			// split the passed URL into its host and path components
			String head="http://";
			int start=head.length();
			int end = url.indexOf("/", start);
			String path;
			if(end < 0){
			// no path found - just the host string
			host = url.substring(start);
			path="";
			}else{
			host = url.substring(start, end);
			path= url.substring(end);
			}
			
			// route the request through the WAP gateway, keeping only the path
			url="http://10.0.0.172:80"+path;
			host_url=url;
		}	
		
		URL sourceUrl=new URL(host_url);
		// openConnection does not connect yet, so the caller can still set the method, headers and
		// timeouts.
		HttpURLConnection conn =(HttpURLConnection)sourceUrl.openConnection();
		if(isWap){
			// The URL now names only the proxy, so the original host travels in this header; host
			// is set only in the WAP branch, hence the same guard.
			conn.setRequestProperty("X-Online-Host",host);
		}
				
		return conn;
	}
    
    private HttpUtils() {}
}
