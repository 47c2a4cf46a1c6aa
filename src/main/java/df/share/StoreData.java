package df.share;

public class StoreData  
{
	public Object data;
	public long lastAccTime;//最后一次访问的时间
	
	public boolean isLocked;//锁定基本对象
	public String lockClientID;//锁定的客户端ID
	public long lockTime;//锁定的时间
	
	public long liveDuration;//数据存储的时间长度，当lastAccTime + liveDuration <= now时，会释放此对象；
	public boolean canExtendLife =true;//访问数据时，是否刷新lastAccTime
}
