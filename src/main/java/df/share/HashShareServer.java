/*
 * Serves shared key/value requests: Process unpacks a TransferData command, calls the matching
 * get, save, lock, unlock or command method, and writes the result or exception back into the same
 * object. Entries live as StoreData in the IStorageManager given to setStorage, which must happen
 * before requests arrive. A daemon thread started by the constructor asks the store to purge
 * expired entries until stop is called. Locks belong to a client ID and lapse after
 * lockExpireDuration milliseconds.
 */
package df.share;

import df.basic.Debug;

public class HashShareServer extends ShareServer implements Runnable
{
	IStorageManager _store;
	public long lockExpireDuration = 3000; //锁定超时时间,默认三秒
	public long checkExpireDuration= 10000; //检测存储超时时间，默认十秒
	/**
	 * 30 minutes is 1,800,000 ms, used when saveData gets no live duration.
	 */
	long defaultLiveTime = 30 * 60 * 1000;//默认保留data的时间 30分钟
	
	/**
	 * Handshake between stop and run: stop raises blNeedThreadStop, and run answers by setting
	 * blIsThreadStoped before it returns.
	 */
	volatile boolean blIsThreadStoped = true;
	volatile boolean blNeedThreadStop =false;
	
	public HashShareServer()
	{
		this.start();
	}
	public void start()
	{
		if(this.blIsThreadStoped)
		{
			Thread thd = new Thread(this);
			thd.setDaemon(true);
			this.blIsThreadStoped = false;
			this.blNeedThreadStop = false;
			thd.start();	
		}
	}
	
	@Override
	public void run()
	{
		long lastCheckTime = System.currentTimeMillis();
		
		while(true)
		{
			if(this.blNeedThreadStop)
			{
				this.blIsThreadStoped = true;
				return;
			}
			
			// Sweeps once more than checkExpireDuration ms (10 s by default) have passed, then
			// goes straight back to the stop check without sleeping.
			if(System.currentTimeMillis() - lastCheckTime > this.checkExpireDuration)
			{
				if(this._store != null)
				{
					this._store.deleteExpiredData();
					lastCheckTime = System.currentTimeMillis();
				}
				continue;
			}
			try
			{
				// Sleeps in 10 ms steps so a stop request is seen quickly.
				Thread.sleep(10);
			}
			catch(Exception ex)
			{
				
			}
			if(this.blNeedThreadStop)
			{
				this.blIsThreadStoped = true;
				return;
			}
		}
	}

