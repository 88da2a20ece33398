/*
 * Implements NetTask.IObserver by forwarding both callbacks unchanged to protected abstract
 * methods that subclasses provide.
 */
package com.gardevo.network;

public abstract class AbsNetTaskObserver implements NetTask.IObserver {
	
    @Override
    public void notifyData(byte[] aBlock, int nCurrent, int nTotal) {
    	notifyTheData(aBlock, nCurrent, nTotal);
    }
    
    @Override
    public void handleResult(byte[] aData, int aType, int aErrCode) {
    	handleTheResult(aData, aType, aErrCode);
    }
    
    protected abstract void notifyTheData(byte[] aBlock, int nCurrent, int nTotal);
    protected abstract void handleTheResult(byte[] aData, int aType, int aErrCode);
}
