package com.gardevo.book.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.gardevo.book.framework.UiStorage;
import com.gardevo.book.framework.UiStorage.Entity;
import com.gardevo.book.service.DataUnit;
import com.gardevo.book.service.ServConfig;
import com.gardevo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class NovelBridge  implements Entity {

	private static final String INTENT_TAG = "com.gardevo.book.service.NovelService";

	// Sender of novel service.
	private Messenger mSender;

	/**
	 * Singleton.
	 */
	public static NovelBridge getInstance() {
		NovelBridge pBridge;
		// The bridge is kept in UiStorage, so later calls reuse the same instance and its queue
		// until UiStorage finalizes it.
		Entity pEntity = UiStorage.getEntity(NovelBridge.class);
		if (null == pEntity) {
			pBridge = new NovelBridge();
			UiStorage.setEntity(pBridge);
		} else {
			pBridge = (NovelBridge) pEntity;
		}
		return pBridge;
	}

	@Override
	public void doFinalize() {
		// Only unbinds when a context was found at construction and a bind was made; doFinalize is
		// the teardown hook UiStorage calls on stored entities.
		if (null != mContext && mBound) {
			mContext.unbindService(mConnection);
		}
	}

	public interface ResponseObserver {
		public void onResponse(int aCode, DataUnit aUnit);
	}

	public void setObserver(ResponseObserver aObserver) {
		mObserver = aObserver;
	}

	public void doSignup() {
		Logger.log("NovelBridge.doSignup");
		if (null != mContext && !mConnected) {
			mBound = true;
			mContext.bindService(getIntent(), mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public boolean delAllNovels() {
		Logger.log("Send request for deleting all novels.");
		DataUnit pParam = DataUnit.getUnit(ServConfig.HI_OPCODE_DEL_NOVELS, true);
		postIt(pParam);

		return true;
	}

	/**
	 * The unit is queued even while unbound; sendNext does nothing until onServiceConnected has
	 * set mSender.
	 */
	private void postIt(DataUnit aParam) {
		if (null != aParam) {
			if (!mConnected) {
				Logger.log("Not connected yet, do signup.");
				doSignup();
			}
			appendUnit(aParam);
			sendNext();
		}
	}

	/**
	 * Sends at most one unit per call; the next one goes out only when a HI_EVENT_RESPONSE reply
	 * arrives, so requests reach the service one at a time in queue order.
	 */
	private void sendNext() {
		if (null != mConnection && null != mSender) {
			DataUnit pUnit = null;
			if (null != mUnits && mUnits.size() > 0) {
				pUnit = mUnits.remove(0);
			}

			if (null != pUnit) {
				try {
					Message pMessage = Message.obtain(null, ServConfig.HI_EVENT_REQUEST);
					pMessage.obj = pUnit;
					mSender.send(pMessage);
				} catch (RemoteException aException) {
					Logger.log(aException.toString());
					aException.printStackTrace();
					mUnits.add(0, pUnit);
				}
			}
		}
	}

	private void appendUnit(DataUnit aUnit) {
		// Only request units are queued, and a unit is dropped if one with the same opcode is
		// already waiting, so repeated calls collapse into one pending request.
		if (null != aUnit && aUnit.mRequest) {
			if (null == mUnits) {
				mUnits = new ArrayList<DataUnit>();
			}
			int nSize = mUnits.size();
			for (int nIdx = 0; nIdx < nSize; nIdx++) {
				DataUnit pUnit = mUnits.get(nIdx);
				if (null != pUnit) {
					if (pUnit.mOpCode == aUnit.mOpCode) {
						return;
					}
				}
			}
			mUnits.add(aUnit);
		}
	}

	private NovelBridge() {
		doInit();
	}

	private void doInit() {
		mContext = UiStorage.getContext();
		mConnected = false;
		mReceiver = new Messenger(new Handler() {
			public void handleMessage(Message aMessage) {
				switch (aMessage.what) {

				case ServConfig.HI_EVENT_RESPONSE:
					DataUnit pUnit = (DataUnit) aMessage.obj;
					if (null != mObserver) {
						// Replies for HI_OPCODE_SIGNUP are not passed to the observer, but they
						// still trigger sending the next queued unit.
						if (ServConfig.HI_OPCODE_SIGNUP != pUnit.mOpCode) {
							Logger.log("Response from Service: " + aMessage.arg1);
							mObserver.onResponse(aMessage.arg1, pUnit);
						}
					}
					sendNext();
					break;
					
				default:
					super.handleMessage(aMessage);
				}
			}
		});
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName aName, IBinder aService) {
				mSender = new Messenger(aService);
				mConnected = true;
				try {
					Message pMessage = Message.obtain(null, ServConfig.HI_EVENT_SIGNUP);
					// The service needs replyTo to answer; without this message no
					// HI_EVENT_RESPONSE replies come back and the queue never advances past the
					// first unit.
					pMessage.replyTo = mReceiver;
					mSender.send(pMessage);
				} catch (RemoteException aException) {
					Logger.log(aException.toString());
					aException.printStackTrace();
					mConnected = true;
				}
			}

			public void onServiceDisconnected(ComponentName aName) {
				// Clearing mSender makes sendNext a no-op until the service is bound again.
				mSender = null;
			}
		};
	}

	private Intent getIntent() {
		// Since Android 5.0 a service intent must be explicit; the service is in this package.
		return new Intent(INTENT_TAG).setPackage(mContext.getPackageName());
	}

	private Messenger mReceiver;
	private ResponseObserver mObserver;
	private List<DataUnit> mUnits;
	private Context mContext;
	private ServiceConnection mConnection;
	private boolean mConnected;
	private boolean mBound;
}
