/*
 * Holds one ShareClient for the process, and every currentManager call returns that same instance.
 */
package df.web;

import df.share.ShareClient;

/**
 * 共享管理对象，提供远程数据共享，及远程相关方面的处理方法
 * 
 */
public class ShareManager {

	static ShareClient _shareClient = new ShareClient();

	/**
	 * 得到当前共享客户端管理类
	 * 
	 * @return 共享客户端管理对象实例
	 */
	public static ShareClient currentManager() {
		return _shareClient;
	}
}
