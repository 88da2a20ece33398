package com.gardevo.network;

/**
 * Receives what a NetworkImpl reads: onNewData for each block while the task is notifying, then
 * onResult once at the end.
 */
public interface TaskObserver {

	/**
	 * Called once per task, after all of its onNewData blocks.
	 */
	void onResult(NetTask aTask, byte[] aData, int nErrCode);

	void onNewData(NetTask aTask, byte[] aBlock, int nCurrent, int nTotal);
}
