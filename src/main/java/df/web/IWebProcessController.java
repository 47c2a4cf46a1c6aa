package df.web;

import java.lang.reflect.Method;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 流程控制器接口定义
 */
public interface IWebProcessController {
	/**
	 * 在处理请求开始前调用本方法
	 * 
	 * @param request
	 *            请求数据
	 * @param response
	 *            回应数据
	 * @return 如果返回false，则后续处理将不被系统执行。true-正常处理
	 */
	boolean beforeProcess(ServletRequest request, ServletResponse response);

	/**
	 * 处理完请求后调用本方法
	 * 
	 * @param request
	 *            请求数据
	 * @param response
	 *            回应数据
	 */
	void finishProcess(ServletRequest request, ServletResponse response);

	/**
	 * 在执行Controller的方法之前调用本方法，以便进一步确定Controller的处理细节
	 * 
	 * @param req
	 * @param res
	 * @param controller
	 *            要执行的控制器
	 * @param method
	 *            控制器对象执行的方法
	 * @return 指定是否继续进行处理，返回true将继续处理，返回false，将不会调用系统所选方法
	 */
	boolean beforeController(HttpServletRequest req, HttpServletResponse res, Object controller, Method method);

	/**
	 * 在执行完Controller之后立即调用本方法，注意处理结果并没有发送到客户端，而且这时如果保存一些信息的话，可以保存到最后返回给客户端的内容中，
	 * （写入到流中即可）API更多信息参考HandlerInterceptor相关内容
	 * 
	 * @param req
	 *            HTTP请求数据
	 * @param res
	 *            HTTP回应数据
	 * @param controller
	 *            执行的控制器
	 * @param method
	 *            控制器对象执行的方法
	 */
	void afterController(HttpServletRequest req, HttpServletResponse res, Object controller, Method method);

	/**
	 * 在HTTPRequest处理即将结束阶段调用，可告知处理中是否发生了异常，如果有异常可以对异常及处理过程感兴趣者处理之
	 */
	void beforeFinish(HttpServletRequest req, HttpServletResponse res, Object controller, Method method, Exception exception);

	/**
	 * 本事件调用时，将允许进入类调整ServletRequest的内容。<br>
	 * 本时会在其他处理器的beforeProcess执行之前执行，以便其他处理器关联的API得到请求和回应的新内容
	 * 
	 * @param oriReq
	 *            原有请求数据对象
	 * @return 返回一个新请求数据对象
	 */
	ServletRequest getRequest(ServletRequest oriReq); // 注意调整回传内容

	/**
	 * 本事件调用时，将允许进入类调整ServletResponse的内容。<br>
	 * 本时会在其他处理器的beforeProcess执行之前执行，以便其他处理器关联的API得到请求和回应的新内容
	 * 
	 * @param oriRes
	 *            原有回应数据对象
	 * @return 返回一个新回应数据对象
	 */
	ServletResponse getResponse(ServletResponse oriRes);

	/**
	 * 在控制器被销毁时调用本方法以通知各控制器结束自身的工作，并释放所有资源
	 */
	void destroy();

	/**
	 * 获取本控制器的名称，注意返回值只有一行，因这个字符串将用于日志信息输出
	 * 
	 * @return 本控制器的名称描述
	 */
	String getName();

}
