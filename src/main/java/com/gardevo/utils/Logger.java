/*
 * A lazily created single instance writes to the Android log, with a tag and a prefix taken from
 * the calling code's stack frame. The static log methods and setLevel go through getInstance.
 * logMsg filters by the stored minimum level, finds the caller's frame, strips the file extension
 * to make the tag, and has formatMsg build the text. The SimpleDateFormat and Date are created
 * once and reused across calls, and logMsg is synchronized on the instance that holds them along
 * with mTag and mMessage.
 */
package com.gardevo.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {
	/**
	 * These reuse android.util.Log priorities, so they go straight to Log.println and compare
	 * numerically, with VERBOSE lowest and ERROR highest.
	 */
	public static final int KAny = Log.VERBOSE;
	public static final int KDebug = Log.DEBUG;
	public static final int KInfo = Log.INFO;
	public static final int KWarn = Log.WARN;
	public static final int KError = Log.ERROR;

	/**
	 * length of the ".java" extension stripped from the file name to build the tag
	 */
	private static final int mExtOffset = 5;

	private static Logger mSelf = null;

	private String mTag = null;

	private int mLevel;

	private String mMessage = "";

	private SimpleDateFormat mFormat = null;

	private Date mDate = null;

	/**
	 * Values outside VERBOSE..ERROR are ignored; a valid level applies to every later call because
	 * the instance is shared.
	 */
	public static void setLevel(int nLevel) {
		if (Logger.KAny <= nLevel && nLevel <= Logger.KError) {
			Logger pSelf = Logger.getInstance();
			if (null != pSelf) {
				pSelf.mLevel = nLevel;
			}
		}
	}

	public static void log(String strMsg, int nLevel) {
		Logger pSelf = Logger.getInstance();
		if (null != pSelf) {
			pSelf.logMsg(strMsg, nLevel);
		}
	}

	/**
	 * Logs at DEBUG, so these messages are dropped once setLevel raises the threshold to INFO or
	 * above.
	 */
	public static void log(String strMsg) {
		Logger pSelf = Logger.getInstance();
		if (null != pSelf) {
			pSelf.logMsg(strMsg, Logger.KDebug);
		}
	}

	private static Logger getInstance() {
		if (null == Logger.mSelf) {
			Logger.mSelf = new Logger();
		}
		return Logger.mSelf;
	}

	private Logger() {
		this.mMessage = "";
		this.mFormat = null;
		this.mDate = null;
		// Starting at VERBOSE lets every message through until setLevel is called.
		this.mLevel = Logger.KAny;
	}

	private synchronized void logMsg(String strMsg, int nLevel) {
		if (this.mLevel <= nLevel) {
			StackTraceElement pElement = this.getTraceElement();
			if (null != pElement) {
				this.mTag = null;
				String strTemp = pElement.getFileName();
				this.mTag = strTemp;
				if (null != strTemp) {
					int nLength = 0;
					if (strTemp != null) {
						nLength = strTemp.length();
					}
					// A name of five characters or fewer would leave an empty or negative-length
					// tag, so nothing is logged. For example, HttpUtils.java has length 14, and 14
					// minus 5 gives the tag HttpUtils.
					if (nLength <= Logger.mExtOffset) {
						return;
					}
					int nOffset = nLength - Logger.mExtOffset;
					strTemp = strTemp.substring(0, nOffset);
					this.mTag = strTemp;

					if (!this.formatMsg(pElement, strMsg, nLevel)) {
						return;
					}
				} else {
					// Without a file name, the class name becomes the tag and the message is
					// logged without the location and time prefix.
					this.mTag = pElement.getClassName();
					this.mMessage = strMsg;
				}
				Log.println(nLevel, this.mTag, this.mMessage);
			}
		}
	}

	private StackTraceElement getTraceElement() {
		StackTraceElement pElement = null;
		Throwable pThrowable = new Throwable();
		StackTraceElement[] pStackTrace = pThrowable.getStackTrace();
		if (pStackTrace != null) {
			if (pStackTrace.length > 3)// from 3rd level is real caller
			{
				// Frame 0 is this method, 1 is logMsg, 2 is the static log method, and 3 is the
				// code that called log.
				pElement = pStackTrace[3];
			}
			pStackTrace = null;
		}
		return pElement;
	}

	private boolean formatMsg(StackTraceElement pElement, String strMsg,
			int nLevel) {
		this.mMessage = "";

		if (null != pElement) {
			if (null == this.mFormat) {
				String aFormat = "MM/dd/yyyy HH:mm:ss";
				this.mFormat = new SimpleDateFormat(aFormat);
			}
			if (null == this.mDate) {
				this.mDate = new Date();
			}

			this.mDate.setTime(System.currentTimeMillis());
			String strDate = this.mFormat.format(this.mDate);

			if (null == strMsg) {
				strMsg = "";
			}
			// Produces text such as [Foo.java, run, Line:42, date time]hello, with the date as
			// month/day/year and 24-hour time, and no space before the message.
			this.mMessage = this.mMessage + "[" + pElement.getFileName() + ", "
					+ pElement.getMethodName() + ", " + "Line:"
					+ pElement.getLineNumber() + ", " + strDate + "]" + strMsg;

			return true;
		}
		return false;
	}
}
