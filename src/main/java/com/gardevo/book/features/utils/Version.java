/*
 * Asks a version server whether an upgrade exists and reports the result to one listener.
 * checkVersion cancels any earlier check of the same task type, then queues an HTTP GET carrying
 * the app's version code and version name, with empty build number and channel id. handleResult,
 * the NetTask.IObserver callback for that task, parses the XML reply, maps it to one of the
 * RESPONSE_ codes, keeps the message and upgrade URL for the getters, and calls onVersion. The
 * instance lives in UiStorage, and doFinalize cancels a pending check.
 */
package com.gardevo.book.features.utils;

import android.text.TextUtils;

import com.gardevo.book.features.Constants;
import com.gardevo.book.framework.UiManager;
import com.gardevo.book.framework.UiStorage;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.utils.HttpUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Version implements NetTask.IObserver, UiStorage.Entity {
    /**
     * Passed as the type argument of onVersion; only RESPONSE_ERROR means the request itself
     * failed.
     */
    public static final int RESPONSE_NO_UPGRADE = 0x100;
    public static final int RESPONSE_FORCE_UPGRADE = 0x101;
    public static final int RESPONSE_OPTIONAL_UPGRADE = 0x102;
    public static final int RESPONSE_ERROR = 0x103;
    
    static final String KVersionCode    = "versioncode";
    static final String KVersionNum     = "versionnum";
    static final String KBuildNum       = "buildnum";
    static final String KChannelId      = "channelid";
    
    /**
     * Returns the instance registered in UiStorage, creating and registering one on first use.
     */
    public static Version getInstance() {
        UiStorage.Entity pObject = UiStorage.getEntity(Version.class);
        Version pVersion = null;
        if (pObject == null) {
            pVersion = new Version();
            UiStorage.setEntity(pVersion);
        }
        else
        {
            pVersion = (Version)pObject;
        }
        return pVersion;
    }
    
    /**
     * Returns what AppUtils.addTask reports for queuing the task. The answer comes later through
     * handleResult, so a listener must be set to receive it.
     */
    public boolean checkVersion() {
        boolean bRet = false;
        
        AppUtils.doCancel(Constants.TASK_TYPE_VERSION_CK);
        
        NetTask pTask = AppUtils.obtainTask(Constants.HOST_VERSION, Constants.HTTP_PORT,
                Constants.TASK_TYPE_VERSION_CK, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
        
        pTask.addParam(KVersionCode, getVersionCode());
        pTask.addParam(KVersionNum, getVersionNum());
        pTask.addParam(KBuildNum, getBuildNum());
        pTask.addParam(KChannelId, getChannelId());
        
        bRet = AppUtils.addTask(pTask);
        
        return bRet;
    }
    
    /**
     * Only one listener is kept; a new one replaces the previous one, and null stops the
     * callbacks.
     */
    public void setVersionListener(VersionListener listener) {
        mListener = listener;
    }
    
    public interface VersionListener {
        /**
         * Message and url are empty unless the reply offered an optional or forced upgrade.
         */
        public void onVersion(int type, String message, String url);
    }
    
    private final String getVersionCode() {
        return (""+UiManager.getVersionCode());
    }
    
    private final String getVersionNum() {
        return (""+UiManager.getVersionName());
    }
    
    private final String getBuildNum() {
        return "";
    }
    
    private final String getChannelId() {
        return "";
    }
    
    public final String getUpgradeUrl() {
        return mUpgradeUrl;
    }
    
    public final String getMessage() {
        return mMessage;
    }
    
    private Version() {}

    //
    //@override Observer
    //
    @Override
    public void notifyData(byte[] aBlock, int nCurrent, int nTotal) {}
    
    /**
     * Walks the first root element's children in order (result, upgrade, force, message, url) and
     * takes the text of each child's first node. A result other than 0 leaves RESPONSE_NO_UPGRADE,
     * and an upgrade of 0 gives RESPONSE_NO_UPGRADE. Otherwise a force of 0 gives
     * RESPONSE_OPTIONAL_UPGRADE and any other number gives RESPONSE_FORCE_UPGRADE, and the message
     * and url are then kept. For example, values 0,1,1 give a forced upgrade. Only a network error
     * code gives RESPONSE_ERROR.
     */
    @Override
    public void handleResult(byte[] aData, int aType, int aErrCode) {
        int responseType = RESPONSE_NO_UPGRADE;
        mMessage = "";
        String url = "";
        if (aErrCode == NetConfig.ERROR_CODE_NONE) {
            Document pDocument;
            
            try {
                String strNative = HttpUtils.byteArray2String(aData, "utf-8");
                if (!TextUtils.isEmpty(strNative)) {
                    InputSource pSource = new InputSource(new StringReader(strNative));
                    DocumentBuilderFactory pFactory = DocumentBuilderFactory.newInstance();
                    // Keep entities in the response from being expanded or loaded.
                    pFactory.setExpandEntityReferences(false);
                    // Not every parser knows this feature; if it is rejected, parsing goes on with
                    // only entity expansion turned off.
                    try {
                        pFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    pDocument = pFactory.newDocumentBuilder().parse(pSource);
                    switch (aType) {
                        case Constants.TASK_TYPE_VERSION_CK: {
                            String result, upgrade, force, message;
                            NodeList aItems = pDocument.getElementsByTagName("root");
                            Node pNode = null;
                            
                            int nLength = (aItems != null) ? aItems.getLength() : 0;
                            if (nLength > 0) {
                                pNode = aItems.item(0);
                            }
                            
                            // Siblings are followed with getFirstChild and getNextSibling, so the
                            // reply must have no whitespace or other nodes between these elements.
                            // A missing node or non-numeric value throws, and the catch below
                            // reports it as no upgrade.
                            pNode = (pNode != null) ? pNode.getFirstChild() : null;
                            result = pNode.getFirstChild().getNodeValue();
                            if (Integer.parseInt(result) == 0) {
                                pNode = pNode.getNextSibling();
                                upgrade = pNode.getFirstChild().getNodeValue();
                                if (Integer.parseInt(upgrade) == 0) {
                                    responseType = RESPONSE_NO_UPGRADE;
                                } else {
                                    pNode = pNode.getNextSibling();
                                    force = pNode.getFirstChild().getNodeValue();
                                    if (Integer.parseInt(force) == 0) {
                                        responseType = RESPONSE_OPTIONAL_UPGRADE;
                                    } else {
                                        responseType = RESPONSE_FORCE_UPGRADE;
                                    }
                                    pNode = pNode.getNextSibling();
                                    message = pNode.getFirstChild().getNodeValue();
                                    mMessage = message;
                                    url = pNode.getNextSibling().getFirstChild().getNodeValue();
                                }
                            }
                            break;
                        }
                        
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                responseType = RESPONSE_NO_UPGRADE;
                mMessage = "";
                e.printStackTrace();
            }
        } else {
            responseType =  RESPONSE_ERROR;
            mMessage = "";
        }
        
        // Set on every reply, so the URL is empty after an error or when no upgrade is offered.
        mUpgradeUrl = url;
        
        if (mListener != null) {
            mListener.onVersion(responseType, mMessage, url);
        }
    }
    
    //
    // @override Entity.
    //
    @Override
    public void doFinalize() {
        // Cancels a check still in flight when UiStorage finalizes this entity, so no later result
        // arrives.
        AppUtils.doCancel(Constants.TASK_TYPE_VERSION_CK);
    }
    
    /**
     * Both fields hold the last result only; handleResult resets them on each reply.
     */
    private String mUpgradeUrl;
    private String mMessage;
    private VersionListener mListener;
}
