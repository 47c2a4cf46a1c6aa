/*
 * Serves page HTML from a shared store for controller methods carrying a Cache annotation whose
 * value is true. beforeController builds a key from host, URI and optionally parameters; a live
 * entry is written straight to the response and the method returns false. On a miss it marks the
 * ResponseWraper made by getResponse with the key and duration. finishProcess then stores the
 * buffered HTML as a four-element record and flushes the output. getCache treats any malformed or
 * expired record as a miss.
 */
package df.web.processcontrol;

import df.basic.Debug;
import df.basic.Logger;
import df.web.Cache;
import df.web.IWebProcessController;
import df.web.ResponseWraper;
import df.web.ShareManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 此类用于实现页面缓存
 */
public class PageCacheControl implements IWebProcessController {
	/**
	 * One digest is shared by all instances, so hashing in getRequestParamKey is done under a lock
	 * on it.
	 */
	static MessageDigest mdg;
	static {
		try {
			mdg = MessageDigest.getInstance("md5");
		} catch (Exception e) {
		}
	}
	/**
	 * Prefixed onto each key so page entries are kept apart from other data in the ShareManager
	 * store.
	 */
	static String cachePrefix = "_page_Cache_";

	@Override
	public String getName() {
		return "页面缓存控制器";
	}

	@Override
	public boolean beforeProcess(ServletRequest request, ServletResponse response) {
		return true;
	}

	@Override
	public ServletRequest getRequest(ServletRequest oriReq) {
		return null;
	}

	@Override
	public ServletResponse getResponse(ServletResponse oriRes) {
		if (oriRes instanceof HttpServletResponse) {
			// The wrapper buffers output so finishProcess can read the HTML before it is sent;
			// non-HTTP responses get null.
			return new ResponseWraper((HttpServletResponse) oriRes);
		}
		return null;
	}

	@Override
	public void finishProcess(ServletRequest request, ServletResponse response) {
		if (response instanceof ResponseWraper) {
			ResponseWraper rw = (ResponseWraper) response;
			if (rw.blNeedCache) {
				String strHtml = rw.getResponseString();
				// 此代码用于保存缓存数据
				try {
					ShareManager.currentManager().getAndLockData(cachePrefix + rw.cacheKey);
					// Record layout is marker, duration in milliseconds, start time, HTML;
					// getCache accepts only this exact shape.
					ShareManager.currentManager()
							.saveData(cachePrefix + rw.cacheKey,
									new Object[] { "cache", Long.valueOf(rw.cacheDuration), System.currentTimeMillis(), strHtml });
				} catch (Exception ex) {
					Logger.getLogger().info("保存缓存数据到远程时出错", ex);
				}
			}
			// Runs whether or not the page was cached, so buffered output is always sent.
			rw.writeAll();
		}
	}

	@Override
	public void beforeFinish(HttpServletRequest req, HttpServletResponse res, Object requestParams, Method method,
			Exception exception) {
	}

	@Override
	public void afterController(HttpServletRequest req, HttpServletResponse res, Object requestParams, Method method) {
	}

	@Override
	public boolean beforeController(HttpServletRequest req, HttpServletResponse res, Object requestParams,
			Method method) {
		if (method != null) {
			res.setContentType("text/html;charset=UTF-8");
			Cache ch = method.getAnnotation(Cache.class);
			if (ch != null) {
				if (ch.value()) {
					String requestKey = getRequestParamKey(req, ch.ignoreParameter());
					String cacheHtml = getCache(requestKey);
					if (cacheHtml != null) {
						try {
							res.getWriter().write(cacheHtml);
							Debug.write("从缓存中获取数据回应请求：" + req.getHeader("host") + req.getRequestURI() + " 成功.");
							return false;
						} catch (IOException e) {
							// If the cached HTML cannot be written, the controller runs normally
							// instead.
							return true;
						}
					}
					// Only a ResponseWraper can carry the cache settings; otherwise the page is
					// served but not stored.
					if (res instanceof ResponseWraper) {
						ResponseWraper wrap = (ResponseWraper) res;
						wrap.blNeedCache = true;
						wrap.cacheDuration = ch.cacheDuration();
						wrap.cacheKey = requestKey;
					}
				}
			}
			return true;
		}
		return true;
	}

	@Override
	public void destroy() {
	}

	HashMap<String, String> cacheMap = new HashMap<>();

	String getCache(String key) {
		try {
			Object obj = ShareManager.currentManager().getData(cachePrefix + key);
			if (obj == null) {
				return null;
			}
			if (!(obj instanceof Object[])) {
				return null;
			}
			Object[] objs = (Object[]) obj;
			if (objs.length != 4) {
				return null;
			}
			if (!String.valueOf(objs[0]).equals("cache")) {
				return null;
			}
			// A wrongly typed element throws ClassCastException, caught below as a miss.
			long duration = (Long) objs[1];
			long startTime = (Long) objs[2];
			String html = (String) objs[3];
			// Example: duration 60000 and start 1000 expire once the clock passes 61000.
			if (duration + startTime < System.currentTimeMillis()) {
				return null;
			}
			return html;
		} catch (Exception e) {
			return null;
		}
	}

	String getRequestParamKey(HttpServletRequest req, boolean ignoreParameter) {
		StringBuffer sb = new StringBuffer();
		// Gives keys such as "host/path;" followed by "name=value;" for the first value of each
		// parameter.
		sb.append(req.getHeader("host")).append(req.getRequestURI());
		sb.append(";");
		if (!ignoreParameter) {
			Map<String, String[]> params = req.getParameterMap();
			Set<String> keys = params.keySet();
			for (String str : keys) {
				sb.append(str);
				sb.append("=");
				sb.append(params.get(str)[0]);
				sb.append(";");
			}
		}
		String strTemp = null;
		// Keys under 50 characters are used as-is; longer ones become a 32-character hex MD5.
		if (sb.length() < 50) {
			return sb.toString();
		}
		try {
			byte[] btsori = sb.toString().getBytes("UTF-8");
			byte[] btsMd5;
			// the shared digest is not thread-safe
			synchronized (mdg) {
				btsMd5 = mdg.digest(btsori);
			}
			sb.setLength(0);
			for (int i = 0; i < btsMd5.length; i++) {
				// Shifting left 24 then unsigned right 24 maps the signed byte to 0-255, so -1
				// becomes "ff"; single digits get a leading zero.
				strTemp = Integer.toHexString(btsMd5[i] << 24 >>> 24);
				if (strTemp.length() == 1) {
					sb.append("0");
					sb.append(strTemp);
				} else {
					sb.append(strTemp);
				}
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
}
