package com.gardevo.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs tasks one at a time, in the order added (higher priority first), on one worker thread that
 * is started by addTask and ends when the queue is empty. Results are delivered on that thread.
 * The lock is never held while a task is sent or an observer is called, because observers add
 * and cancel tasks from their callbacks.
 */
public class NetworkAgent implements TaskObserver {

	private static final int POOL_SIZE = 8;

	private final LinkedList<NetTask> mQueue = new LinkedList<NetTask>();
	private final ArrayList<NetTask> mPool = new ArrayList<NetTask>();
	private NetworkImpl mHttpImpl;
	private NetworkImpl mHttpsImpl;
	private NetworkImpl mHttpCltImpl;
	private Thread mWorker;
	private NetTask mCurTask;
	private NetworkImpl mCurImpl;
	// Kept here under the lock, since NetTask's own flag is not safe across threads.
	private boolean mCurCanceled;
	private boolean mStopped;

	/**
	 * Never null: a pooled task is reused when there is one.
	 */
	public NetTask obtainTask(String aHost, int aPort, int aType,
			int aProtocol, int aMethod, NetTask.IObserver aObserver) {
		NetTask pTask = null;
		synchronized (this) {
			if (!mPool.isEmpty()) {
				// Taken from the end, so no elements shift.
				pTask = mPool.remove(mPool.size() - 1);
			}
		}
		if (pTask != null) {
			pTask.update(aHost, aPort, aType, aProtocol, aMethod, aObserver);
		} else {
			pTask = new NetTask(aHost, aPort, aType, aProtocol, aMethod,
					aObserver);
		}
		// After update, which resets the flag.
		pTask.setRecyclable(true);
		return pTask;
	}

	/**
	 * False when the task is null, its protocol unsupported, or the agent stopped.
	 */
	public synchronized boolean addTask(NetTask aTask) {
		if (aTask == null || mStopped || getImpl(aTask.getProtocol()) == null) {
			return false;
		}
		int nIdx = mQueue.size();
		// Walks back only past lower priorities, so equal priorities keep the order added: a new 3
		// after 5, 3, 3 goes last, and a new 4 goes before both 3s.
		while (nIdx > 0 && mQueue.get(nIdx - 1).getPriority() < aTask.getPriority()) {
			nIdx--;
		}
		mQueue.add(nIdx, aTask);
		// runTasks clears mWorker under this lock before ending, so a task added afterwards starts
		// a new worker and there is never more than one.
		if (mWorker == null) {
			mWorker = new Thread(new Runnable() {
				@Override
				public void run() {
					runTasks();
				}
			}, "NetworkAgent");
			mWorker.start();
		}
		return true;
	}

	/**
	 * Drops the queued tasks of that type and cancels the running one; their results are not
	 * delivered. Type 0 means every task (SettingPage clears the cache with it).
	 */
	public synchronized void doCancel(int aType) {
		Iterator<NetTask> pIter = mQueue.iterator();
		while (pIter.hasNext()) {
			NetTask pTask = pIter.next();
			if (aType == 0 || pTask.getType() == aType) {
				pIter.remove();
				recycle(pTask);
			}
		}
		// The flag makes the running request be cancelled only once.
		if (mCurTask != null && !mCurCanceled
				&& (aType == 0 || mCurTask.getType() == aType)) {
			mCurCanceled = true;
			mCurTask.setCanceled(true);
			mCurImpl.doCancel();
		}
	}

	/**
	 * Cancels everything and refuses new tasks. Does not wait for the running request to end.
	 */
	public synchronized void doStop() {
		mStopped = true;
		// Re-entering the lock here is allowed, since Java monitors are reentrant.
		doCancel(0);
	}

	@Override
	public void onResult(NetTask aTask, byte[] aData, int nErrCode) {
		if (!isDropped(aTask)) {
			aTask.handleResult(aData, aTask.getType(), nErrCode);
		}
	}

	@Override
	public void onNewData(NetTask aTask, byte[] aBlock, int nCurrent, int nTotal) {
		if (!isDropped(aTask)) {
			aTask.handleData(aBlock, nCurrent, nTotal);
		}
	}

	private synchronized boolean isDropped(NetTask aTask) {
		// A callback for a task that is no longer current, or that was cancelled, is dropped.
		return aTask != mCurTask || mCurCanceled;
	}

	private void runTasks() {
		while (true) {
			NetTask pTask;
			NetworkImpl pImpl;
			synchronized (this) {
				if (mStopped || mQueue.isEmpty()) {
					mWorker = null;
					return;
				}
				pTask = mQueue.removeFirst();
				// Non-null: addTask only queues tasks whose protocol has an implementation.
				pImpl = getImpl(pTask.getProtocol());
				mCurTask = pTask;
				mCurImpl = pImpl;
				mCurCanceled = false;
			}
			// Outside the lock, because the request blocks and its callbacks may call addTask or
			// doCancel.
			pImpl.sendTask(pTask);
			synchronized (this) {
				mCurTask = null;
				mCurImpl = null;
				// Recycled only after sendTask returns, so no callback sees a cleared task.
				recycle(pTask);
			}
		}
	}

	/**
	 * One instance per protocol, made on first use. HttpCltImpl reports protocol 1 too, so the
	 * task's protocol picks the instance.
	 */
	private NetworkImpl getImpl(int nProtocol) {
		switch (nProtocol) {
		case NetConfig.PROTOCOL_HTTP:
			if (mHttpImpl == null) {
				mHttpImpl = new HttpImpl(this);
			}
			return mHttpImpl;
		case NetConfig.PROTOCOL_HTTPS:
			if (mHttpsImpl == null) {
				mHttpsImpl = new HttpsImpl(this);
			}
			return mHttpsImpl;
		case NetConfig.PROTOCOL_HTTPCLT:
			if (mHttpCltImpl == null) {
				mHttpCltImpl = new HttpCltImpl(this);
			}
			return mHttpCltImpl;
		default:
			return null;
		}
	}

	private void recycle(NetTask aTask) {
		if (aTask.isRecyclable()) {
			aTask.clear();
			// Beyond eight pooled tasks, a cleared task is left to the garbage collector.
			if (mPool.size() < POOL_SIZE) {
				mPool.add(aTask);
			}
		}
	}
}
