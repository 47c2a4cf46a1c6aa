package example;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import df.web.DFFilter;

/**
 * Starts embedded Jetty on port 8080 (or the system property "port") with HTTP sessions on,
 * DFFilter as servlet filter on /*, and a Spring MVC DispatcherServlet over ExampleConfig, which
 * adds DFFilter as interceptor.
 */
public class ExampleServer {
	public static void main(String[] args) throws Exception {
		Server server = new Server(Integer.getInteger("port", 8080));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addFilter(new FilterHolder(new DFFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
		spring.register(ExampleConfig.class);
		context.addServlet(new ServletHolder(new DispatcherServlet(spring)), "/");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