	public void stop()
	{
		this.blNeedThreadStop = true;
		while(!this.blIsThreadStoped)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(Exception ex)
			{
				
			}
		}
	}
	
	@Override
	protected boolean lockData(String clientID, String key) 
	{
		// A missing key counts as locked without creating an entry, so a later saveData by any
		// client succeeds.
		StoreData sd = this.getDataFromStorage(key, false);
		if(sd != null)//已经有对应的key对象存在了
		{
			// Fails while the existing lock is younger than lockExpireDuration, even for its own
			// holder; an older lock is taken over. Example: locked at 10,000 and now 12,500 gives
			// 2,500 ≤ 3,000, so false.
			if(sd.isLocked && System.currentTimeMillis() - sd.lockTime <= this.lockExpireDuration )
			{ return false; }//已经被锁定了
			else //直接锁定
			{
				sd.isLocked =true;
				
				if(sd.canExtendLife)
					sd.lastAccTime = System.currentTimeMillis();
				
				sd.lockClientID = clientID;
				sd.lockTime = System.currentTimeMillis();
				this._store.saveData(key, sd);
				return true;
			}
		}
		else //数据不存在，视为锁定成功
			return true;
	}
	StoreData getDataFromStorage(String key,boolean refreshAccTime)
	{
		Object obj = this._store.getData(key);
		if(obj instanceof StoreData)
		{
			StoreData sd = (StoreData)obj;
			// Only getData passes true, so plain reads extend extendable entries; the lock and
			// save paths refresh lastAccTime themselves.
			if(refreshAccTime)
			{
				if(sd.canExtendLife)//刷新最后的时间
				{
					sd.lastAccTime = System.currentTimeMillis();
					this._store.saveData(key, sd);
				}
			}
			return sd;
		}
		else
			return null;
	}
	@Override
	protected Object executeCmd(String clientID, String cmd,Object data) throws Exception
	{
		// There is no command processor here; every executeCommand request yields null.
		return null;
	}

	@Override
	public void setStorage(IStorageManager storage) 
	{
		this._store = storage;
	}

	@Override
	public IStorageManager getStorage() 
	{
		return this._store;
	}

	
	@Override
	protected Object getData(String clientID, String key) 
	{
		StoreData sd = this.getDataFromStorage(key, true);
		if(sd == null) return null;
		else
			return sd.data;
	}
	
	protected void saveData(String clientID, String key, Object val,long liveDuration,boolean blExtendLife) throws Exception
	{
		StoreData sd = this.getDataFromStorage(key, false);
		if(sd == null)//没数据，直接存储
		{
			sd = new StoreData();
			sd.data = val;
			sd.isLocked = false;
			sd.lastAccTime = System.currentTimeMillis();
			sd.lockTime = 0;
			sd.lockClientID = null;
			sd.liveDuration = liveDuration;
			sd.canExtendLife = blExtendLife;
			this._store.saveData(key, sd);
		}
		else //需要修改的是已存在的数据
		{
			// Allowed when the entry is unlocked or locked by this same client; a lapsed lock held
			// by another client still blocks, since only lockData checks lock age.
			if(!sd.isLocked || sd.isLocked && sd.lockClientID != null && sd.lockClientID.equals(clientID))
			{
				if(sd.canExtendLife)
					sd.lastAccTime = System.currentTimeMillis();
				
				sd.data = val;
				sd.isLocked = false;
				sd.lockClientID = null;
				sd.lockTime = 0;
				this._store.saveData(key, sd);
				// A null value marks the entry for removal: liveDuration 1 makes lastAccTime + 1 ≤
				// now true at the next sweep.
				if(val !=null)
					sd.liveDuration = liveDuration;
				else
					sd.liveDuration = 1; //要删除了，1毫秒就行了
			}
			else
			{
				throw new Exception("该数据被其他客户端锁定无法修改！");
			}
		}
	}

	protected void saveData(String clientID, String key, Object val,long liveDuration) throws Exception
	{
		this.saveData(clientID, key, val, liveDuration, true);
	}
	
	@Override
	protected void saveData(String clientID, String key, Object val) throws Exception 
	{
		this.saveData(clientID, key, val, this.defaultLiveTime);
	}

	@Override
	protected void unlockData(String clientID, String key) throws Exception 
	{
		StoreData sd = this.getDataFromStorage(key, false);
		if(sd == null)//存储的数据已经不存在了
			return;
		else //需要修改的是锁定的数据
		{
			// Same ownership rule as saveData; unlocking an already unlocked entry succeeds.
			if(!sd.isLocked || sd.isLocked && sd.lockClientID != null && sd.lockClientID.equals(clientID))
			{
				if(sd.canExtendLife)
					sd.lastAccTime = System.currentTimeMillis();
				
				sd.isLocked = false;
				sd.lockTime = 0;
				sd.lockClientID = null;
				this._store.saveData(key, sd);
			}
			else
			{
				throw new Exception("该数据被其他客户端锁定无法解锁！");
			}
		}
	}
	
	Object getAndLockData(String clientID, String key) throws Exception 
	{
		boolean bl = this.lockData(clientID, key);
		if(!bl)//锁定不成功
		{
			// Retries every 100 ms for up to twice lockExpireDuration (6,000 ms by default), which
			// is long enough for a held lock to lapse and be taken over.
			long lStart = System.currentTimeMillis();
			while(true)
			{
				if(bl)
					break;
				
				bl = this.lockData(clientID, key);
				if(bl)
					break;
				Thread.sleep(100);
				if(System.currentTimeMillis() - lStart  > this.lockExpireDuration * 2)//超时退出
					break;
			}
		}
		if(bl)
		{
			StoreData sd = this.getDataFromStorage(key, false);
			// A missing key was reported as locked, so this returns null.
			if(sd == null)
				return null;
			else
				return sd.data;
		}
		else
			throw new Exception("无法锁定数据，锁定操作超时");
	}
	@Override
	public Object Process(Object obj) 
	{
		if(obj instanceof TransferData)
		{
			TransferData td = (TransferData)obj;
			td.result =null;
			td.hasError =false ;
			td.error =null;
			try
			{
				// Every command must carry a non-empty Object[] whose first element is the key;
				// other shapes throw here and return as an error.
				Debug.write("HashShareServer处理请求\""+ td.cmd + "\" key:" + ((Object[])td.arg)[0]);
				
				// An unknown command falls through, leaving result null and hasError false.
				switch(td.cmd)
				{
					case "getData":
						td.result=this.getData(td.clientID, (String)((Object[])td.arg)[0]);
						break;
					case "saveData":
                        Object[] objs = (Object[])td.arg;
                        // The argument count picks the overload: 2 uses the default life, 3 adds
                        // liveDuration, and 4 adds canExtendLife; other counts save nothing.
                        if(objs.length == 2)//调用参数只有两个
                            this.saveData(td.clientID, (String)objs[0], objs[1]);
                        else if(objs.length == 3)//有存活时间
                            this.saveData(td.clientID, (String)objs[0], objs[1],
                                    (Long)objs[2]); 
                        else if(objs.length ==4 )//有存活时间和是否延长存活时间
                            this.saveData(td.clientID, (String)objs[0], objs[1],
                                    (Long)objs[2],(Boolean) objs[3]);
						break;
					case "getAndLockData":
						td.result=this.getAndLockData(td.clientID, (String)((Object[])td.arg)[0]);
						break;
					case "executeCommand":
						td.result=this.executeCmd(td.clientID, (String)((Object[])td.arg)[0],((Object[])td.arg)[1]);
						break; 
					case "unlockData":
						this.unlockData(td.clientID, (String)((Object[])td.arg)[0]);
						break; 
				}
			}
			catch(Exception ex)
			{
				td.hasError = true;
				td.error = ex;
				Debug.write("HashShareServer处理客户端请求时出错,",ex);
			}
			return td;
		}
		else
		{
			TransferData td = new TransferData();
			td.hasError =true;
			td.error = new Exception("接收到错误的命令参数");
			Debug.write("HashShareServer接收到错误的命令参数");
			return td;
		}
	}
}
