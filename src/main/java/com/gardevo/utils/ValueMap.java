package com.gardevo.utils;

import java.util.ArrayList;

/**
 * String pairs kept in insertion order, for request params and headers and for settings.
 */
public class ValueMap {

	public static class Element {
		private String mKey;
		private String mValue;

		Element(String aKey, String aValue) {
			mKey = aKey;
			mValue = aValue;
		}

		public String getKey() {
			return mKey;
		}

		public String getValue() {
			return mValue;
		}
	}

	private ArrayList<Element> mElements = new ArrayList<Element>();

	public void addValue(String aKey, String aValue) {
		// Duplicate keys are kept; getElement and setValue see only the first pair with a key.
		mElements.add(new Element(aKey, aValue));
	}

	/**
	 * Replaces the value of aKey, or appends the pair when the key is absent.
	 */
	public void setValue(String aKey, String aValue) {
		Element pElement = getElement(aKey);
		if (pElement != null) {
			pElement.mValue = aValue;
		} else {
			addValue(aKey, aValue);
		}
	}

	public Element getElement(String aKey) {
		for (Element pElement : mElements) {
			// A null key matches only a pair whose key is null.
			if (pElement.mKey != null ? pElement.mKey.equals(aKey) : aKey == null) {
				return pElement;
			}
		}
		return null;
	}

	public Element elementAt(int nIdx) {
		return mElements.get(nIdx);
	}

	public int size() {
		return mElements.size();
	}

	public void clear() {
		mElements.clear();
	}

	/**
	 * Joins the pairs as key, kvSep, value, with pairSep between pairs; nothing is encoded. An
	 * empty map gives "".
	 */
	public String toString(String strKvSep, String strPairSep) {
		StringBuilder pBuilder = new StringBuilder();
		for (Element pElement : mElements) {
			if (pBuilder.length() > 0) {
				pBuilder.append(strPairSep);
			}
			// Null keys or values print as "null". For example, a=1 and b=2 joined with "=" and
			// "&" give "a=1&b=2".
			pBuilder.append(pElement.mKey).append(strKvSep).append(pElement.mValue);
		}
		return pBuilder.toString();
	}
}
