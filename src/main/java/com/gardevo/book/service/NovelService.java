/*
 * Bound service that talks to clients through a Messenger whose handler, built in onCreate,
 * dispatches on the message's event code. A sign-up message stores the sender's reply Messenger
 * and answers it. A request message carries a DataUnit whose opcode picks the work: answering a
 * sign-up or deleting every cached novel. Replies go back through notifyData as response messages,
 * so nothing is sent before a client signs up, and only the latest client to sign up gets replies.
 */
package com.gardevo.book.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.gardevo.book.cache.CacheManager;
import com.gardevo.utils.Logger;

/**
 * 电子书统一服务类
 *
 */

public class NovelService extends Service {

    private Messenger mMessenger;
    /**
     * Reply target set by the most recent sign-up message; null until then.
     */
    private Messenger mReceiver;

    @Override
    public void onCreate() {
        Logger.log("PushService Created");
        doInit();
    }

    @Override
    public void onDestroy() {
        Logger.log("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStart(Intent aIntent, int aStartId) {
        Logger.log("onStart aStartId : " + aStartId);
        super.onStart(aIntent, aStartId);
    }

    /**
     * Null units and unknown opcodes are ignored.
     */
    private void processMsg(DataUnit aParam) {
        if (aParam != null) {
            switch (aParam.mOpCode) {
                case ServConfig.HI_OPCODE_SIGNUP: {
                    {
                        Logger.log("Sign up successfully");
                        this.notifyData(aParam, ServConfig.HI_OPCODE_CODE);
                    }

                }
                break;
                case ServConfig.HI_OPCODE_DEL_NOVELS: {
                    Logger.log("Delete all novels.");
                    this.delAllNovels();
                }
                break;
            }
        }
    }

    /**
     * Puts the unit in obj and the code in arg1 of a response message; a failed send is logged and
     * dropped.
     */
    private void notifyData(DataUnit aUnit, int nErrCode) {
        if (aUnit != null && this.mReceiver != null) {
            Message pMessage = null;
            try {
                pMessage = Message.obtain(null, ServConfig.HI_EVENT_RESPONSE);
                pMessage.arg1 = nErrCode;
                pMessage.obj = aUnit;
                this.mReceiver.send(pMessage);
            } catch (RemoteException aException) {
                Logger.log(aException.toString());
                aException.printStackTrace();
            }
        }
    }

    private void delAllNovels() {
        Logger.log("NovelService.delAllNovels");
        CacheManager lInstance = CacheManager.getInstance(this.getApplicationContext());
        if (lInstance != null) {
            lInstance.removeAllNovel();
        }
        // The reply is sent even when no cache manager was available, so the client cannot tell
        // whether anything was removed.
        DataUnit lDataUnit = DataUnit.getUnit(ServConfig.HI_OPCODE_DEL_NOVELS, false);
        notifyData(lDataUnit, ServConfig.HI_OPCODE_CODE);
    }

    private void doInit() {
        // The Handler takes the looper of the thread running onCreate, so messages are handled one
        // at a time on that thread.
        mMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message aMessage) {
                switch (aMessage.what) {
                    case ServConfig.HI_EVENT_SIGNUP: {
                        mReceiver = aMessage.replyTo;
                        DataUnit pDataUnit = DataUnit.getUnit(ServConfig.HI_OPCODE_SIGNUP, false);
                        processMsg(pDataUnit);
                    }
                    break;
                    case ServConfig.HI_EVENT_REQUEST: {
                        // The object must already be a DataUnit; processMsg ignores a null one.
                        DataUnit pDataUnit = (DataUnit) aMessage.obj;
                        processMsg(pDataUnit);
                    }
                    break;
                    default:
                        super.handleMessage(aMessage);
                        break;
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        return mMessenger != null ? mMessenger.getBinder() : null;
    }
}
