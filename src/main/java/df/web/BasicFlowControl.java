/*
 * Ties the per-thread CurrentSession table to each request. beforeProcess resets the table,
 * records the start time and binds the HttpSession. finishProcess logs the elapsed time and the
 * database visit count, then resets the table again. afterController and beforeFinish hand the
 * remote session back through BaseController.saveRemoteSession. This controller never vetoes a
 * stage and never replaces the request or response.
 */
package df.web;

import df.basic.Debug;
import df.basic.Logger;

import java.lang.reflect.Method;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WEB处理流程基本控制器。<br>
 * 本类的主要作用是将CurrentSession的处理与WEB处理流程联系起来，并同时完成一些最基本的操作。<br>
 */
public class BasicFlowControl implements IWebProcessController {

	/*
	 * (non-Javadoc)
	 * 
	 * @see df.web.IWebProcessController#beforeProcess(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse)
	 */
	@Override
	public boolean beforeProcess(ServletRequest request, ServletResponse response) {
		// 清空会话数据
		CurrentSession.resetData();

		// 保存开始时间
		CurrentSession.setData("StartTime", System.currentTimeMillis());

		// 初始化当前线程会话数据
		BaseController.initThreadData(request);

		// 始终允许继续执行后续流程代码（即有可能其他流程控制器不允许继续执行）
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see df.web.IWebProcessController#finishProcess(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse)
	 */
	@Override
	public void finishProcess(ServletRequest request, ServletResponse response) {
		Object objStartTime = CurrentSession.getData("StartTime");
		if (objStartTime != null) {
			// beforeProcess stores StartTime as a boxed Long, so this cast unboxes it. For
			// example, a start of 10000 and a current time of 11500 give 1500, which is over 1000,
			// so the line is also written as a warning.
			long lStart = (long) objStartTime; // 开始时间
			long duration = System.currentTimeMillis() - lStart;// 耗时

			if (request instanceof HttpServletRequest) {
				HttpServletRequest req = (HttpServletRequest) request;
				// getRequestURI leaves out the query string, so requests that differ only in
				// parameters log the same address.
				String reqUrl = req.getHeader("host") + req.getRequestURI();
				Debug.write("处理请求\"" + reqUrl + "\"耗时(毫秒)：" + duration + ", 数据库访问次数：" + CurrentSession.getDatabaseVisitTimes());
				if (duration > 1000) // 超过一秒钟，记录到警告日志中
					Logger.getLogger()
							.warn("处理请求\"" + reqUrl + "\"耗时(毫秒)：" + duration + ", 数据库访问次数：" + CurrentSession.getDatabaseVisitTimes());
			}
		}

		// 重置当前处理线程会话数据
		CurrentSession.resetData();
	}

	@Override
	public boolean beforeController(HttpServletRequest req, HttpServletResponse res, Object controller, Method method) {
		return true;
	}

	@Override
	public void afterController(HttpServletRequest req, HttpServletResponse res, Object controller, Method method) {
		// saveRemoteSession returns true when no remote session was fetched during the request, so
		// only a failed save or unlock leads to an error status.
		boolean success = BaseController.saveRemoteSession();
		if (!success) { // 保存远程会话失败
			try {
				// A failed save is reported as status 500; an exception from sendError, such as on
				// an already committed response, is ignored.
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void beforeFinish(HttpServletRequest req, HttpServletResponse res, Object controller, Method method, Exception exception) {
		// afterController is skipped when the controller throws; the session is saved or unlocked here
		BaseController.saveRemoteSession();
	}

	@Override
	public ServletRequest getRequest(ServletRequest oriReq) {
		// Null tells WebProcess to keep the request it passed in; getResponse below returns null
		// for the same reason.
		return null;
	}

	@Override
	public ServletResponse getResponse(ServletResponse oriRes) {
		return null;
	}

	@Override
	public void destroy() {
	}

	@Override
	public String getName() {
		// The name appears in log output, so it has to stay on one line.
		return "BaseController 流程支持类";
	}
}
