/*
 * Holds an ordered list of IWebProcessController instances and sends each request stage to all of
 * them in list order, through the single shared instance. Each controller call is wrapped, so an
 * exception is logged as a warning and the loop moves on. beforeProcess and beforeController stop
 * at the first controller that returns false. getRequest and getResponse pass each controller the
 * result of the one before. The other stages always reach every controller. Spring handlers are
 * reduced to their bean and method before being passed on.
 */
package df.web;

import df.basic.Logger;
import df.web.processcontrol.PageCacheControl;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;

/**
 * 本类的功能是控制某一通用处理流程，此类中的方法在http请求的任意阶段都能执行
 * 
 */
public class WebProcess {

	/**
	 * 添加一个处理流程控制器到处理流程中
	 * 
	 * @param controller
	 *            流程控制器
	 */
	public static void addProcessController(IWebProcessController controller) {
		single.addController(controller);
	}

	/**
	 * 从处理流程中删除处理控制器
	 * 
	 * @param controller
	 *            流程控制器
	 */
	public static void removeProcessController(IWebProcessController controller) {
		single.removeController(controller);
	}

	/**
	 * The constructor is private, so the static helpers and DFFilter all share this instance,
	 * created when the class loads.
	 */
	public static WebProcess single = new WebProcess();

	/**
	 * Copy-on-write, so request threads iterating the list see a fixed snapshot while controllers
	 * are added or removed.
	 */
	CopyOnWriteArrayList<IWebProcessController> processControllers;

	public void addController(IWebProcessController controller) {
		if (controller == null) // 不允许添加空对象
			return;

		// The lock makes the contains check and the add one step, so two threads adding the same
		// controller cannot both insert it.
		synchronized (processControllers) {
			if (!processControllers.contains(controller)) // 该Controller不在集合内
				processControllers.add(controller);
		}
	}

	public void removeController(IWebProcessController controller) {
		if (controller == null) // 不允许操作空对象
			return;

		synchronized (processControllers) {
			if (processControllers.contains(controller)) // 该Controller在集合内
				processControllers.remove(controller);
		}
	}

	private WebProcess() {
		processControllers = new CopyOnWriteArrayList<IWebProcessController>();
		// BasicFlowControl goes first, so in every stage it runs before PageCacheControl. For
		// example, the thread table is reset and the session bound before PageCacheControl's
		// beforeProcess runs.
		processControllers.add(new BasicFlowControl()); // 缺省添加的基本流程控制
		processControllers.add(new PageCacheControl()); // 缺省添加页面缓存方法
	}

	/**
	 * 依次交由各流程控制器调整请求对象
	 * 
	 * @param oriReq
	 * @return
	 */
	public ServletRequest getRequest(ServletRequest oriReq) {
		ServletRequest ret = oriReq;
		ServletRequest svtemp = null;
		for (IWebProcessController ctl : processControllers) {
			try {
				// Each controller receives the result of the one before, and null keeps the
				// current object. For example, if the first returns null and the second returns a
				// wrapper W, W is returned.
				svtemp = ctl.getRequest(ret);
				if (svtemp != null)
					ret = svtemp;
				svtemp = null;
			} catch (Exception ex) {
				Logger.getLogger().warn("在处理流程控制器\"" + ctl.getClass().getName() + ".getRequest\"方法时出错.", ex);
			}
		}
		return ret;
	}

	public ServletResponse getResponse(ServletResponse oriRes) {
		ServletResponse ret = oriRes;
		ServletResponse svtemp = null;
		for (IWebProcessController ctl : processControllers) {
			try {
				svtemp = ctl.getResponse(ret);
				if (svtemp != null)
					ret = svtemp;
				svtemp = null;
			} catch (Exception ex) {
				Logger.getLogger().warn("在处理流程控制器\"" + ctl.getClass().getName() + ".getResponse\"方法时出错.", ex);
			}
		}
		return ret;
	}

