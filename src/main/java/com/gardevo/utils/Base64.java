package com.gardevo.utils;

/**
 * Base64 without line breaks, over android.util.Base64.
 */
public final class Base64 {

	public static byte[] encode(byte[] aData) {
		// NO_WRAP keeps the whole output on one line.
		return android.util.Base64.encode(aData, android.util.Base64.NO_WRAP);
	}

	/**
	 * Bad input gives an empty array, never null.
	 */
	public static byte[] decode(byte[] aData) {
		try {
			// DEFAULT decoding also accepts input that has line breaks.
			return android.util.Base64.decode(aData, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException aException) {
			Logger.log(aException.toString(), Logger.KError);
			return new byte[0];
		}
	}

	private Base64() {
	}
}
