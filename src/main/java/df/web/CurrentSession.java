/*
 * Keeps one Hashtable per thread for request-scoped data: the bound HttpSession under
 * LocalSession, the start time, a database visit counter and any values callers store. On a fresh
 * thread the ThreadLocal holds no table, so resetData must run before the other accessors.
 * BasicFlowControl calls it at the start and end of each request, so pooled threads do not carry
 * data into the next request.
 */
package df.web;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * 当前会话对象
 * 
 */
public class CurrentSession {

	/**
	 * 当前会话数据（HttpSession或类似对象）
	 */
	// 这里直接弄线程缓存，每次在处理请求前都先设置好 LocalSession 的值即可
	static ThreadLocal<Hashtable<String, Object>> _dataStore = new ThreadLocal<Hashtable<String, Object>>();

	static void resetData() {
		// This installs a new table rather than clearing the old one.
		_dataStore.set(new Hashtable<String, Object>());
	}

	static void setSession(HttpSession session) {
		Hashtable<String, Object> ht = _dataStore.get();
		ht.put("LocalSession", session);
	}

	/**
	 * 获得当前线程的会话数据
	 * 
	 * @return 当前线程的会话对象
	 */
	public static HttpSession getSession() {
		Hashtable<String, Object> ht = _dataStore.get();
		Object obj = ht.get("LocalSession");
		if (obj != null)
			return (HttpSession) obj;
		return null;
	}

	public static void setData(String key, Object val) {
		Hashtable<String, Object> ht = _dataStore.get();
		ht.put(key, val);
	}

	public static Object getData(String key) {
		Hashtable<String, Object> ht = _dataStore.get();
		return ht.get(key);
	}

	private static String _databaseVisitKey = "fe640f58-0dd6-48a6-8b94-5ea6e6aa6680"; // 本域名下数据库访问次数存储数据键

	/**
	 * 记录一次数据库访问次数
	 */
	public static void increaseDatabaseVisitTimes() {
		Hashtable<String, Object> ht = _dataStore.get();
		// Unlike the other accessors, this one tolerates a thread that has no table yet and simply
		// counts nothing.
		if (ht == null)
			return;

		Object obj = ht.get(_databaseVisitKey);
		int visitTimes = 0;

		// The count is kept as a boxed Integer. When the key is absent the first call stores 1,
		// and the next call stores 2.
		if (obj != null)
			visitTimes = (int) obj;
		visitTimes++;
		ht.put(_databaseVisitKey, visitTimes);
	}

	/**
	 * 获得本次访问中访问数据库的次数
	 * 
	 * @return
	 */
	public static int getDatabaseVisitTimes() {
		Hashtable<String, Object> ht = _dataStore.get();
		Object obj = ht.get(_databaseVisitKey);
		int visitTimes = 0;

		if (obj != null)
			visitTimes = (int) obj;
		return visitTimes;
	}

	/**
	 * 设置远程会话ID，最好只在新建立一个会话时使用本方法
	 * 
	 * @param sessionId
	 */
	public static void setRemoteSessionId(String sessionId) {
		Hashtable<String, Object> ht = _dataStore.get();
		Object obj = ht.get("LocalSession");
		HttpSession session = (HttpSession) obj;
		session.setAttribute("MapSessionID", sessionId);
	}

	/**
	 * 得到远程会话ID
	 */
	public static String getRemoteSessionId() {
		Hashtable<String, Object> ht = _dataStore.get();
		Object obj = ht.get("LocalSession");
		HttpSession session = (HttpSession) obj;
		Object objret = session.getAttribute("MapSessionID");
		if (objret != null)
			return (String) objret;
		// When no remote id has been set, this falls back to the HttpSession id, so by default the
		// two ids are the same.
		return session.getId();
	}

}
