/*
 * Base layout for the parts of the main page. Messages sent to its own handler are unpacked and
 * passed to handleMessage(id, op, obj), which this class leaves empty. notifyParent forwards
 * events to the handler given in initMainParams. requestImage queues a network task with this view
 * as observer. After onActivite registers the view with CoverProvider, each cover that arrives
 * triggers a refresh message.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.gardevo.book.cache.CoverProvider;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.Constants;
import com.gardevo.book.features.MainPage;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.views.adapter.NovelAdapter;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;

public class MainPartView extends RelativeLayout implements NetTask.IObserver,
		NovelAdapter.AdapterGuarder, CoverProvider.ResponseListener {

	protected Handler mHandler;
	public Handler mParentHandler;

	public MainPartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The handler is created in the constructor, so it runs on the thread that built the view,
		// usually the UI thread.
		mHandler = new AsyncHandler(this);
	}

	public void initMainParams(Handler pHandler) {
		mParentHandler = pHandler;
	}

	/**
	 * Does nothing until initMainParams has supplied a parent handler.
	 */
	public void notifyParent(int opt, Object aObj) {
		if (mParentHandler != null) {
			Message msg = Message.obtain();
			msg.what = opt;
			msg.obj = aObj;
			mParentHandler.sendMessage(msg);
		}
	}

	@Override
	public void handleResult(byte[] aData, int aType, int aErrCode) {
	}

	@Override
	public void notifyData(byte[] data, int type, int errCode) {

	}

	public void requestImage(String aUrl) {
		NetTask aTask = AppUtils
				.obtainTask(aUrl, Constants.HTTP_PORT,
						Constants.TASK_TYPE_NOVEL_IMG, NetConfig.PROTOCOL_HTTP,
						NetConfig.HTTP_GET, this);
		// When no task can be built, the request is dropped without any error.
		if (aTask != null) {
			AppUtils.addTask(aTask);
		}
	}

	@Override
	public void onNovelItemClick(Novel aNovel) {
	}

	@Override
	public void onCoverResponse(String coverId, Bitmap aBitmap) {
		// ask the view to refresh after a cover image arrived
		Message aMsg = Message.obtain();
		// Posted to this view's own handler, so the refresh reaches handleMessage with
		// MSG_REFRESH_LIST as id and TASK_TYPE_NOVEL_IMG as op code on the handler's thread.
		aMsg.what = MainPage.MSG_REFRESH_LIST;
		aMsg.arg1 = Constants.TASK_TYPE_NOVEL_IMG;
		mHandler.sendMessage(aMsg);
	}

	public void onActivite() {
		CoverProvider.getInstance().setResponseListener(this);
	}

	/**
	 * Receives what, arg1 and obj from the handler; arg2 is never passed on.
	 */
	public void handleMessage(int nMessageId, int nOpCode, Object aObject) {

	}

	private final class AsyncHandler extends Handler {
		private MainPartView mMainView;

		public AsyncHandler(MainPartView aView) {
			mMainView = aView;
		}

		@Override
		public void handleMessage(Message msg) {
			// Routes every message back to the owning view, turning Message fields into plain
			// arguments.
			mMainView.handleMessage(msg.what, msg.arg1, msg.obj);
		}
	}
}
