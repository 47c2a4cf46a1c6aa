/*
 * Stores StoreData entries in an in-memory map; every method is synchronized on the instance, so
 * sweeps and requests never interleave.
 */
package df.share;

import df.basic.Debug;
import df.basic.Logger;

import java.util.HashMap;

public class HashMapStorageManager implements IStorageManager
{
	HashMap<String, StoreData> map = new HashMap<String, StoreData>(); 

	@Override
	public synchronized Object getData(String key) 
	{
		return map.get(key);
	}

	@Override
	public synchronized void saveData(String key, Object val) 
	{
		// A null value deletes the key; any other value must be a StoreData or the cast throws.
		if(val == null)
			map.remove(key);
		else
			map.put(key, (StoreData) val);
	}

	@Override
	public synchronized  void deleteExpiredData() 
	{
		try
		{
			// Copies the keys first so entries can be removed inside the loop.
			Object[] keys = map.keySet().toArray();
			StoreData sdTemp = null;
			long lReleaseCount = 0;
			long now = System.currentTimeMillis();
			for(int i=0;i<keys.length;i++)
			{
				sdTemp = map.get(keys[i]);
				if(sdTemp == null)  continue;
				
				// Example: lastAccTime 1000 with liveDuration 500 expires once now reaches 1500;
				// zero or negative durations never expire.
				if(sdTemp.liveDuration >0 && sdTemp.lastAccTime + sdTemp.liveDuration <= now)
				{
					map.remove(keys[i]);
					lReleaseCount += 1;
					Debug.write("HashMapStorageManager 释放key:\"" + keys[i] + "\"对应的资源");
				}
			}
			if(lReleaseCount > 0) //输出日志
			{
				Debug.write("HashMapStorageManager 释放了" + lReleaseCount + "个存储资源.");
			}
		}
		catch(Exception ex)
		{
			Logger.getLogger().warn("HashMapStorageManager 释放资源是报错", ex);
		}
	}
}
