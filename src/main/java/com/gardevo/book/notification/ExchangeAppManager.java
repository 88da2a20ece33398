/*
 * Keeps a list of exchange-app entries read from XML, cached in the app's private files directory,
 * and refreshes it from downloaded XML and icons. At construction the stored EXAPP_src.xml is
 * parsed into mExApps, or the bundled ExApps.xml asset when the stored file is missing.
 * saveXMLSource writes a newer download to a temporary file, parses it into the separate pending
 * list mTaskExApps and starts fetching icons one at a time; handleResult drives that chain through
 * the network agent. After the last icon arrives, activateNewItems moves the temporary icons and
 * XML into place and raises the refresh flag. The next getExApps or getExAppByIdx call then clears
 * mExApps and reparses it.
 */
package com.gardevo.book.notification;

import android.content.Context;
import android.text.TextUtils;

import com.gardevo.book.features.Constants;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.network.NetworkAgent;
import com.gardevo.utils.HttpUtils;
import com.gardevo.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ExchangeAppManager implements NetTask.IObserver {
	public final static int TYPE_EX_APPS = 0;
	/**
	 * Number of list types; the per-type arrays and range checks below are sized by it, so type 0
	 * is the only valid one.
	 */
	public final static int TYPE_MAX = 1;
	private Context mContext;
	/**
	 * One flag per type; when set, the next read through checkFreshStatus clears and reloads that
	 * list.
	 */
	private boolean[] mNeedingRefresh = new boolean[TYPE_MAX];
	private File mInternalPath;
	private List<ExAppItem> mExApps;
	private final static String PATH = ".HunterBook";
	private final static String[] TYPE_PATH = { "EXAPP" };
	/**
	 * Static, so the version last read from a stored XML file is shared by every instance and
	 * compared in saveXMLSource.
	 */
	private static String[] mVersions = { "", };
	private NetworkAgent mAgent;
	/**
	 * Position in mTaskExApps of the icon currently being downloaded; it ties each handleResult
	 * payload to its entry.
	 */
	private int mTaskExAppIdx;
	private List<ExAppItem> mTaskExApps;

	public static ExchangeAppManager getInstance(Context aContext) {
		return Scheduler.getExchangeAppManager(aContext);
	}

	/**
	 * With a null context nothing is set up: mExApps stays null, the refresh flag stays set, and
	 * getExApps returns null because getPathByType finds no directory.
	 */
	ExchangeAppManager(Context aContext) {
		mNeedingRefresh[TYPE_EX_APPS] = true;
		if (null != aContext) {
			mContext = aContext.getApplicationContext();
			mInternalPath = new File(mContext.getFilesDir(), PATH);
			mExApps = new ArrayList<ExAppItem>();

			for (int i = 0; i < TYPE_MAX; i++) {
				loadXMLSource(i);
				// Cleared after the initial load so the first read does not parse the same data
				// again.
				mNeedingRefresh[i] = false;
			}
		}
	}

	/**
	 * Icon downloads need this agent; until it is set, requestExAppIcon does nothing and a new
	 * batch never reaches activation.
	 */
	void setNetworkAgent(NetworkAgent aAgent) {
		mAgent = null;
		mAgent = aAgent;
	}

	public NetworkAgent getNetworkAgent() {
		return mAgent;
	}

	@Override
	public void handleResult(final byte[] aData, int aType, int aErrCode) {
		// TASK_TYPE_EXAPP_ICON matches the icon requests made in requestExAppIcon; a failed download
		// stops the chain, and activateNewItems is not reached for that batch.
		if (Constants.TASK_TYPE_EXAPP_ICON == aType && aErrCode == NetConfig.ERROR_CODE_NONE) {
			// Icons are requested strictly in list order, so the current index identifies which
			// entry this data belongs to.
			saveExAppItem(mTaskExAppIdx, aData);
			mTaskExAppIdx++;
			if (mTaskExAppIdx < mTaskExApps.size()) {
				requestExAppIcon(mTaskExApps.get(mTaskExAppIdx).getIconPath());
			}
		}
	}

	@Override
	public void notifyData(byte[] aBlock, int nCurrent, int nTotal) {
		// download progress is not tracked
	}

	private void requestExAppIcon(String strUrl) {
		if (!TextUtils.isEmpty(strUrl) && null != mAgent) {
			NetTask pTask = mAgent.obtainTask(strUrl, 0, Constants.TASK_TYPE_EXAPP_ICON, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
			if (null != pTask) {
				mAgent.addTask(pTask);
			}
		}
	}

	/**
	 * Returns the EXAPP subdirectory that holds icon files, creating its parent if needed; gives
	 * null when the type is out of range or the parent cannot be created.
	 */
	private File getPathByType(int aType) {
		File aRet = null;
		if (aType >= TYPE_MAX) {
			return aRet;
		}
		if (null != mInternalPath) {
			if (!mInternalPath.exists()) {
				mInternalPath.mkdirs();
			}

			if (mInternalPath.exists()) {
				aRet = new File(mInternalPath, TYPE_PATH[aType]);
			}
		}
		return aRet;
	}

	private void reloadExApps(int aType) {
		File apath = getPathByType(aType);
		if (null == apath) {
			return;
		}
		// Parsing appends to mExApps, so the old entries are removed first to avoid duplicates.
		clearExAppCache(aType);
		mNeedingRefresh[aType] = false;
		// Prefers the downloaded file; when it is absent or unusable, loadXMLSource has already
		// parsed the bundled asset, so the fallback below runs only when nothing was loaded.
		Document aDoc = loadXMLSource(TYPE_EX_APPS); // 先用文件
		if (null == aDoc && mExApps.isEmpty()) {
			reloadExAppsFromLocal(aType);
		}
	}

	public void reloadExAppsFromLocal(int aType) {
		if (mContext == null) {
			return;
		}
		switch (aType) {
		case TYPE_EX_APPS:
			parseExAppsXML(null, true);
			break;
		default:
			break;
		}
	}

	private void parseExAppsXML(Document pDocument, boolean fromLocal) {
		// A null document means fall back to the bundled asset; read or parse failures just return
		// and leave the lists unchanged.
		if (null == pDocument) {
			String aFileName = "ExApps.xml";

			String pContent = "";
			try {
				pContent = HttpUtils.stream2String(mContext.getAssets().open(
						aFileName));
			} catch (Exception aException) {
				aException.printStackTrace();
				return;
			}

			if (null == pContent || pContent.length() <= 0) {
				return;
			}

			InputSource inputSouce = new InputSource(new StringReader(pContent));
			DocumentBuilder pBuilder = null;
			try {
				DocumentBuilderFactory pFactory = DocumentBuilderFactory
						.newInstance();

				pBuilder = pFactory.newDocumentBuilder();
				pDocument = pBuilder.parse(inputSouce);
			} catch (Exception aException) {
				aException.printStackTrace();
				return;
			}
		}

		// The pending list and index are reset on local parses too, so any icon batch still
		// downloading loses its entries.
		mTaskExApps = null == mTaskExApps ? new ArrayList<ExAppItem>()
				: mTaskExApps;
		mTaskExApps.clear();
		mTaskExAppIdx = 0;

		NodeList aNodeItems = pDocument.getElementsByTagName(Constants.KExApp);
		if (null == aNodeItems || aNodeItems.getLength() <= 0) {
			return;
		}

		// Only the first matching node is checked for children; if it is empty, no entries are
		// parsed at all.
		if (!aNodeItems.item(0).hasChildNodes()) {
			return;
		}

		for (int i = 0; i < aNodeItems.getLength(); i++) {
			Node pNode = aNodeItems.item(i);
			if (Node.ELEMENT_NODE == pNode.getNodeType()) {
				parseExAppItem((Element) pNode, fromLocal);
			}
		}

		// Only downloaded entries fetch icons; this starts the chain at index 0 and handleResult
		// requests each following one.
		if (!fromLocal && mTaskExApps.size() > 0) {
			requestExAppIcon(mTaskExApps.get(0).getIconPath());
		}
	}

	/**
	 * Each field is the text of the first matching descendant tag, or "" when the tag is missing
	 * or empty.
	 */
	private void parseExAppItem(Element aNode, boolean fromLocal) {
		String strMd = "";
		NodeList aTmp = aNode.getElementsByTagName(Constants.KOrder);
		if (null != aTmp && aTmp.getLength() > 0
				&& aTmp.item(0).hasChildNodes()) {
			strMd = aTmp.item(0).getFirstChild().getNodeValue();
		}

		String strIconUrl = "";
		aTmp = aNode.getElementsByTagName(Constants.KAppIcon);
		if (null != aTmp && aTmp.getLength() > 0
				&& aTmp.item(0).hasChildNodes()) {
			strIconUrl = aTmp.item(0).getFirstChild().getNodeValue();
		}
		// Local entries point their icon at a file named after the order value, e.g. order "3"
		// gives EXAPP/3 plus KImgSuffix inside the private directory.
		if (fromLocal && !TextUtils.isEmpty(strIconUrl)) {
			File apath = getPathByType(TYPE_EX_APPS);
			File imgfile = null;
			if (null != apath) {
				if (!apath.exists()) {
					apath.mkdirs();
				}

				if (apath.exists()) {
					imgfile = new File(apath, strMd + Constants.KImgSuffix);
				}
			}
			strIconUrl = imgfile.getPath();
		}

		String strName = "";
		aTmp = aNode.getElementsByTagName(Constants.KAppName);
		if (null != aTmp && aTmp.getLength() > 0
				&& aTmp.item(0).hasChildNodes()) {
			strName = aTmp.item(0).getFirstChild().getNodeValue();
		}

		String strUrl = "";
		aTmp = aNode.getElementsByTagName(Constants.KAppLink);
		if (null != aTmp && aTmp.getLength() > 0
				&& aTmp.item(0).hasChildNodes()) {
			strUrl = aTmp.item(0).getFirstChild().getNodeValue();
		}

		String strDesc = "";
		aTmp = aNode.getElementsByTagName(Constants.KAppDesc);
		if (null != aTmp && aTmp.getLength() > 0
				&& aTmp.item(0).hasChildNodes()) {
			strDesc = aTmp.item(0).getFirstChild().getNodeValue();
		}

		ExAppItem aItem = new ExAppItem(strMd, strIconUrl, strName, strUrl,
				strDesc);
		// Local parses feed the visible list; downloaded ones wait in the pending list until their
		// icons are fetched.
		if (fromLocal) {
			mExApps.add(aItem);
		} else {
			mTaskExApps.add(aItem);
		}
	}

	/**
	 * Runs under the instance lock, the same lock saveExAppItem holds while writing icons.
	 */
	public void clearExApps(int aType) {
		synchronized (this) {
			clearExAppCache(aType);
			File apath = getPathByType(aType);
			if (null != apath) {
				apath.delete();
			}
		}
	}

	public void clearExAppCache(int aType) {
		switch (aType) {
		case TYPE_EX_APPS:
			mExApps.clear();
			break;

		default:
			break;
		}
	}

	// 将网络数据存到DISK
	// 注意这里要先版本号比对
	public void saveXMLSource(int aType, byte[] aData, String strVersion,
			Document pDocument) {

		// Skips unknown types, versions starting with "-", and a version equal to the stored one:
		// stored "5" with incoming "5" or "-1" does nothing, while "6" is written.
		if (aType >= TYPE_MAX || strVersion.startsWith("-")
				|| mVersions[aType].equals(strVersion)) {
			return;
		}

		File path = mInternalPath;
		File apath = null;
		if (null != path) {
			if (!path.exists()) {
				path.mkdirs();
			}
			if (path.exists()) {
				// Written to a temporary name so loadXMLSource keeps reading the previous XML
				// until activateNewItems renames it.
				apath = new File(path, TYPE_PATH[aType] + "_src.tmp");
			}
		}

		if (null != apath) {
			try {
				FileOutputStream out = new FileOutputStream(apath);
				out.write(aData);
				out.close();
				// Parsing and icon downloads start only after the write succeeded; an I/O
				// exception skips them.
				handleDownloadExAppXml(aType, pDocument);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleDownloadExAppXml(int aType, Document pDocument) {
		switch (aType) {
		case TYPE_EX_APPS:
			parseExAppsXML(pDocument, false);

			break;

		default:
			break;
		}
	}

	public Document loadXMLSource(int aType) {
		if (aType >= TYPE_MAX) {
			return null;
		}
		File path = mInternalPath;
		if (null == path) {
			return null;
		}

		if (!path.exists()) {
			path.mkdirs();
		}

		Document aRet = null;
		// Always the EXAPP file, whatever aType is; for a missing file the asset is parsed and
		// null is returned.
		File apath = new File(path, TYPE_PATH[TYPE_EX_APPS] + "_src.xml");
		if (apath.exists()) {
			DocumentBuilderFactory pFactory = null;
			DocumentBuilder pBuilder = null;

			try {
				pFactory = DocumentBuilderFactory.newInstance();

				pBuilder = pFactory.newDocumentBuilder();
				aRet = pBuilder.parse(apath);
				// 从xml里获得版本号
				NodeList aNodeItems = aRet.getElementsByTagName(Constants.KVersion);
				if (null != aNodeItems && aNodeItems.getLength() > 0
						&& aNodeItems.item(0).hasChildNodes()) {
					mVersions[aType] = aNodeItems.item(0).getFirstChild()
							.getNodeValue();
				} else {
					// A stored file without a version tag is treated as unusable, so the following
					// parse falls back to the bundled asset.
					aRet = null;
				}
				parseExAppsXML(aRet, true);
			} catch (Exception aException) {
				// A parse failure skips the asset fallback here; reloadExApps covers that case
				// when the list is left empty.
				aException.printStackTrace();
				aRet = null;
			}

		} else {
			parseExAppsXML(aRet, true);
			return null;
		}

		return aRet;
	}

	/**
	 * Each icon is stored as its list index plus KTmpSuffix, e.g. index 0 gives "0" plus
	 * KTmpSuffix in EXAPP; a failed write still counts toward completion.
	 */
	private void saveExAppItem(int aIdx, byte[] aImg) {
		if (null != mTaskExApps && aIdx < mTaskExApps.size()) {
			synchronized (this) {
				File apath = getPathByType(TYPE_EX_APPS);

				File imgfile = null;
				if (null != apath) {
					if (!apath.exists()) {
						apath.mkdirs();
					}
					if (apath.exists()) {
						imgfile = new File(apath, aIdx + Constants.KTmpSuffix);
					}
				}

				if (null != imgfile) {
					try (FileOutputStream out = new FileOutputStream(imgfile)) {
						out.write(aImg);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Fires on the last entry only, e.g. with 3 pending entries at index 2.
				if (aIdx + 1 == mTaskExApps.size()) {
					// download all
					activateNewItems();
				}
			}
		}
	}

	/**
	 * Promotes a finished batch, but only if the temporary XML is still present. Otherwise it only
	 * resets the pending state.
	 */
	private void activateNewItems() {
		File apath = getPathByType(TYPE_EX_APPS);

		File path = mInternalPath;
		File infoFile = null;
		if (null != path) {
			if (!path.exists()) {
				path.mkdirs();
			}
			if (path.exists()) {
				infoFile = new File(path, TYPE_PATH[TYPE_EX_APPS] + "_src.tmp");
			}
		}
		if (null != infoFile && infoFile.exists()) {
			File one = null;
			String fileName = null;
			int len = 0;
			File[] all = apath.listFiles();
			if (null == all) {
				return;
			}
			// delete old files
			for (File aTmp : all) {
				one = aTmp;
				fileName = one.getName();
				len = fileName.length();
				// Matches on the last four characters of the name, so the suffixes are taken to be
				// four characters long.
				if (len >= 4 && fileName.substring(len - 4).equals(Constants.KImgSuffix)) {
					one.delete();
					Logger.log("----delete " + fileName, Logger.KError);
				}
			}

			// Listed again because the deletions above changed the directory contents.
			all = apath.listFiles();// file list changed
			if (null == all) {
				return;
			}

			for (File aTmp : all) {
				one = aTmp;
				fileName = one.getName();
				len = fileName.length();
				if (len >= 4 && fileName.substring(len - 4).equals(Constants.KTmpSuffix)) {
					File activateOne = new File(apath, fileName.replace(Constants.KTmpSuffix,
							Constants.KImgSuffix));
					one.renameTo(activateOne);
					Logger.log("++++active " + fileName, Logger.KError);
				}
			}
			// The XML is renamed after the icons, so the new file becomes the one loadXMLSource
			// reads.
			File aTmp = new File(path, TYPE_PATH[TYPE_EX_APPS] + "_src.xml");
			infoFile.renameTo(aTmp);
		}

		mTaskExApps.clear();
		mTaskExAppIdx = 0;
		// The new data shows up lazily: the next getExApps or getExAppByIdx call reloads it.
		mNeedingRefresh[TYPE_EX_APPS] = true;
	}

	public ExAppItem getExAppByIdx(int nIndex) {
		checkFreshStatus(TYPE_EX_APPS);
		int nSize = null != mExApps ? mExApps.size() : 0;
		// Out-of-range or negative indexes, and a null list, give null instead of throwing.
		return nIndex >= 0 && nIndex < nSize ? mExApps.get(nIndex) : null;
	}

	public List<ExAppItem> getExApps() {
		checkFreshStatus(TYPE_EX_APPS);
		// Returns the field itself, so a later reload clears and refills the same list the caller
		// holds.
		return mExApps;
	}

	public boolean needingRefresh(int aType) {
		// Types at or above TYPE_MAX report false.
		return aType >= TYPE_MAX ? false : mNeedingRefresh[aType];
	}

	private void checkFreshStatus(int nType) {
		if (nType < TYPE_MAX && mNeedingRefresh[nType]) {
			reloadExApps(nType);
		}
	}

	/**
	 * Marks every type stale so the next read reparses from disk.
	 */
	public void resetNeedRefresh() {
		for (int i = 0; i < TYPE_MAX; i++) {
			mNeedingRefresh[i] = true;
		}
	}
}
