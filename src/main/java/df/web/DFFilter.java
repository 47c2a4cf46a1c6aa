/*
 * Connects the servlet container and Spring MVC to the WebProcess singleton. As a Filter it wraps
 * the whole chain in beforeProcess and finishProcess. As a HandlerInterceptor it forwards
 * preHandle, postHandle and afterCompletion to beforeController, afterController and beforeFinish.
 * Every stage runs only if the class is registered both as a filter and as an interceptor.
 */
package df.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 默认DF框架的简单使用，<br>
 * 
 */
public class DFFilter implements Filter, HandlerInterceptor {
	@Override
	public void destroy() {
		WebProcess.single.destroy();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		ServletRequest req = WebProcess.single.getRequest(request);
		ServletResponse rep = WebProcess.single.getResponse(response);
		if (req == null)
			req = request;
		if (rep == null)
			rep = response;
		// Controllers may swap in wrapped objects, and this same pair goes to beforeProcess, the
		// chain and finishProcess.
		boolean run = WebProcess.single.beforeProcess(req, rep);
		try {
			if (run)
				chain.doFilter(req, rep);
		} finally {
			// Called even when the chain was skipped or threw, so thread data is reset in all cases.
			WebProcess.single.finishProcess(req, rep);
		}
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		WebProcess.single.init();
	}

	@Override
	public void afterCompletion(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
		WebProcess.single.beforeFinish(request, response, handler, ex);
	}

	@Override
	public void postHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler,
			ModelAndView modelAndView) throws Exception {
		WebProcess.single.afterController(request, response, handler);
	}

	@Override
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		// If any controller returns false, Spring does not invoke the handler.
		return WebProcess.single.beforeController(request, response, handler);
	}

}
