/*
 * Abstract base plugged into the transfer layer as an IServerProcessor; every operation takes the
 * caller's client ID so subclasses can enforce per-client locks, and storage is injected via
 * setStorage.
 */
package df.share;

import df.transfer.IServerProcessor;

public abstract class ShareServer implements  IServerProcessor
{
	protected abstract Object getData(String clientID, String key); 
	
	protected abstract void saveData(String clientID, String key, Object val) throws Exception;

	protected abstract boolean lockData(String clientID, String key);
	
	protected abstract void unlockData(String clientID, String key) throws Exception;
	
	protected abstract Object executeCmd(String clientID, String cmd,Object data) throws Exception;

	public abstract void setStorage(IStorageManager storage);
	
	public abstract IStorageManager getStorage();
}
