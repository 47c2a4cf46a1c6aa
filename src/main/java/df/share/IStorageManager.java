/*
 * Key/value storage that the share server reads, writes and sweeps for expired entries.
 */
package df.share;

public interface IStorageManager
{
	Object getData(String key);
	
	void saveData(String key,Object val);
	/**
	 * 删除liveDuration > 0 且 lastAccTime+liveDuration <= now的StoreData对应的资源
	 */
	void deleteExpiredData();



}
