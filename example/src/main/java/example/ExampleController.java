package example;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import df.web.BaseController;
import df.web.Cache;
import df.web.RemoteSession;

/**
 * Two pages. Both write through response.getWriter(): the page cache keeps what is written to the
 * writer.
 */
@Controller
public class ExampleController extends BaseController {
	/**
	 * Counts the visits of this session in the remote session.
	 */
	@RequestMapping("/count")
	public void count(HttpServletResponse response) throws IOException {
		RemoteSession session = getRemoteSession();
		Integer count = (Integer) session.getAttribute("count");
		count = count == null ? 1 : count + 1;
		session.setAtrribute("count", count);
		response.getWriter().write("<html><body>visits: " + count + "</body></html>\n");
	}

	/**
	 * Served from the page cache for 5 seconds per set of parameters.
	 */
	@Cache(cacheDuration = 5000)
	@RequestMapping("/time")
	public void time(HttpServletResponse response) throws IOException {
		response.getWriter().write("<html><body>time: " + System.currentTimeMillis() + "</body></html>\n");
	}
}