	/**
	 * 释放资源
	 */
	public void destroy() {
		Logger.getLogger().debug("开始释放流程处理控制资源WebProcess");
		for (IWebProcessController ctl : processControllers) {
			try {
				ctl.destroy();
			} catch (Exception ex) {
				Logger.getLogger().warn("在处理流程控制器\"" + ctl.getClass().getName() + ".destroy\"方法时出错.", ex);
			}
		}
		Logger.getLogger().debug("WebProcess资源释放资源完成");
	}

	/**
	 * 挨个调用所有已加载的处理控制器的beforeProcess方法
	 * 
	 * @param request
	 *            请求数据
	 * @param response
	 *            回应数据
	 * @return 如果所有方法都返回true，则本方法返回值为TRUE，否则返回FALSE，即只要有一个控制器不允许继续进行，就返回FALSE
	 */
	public boolean beforeProcess(ServletRequest request, ServletResponse response) {
		boolean blRet = true;
		for (IWebProcessController ctl : processControllers) {
			try {
				blRet = ctl.beforeProcess(request, response);
				// A controller that throws is logged and counted as allowing the request, because
				// blRet still holds true from the earlier controllers.
				if (!blRet) // 当前一个方法不允许继续执行，就不再继续执行后面的内容
					return blRet;
			} catch (Exception ex) {
				Logger.getLogger().warn("在处理流程控制器\"" + ctl.getClass().getName() + ".beforeProcess\"方法时出错.", ex);
			}
		}
		return blRet;
	}

	public void finishProcess(ServletRequest request, ServletResponse response) {
		for (IWebProcessController ctl : processControllers) {
			try {
				// Every controller runs here even if an earlier one threw, so each gets its chance
				// to reset its per-request state.
				ctl.finishProcess(request, response);
			} catch (Exception ex) {
				Logger.getLogger().warn("在处理流程控制器\"" + ctl.getClass().getName() + ".finishProcess\"方法时出错.", ex);
			}
		}
	}

	/**
	 * Nothing is set up here; controllers are registered by the constructor and addController.
	 */
	public void init() {

	}

	public void beforeFinish(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		for (IWebProcessController ctl : processControllers) {
			try {
				// ex is the exception Spring reports for the request, or null, and it is passed
				// unchanged to each controller.
				ctl.beforeFinish(request, response, getController(handler), getMethod(handler), ex);
			} catch (Exception e) {
				Logger.getLogger().warn("在处理流程控制器\"" + ctl.getClass().getName() + ".beforeFinish\"方法时出错.", e);
			}
		}
	}

	public void afterController(HttpServletRequest req, HttpServletResponse res, Object controller) throws Exception {
		for (IWebProcessController ctl : processControllers) {
			try {
				ctl.afterController(req, res, getController(controller), getMethod(controller));
			} catch (Exception ex) {
				Logger.getLogger().warn("在处理流程控制器\"" + ctl.getClass().getName() + ".afterController\"方法时出错.", ex);
			}
		}
	}

	public boolean beforeController(HttpServletRequest req, HttpServletResponse res, Object controller) throws Exception {
		boolean blRet = true;
		for (IWebProcessController ctl : processControllers) {
			try {
				blRet = ctl.beforeController(req, res, getController(controller), getMethod(controller));
				if (!blRet) // 当前一个方法不允许继续执行，就不再继续执行后面的内容
					return blRet;
			} catch (Exception ex) {
				Logger.getLogger().warn("在处理流程控制器\"" + ctl.getClass().getName() + ".beforeController\"方法时出错.", ex);
			}
		}
		return blRet;
	}

	Object getController(Object handler) {
		// Only Spring HandlerMethod handlers carry a bean and a method; any other handler yields
		// null here and in getMethod.
		if (handler != null && handler instanceof HandlerMethod) {
			HandlerMethod hm = (HandlerMethod) handler;
			return hm.getBean();
		}
		return null;
	}

	Method getMethod(Object handler) {
		if (handler != null && handler instanceof HandlerMethod) {
			HandlerMethod hm = (HandlerMethod) handler;
			return hm.getMethod();
		}
		return null;
	}
}
