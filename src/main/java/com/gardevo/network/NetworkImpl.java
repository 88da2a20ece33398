package com.gardevo.network;

/**
 * One transport. sendTask runs the request on the calling thread and reports it once through the
 * TaskObserver given to the implementation.
 */
public interface NetworkImpl {

	int getProtocol();

	void sendTask(NetTask aTask);

	/**
	 * NetworkAgent calls this under its lock from a thread other than the one in sendTask.
	 */
	void doCancel();
}
