package df.web;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 处理Controller的基类
 */
public class BaseController {

	private static Logger log = Logger.getLogger("business");

	/**
	 * 初始化当前线程会话数据
	 */
	static void initThreadData(ServletRequest request) {
		// Only HTTP requests get a session stored; for any other request the thread table keeps no
		// "LocalSession" entry.
		if (request instanceof HttpServletRequest)
			CurrentSession.setSession(((HttpServletRequest) request).getSession());
	}

	/**
	 * 将远程会话保存到远程服务器
	 */
	static boolean saveRemoteSession() {
		RemoteSession rs = getSessionFromLocal();
		if (rs != null) {
			// 交还后从本地线程数据中移除，再次调用时不会重复保存或解锁
			CurrentSession._dataStore.get().remove(strLocalRemoteSessionKey);
			// The flag is cleared before the save, so a session whose save throws is still left
			// marked unmodified.
			if (rs.isModified()) { // 只有在发生了数据更改的情况下才去保存数据
				rs.setUnModified();
				try {
					ShareManager.currentManager().saveData(strRemoteSessionKeyPref + CurrentSession.getRemoteSessionId(),
							rs);
					return true;
				} catch (Exception ex) {
					df.basic.Logger.getLogger().error("保存RemoteSession到远程服务器时出错", ex);
					return false;
				}
			} else { // 没有修改信息时，解锁远程信息
				try {
					ShareManager.currentManager().unlockData(strRemoteSessionKeyPref + CurrentSession.getRemoteSessionId());
					return true;
				} catch (Exception ex) {
					df.basic.Logger.getLogger().error("解锁远程RemoteSession时出错", ex);
					return false;
				}

			}
		}
		// No session was loaded in this request, so nothing was locked and there is nothing to
		// save or unlock; this counts as success.
		return true;
	}

	/**
	 * The remote key is this prefix plus the remote session id, e.g. id "abc" gives
	 * "_sessionPref_abc".
	 */
	static String strRemoteSessionKeyPref = "_sessionPref_";
	static String strLocalRemoteSessionKey = "RemoteSession";

	/**
	 * 获取远程会话，先从本地线程数据中取，没有时再从远程获取
	 */
	public RemoteSession getRemoteSession() {
		RemoteSession rs = getSessionFromLocal();
		// getSessionFromRemote never returns null, so rs is non-null from here on.
		if (rs == null)
			rs = getSessionFromRemote();

		// setSessionId marks the session modified, so a changed id makes saveRemoteSession write
		// the session back.
		if (!CurrentSession.getRemoteSessionId().equals(rs.getSessionID()))
			rs.setSessionId(CurrentSession.getRemoteSessionId());
		return rs;
	}

	static RemoteSession getSessionFromLocal() {
		Object obj = CurrentSession.getData(strLocalRemoteSessionKey);
		// Anything other than a RemoteSession under this key is treated as no session.
		if (obj == null || !(obj instanceof RemoteSession))
			return null;
		return (RemoteSession) obj;
	}

	/**
	 * 从远程获取并锁定会话，不存在时新建，并保存到本地线程数据中
	 */
	static RemoteSession getSessionFromRemote() {
		Object objRemote = null;
		RemoteSession rsRet = null;
		try {
			// The lock taken here is held until saveRemoteSession saves or unlocks after the
			// controller runs.
			objRemote = ShareManager.currentManager().getAndLockData(strRemoteSessionKeyPref + CurrentSession.getRemoteSessionId());
			if (objRemote != null && objRemote instanceof RemoteSession)
				rsRet = (RemoteSession) objRemote;
		} catch (Exception ex) {
			// On failure a new, empty session stands in for this call only: it is not kept in the
			// thread data, so it is never saved over the remote data.
			df.basic.Logger.getLogger().warn("获取远程RemoteSession时出错", ex);
			return new RemoteSession();
		}
		if (rsRet == null) { // 如果不存在，就建立之
			rsRet = new RemoteSession();
			rsRet.setSessionId(CurrentSession.getRemoteSessionId());
		}
		// Cached in the thread data, so later calls in the same request reuse it and do not lock
		// again until saveRemoteSession hands it back.
		CurrentSession.setData(strLocalRemoteSessionKey, rsRet);

		return rsRet;
	}

	/**
	 * 直接得到远程会话的一项属性，注意：该属性会被排他锁定
	 * 
	 * @param key
	 * @return
	 */
	public Object getRemoteData(String key) {
		Object objRet = null;
		try {
			// saveRemoteSession only releases the session key, not locks taken on keys passed
			// here.
			objRet = ShareManager.currentManager().getAndLockData(key);
		} catch (Exception ex) {
			df.basic.Logger.getLogger().warn("获取远程自定义数据时出错", ex);
			objRet = null;
		}
		return objRet;
	}

	/**
	 * 设置远程会话ID，最好只在新建立一个会话时使用本方法
	 * 
	 * @param remoteSessionId
	 */
	public void setRemoteSessionId(String remoteSessionId) {
		CurrentSession.setRemoteSessionId(remoteSessionId);
	}

	/**
	 * 直接得到远程会话ID
	 */
	public String getRemoteSessionId() {
		return CurrentSession.getRemoteSessionId();
	}

	/**
	 * 保存远程会话的一项属性
	 * 
	 * @param key
	 * @param val
	 */
	public void saveRemoteData(String key, Object val) {
		try {
			ShareManager.currentManager().saveData(key, val, 0);
		} catch (Exception ex) {
			df.basic.Logger.getLogger().warn("保存远程自定义数据时出错", ex);
		}
	}

	/**
	 * 执行一条远程命令
	 * 
	 * @param cmd
	 * @param pa
	 * @return
	 * @throws Exception
	 */
	public Object executeCommand(String cmd, Object pa) throws Exception {
		return ShareManager.currentManager().executeCmd(cmd, pa);
	}

	/**
	 * 得到日志对象
	 * 
	 * @return 对象
	 */
	public Logger getLogger() {
		return log;
	}
}
