/*
 * A serializable attribute store with a dirty flag. setAtrribute, delAttribute and setSessionId
 * mark it modified. BaseController saves it remotely only when it is modified; otherwise it just
 * unlocks the remote copy.
 */
package df.web;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * 远程会话，用于在远程保存用户会话信息。此类会在远程服务器序列化保存，<br>
 * 因此，保存在其中的对象也必须是可序列化的
 * 
 */
public class RemoteSession implements Serializable {

	private static final long serialVersionUID = -8434927666286151989L;
	Hashtable<String, Object> ht;

	public RemoteSession() {
		ht = new Hashtable<String, Object>();
	}

	public void setAtrribute(String key, Object val) {
		ht.put(key, val);
		blisModified = true;
	}

	/**
	 * Reading does not mark the session modified, so changes made inside a returned object are not
	 * saved unless it is set again.
	 */
	public Object getAttribute(String key) {
		return ht.get(key);
	}

	public void delAttribute(String key) {
		ht.remove(key);
		blisModified = true;
	}

	String _sessionID;

	String getSessionID() {
		return _sessionID;
	}

	void setSessionId(String sessionId) {
		_sessionID = sessionId;
		blisModified = true;
	}

	boolean blisModified = false;

	boolean isModified() {
		return blisModified;
	}

	void setUnModified() {
		blisModified = false;
	}
}
