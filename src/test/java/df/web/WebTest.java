/*
 * Drives the Pages controller through MockMvc, with one DFFilter used as both servlet filter and
 * handler interceptor. Checks per-thread CurrentSession data, request-time logging, the order of
 * IWebProcessController hooks, remote sessions kept per HTTP session in the share server, remote
 * data and commands, and page caching per parameter set. Pages answer in plain text so bodies
 * compare as strings. Tests that swap the default InvokeServer processor restore it in finally,
 * since it is shared across tests.
 */
package df.web;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.util.WebUtils;

import df.basic.Probe;
import df.share.HashShareServer;
import df.share.ShareStoreTest;
import df.share.StoreData;
import df.transfer.IServerProcessor;
import df.transfer.InvokeServer;

/**
 * DFFilter as a web app joins it: added as servlet filter and as Spring MVC interceptor.
 */
public class WebTest {
	@Controller
	public static class Pages extends BaseController {
		@RequestMapping("/info")
		public void info(HttpServletResponse res) throws Exception {
			CurrentSession.increaseDatabaseVisitTimes();
			CurrentSession.increaseDatabaseVisitTimes();
			// Answers, comma separated: session id, whether StartTime is set, database visit
			// count, remote session id, and whether the response is wrapped in ResponseWraper.
			res.getWriter().write(CurrentSession.getSession().getId() + "," + (CurrentSession.getData("StartTime") != null)
					+ "," + CurrentSession.getDatabaseVisitTimes() + "," + getRemoteSessionId() + "," + (WebUtils.getNativeResponse(res, ResponseWraper.class) != null));
		}

		@RequestMapping("/count")
		public void count(HttpServletResponse res, String id) throws Exception {
			if (id != null)
				setRemoteSessionId(id);
			RemoteSession session = getRemoteSession();
			Integer count = (Integer) session.getAttribute("count");
			count = count == null ? 1 : count + 1;
			session.setAtrribute("count", count);
			res.getWriter().write(count.toString());
		}

		@RequestMapping("/broken")
		public void broken() {
			// Changes the remote session and then throws, so tests can see whether the change is
			// kept and the lock released.
			getRemoteSession().setAtrribute("count", 10);
			throw new IllegalStateException("boom");
		}

		@RequestMapping("/peek")
		public void peek(HttpServletResponse res) throws Exception {
			res.getWriter().write(String.valueOf(getRemoteSession().getAttribute("count")));
		}

		@RequestMapping("/data")
		public void data(HttpServletResponse res) throws Exception {
			// Reads before saving, so the first call answers null and the next one the saved
			// value.
			Object saved = getRemoteData("shared");
			saveRemoteData("shared", "saved");
			res.getWriter().write(saved + "," + executeCommand("echo", "x"));
		}

		@Cache(cacheDuration = 2000)
		@RequestMapping("/time")
		public void time(HttpServletResponse res) throws Exception {
			res.getWriter().write(String.valueOf(System.nanoTime()));
		}

		/**
		 * ignoreParameter gives one cache entry for all parameters; any delegates to time, so both
		 * pages write a nanoTime stamp.
		 */
		@Cache(ignoreParameter = true)
		@RequestMapping("/any")
		public void any(HttpServletResponse res) throws Exception {
			time(res);
		}
	}

	/**
	 * Static so every test instance shares one filter, while JUnit builds a fresh WebTest and
	 * MockMvc for each test.
	 */
	static DFFilter filter = new DFFilter();
	MockMvc mvc = MockMvcBuilders.standaloneSetup(new Pages()).addFilters(filter).addInterceptors(filter).build();

	String page(String uri, MockHttpSession session) throws Exception {
		MockHttpServletRequestBuilder request = get(uri);
		if (session != null)
			request.session(session);
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	String page(String uri) throws Exception {
		return page(uri, null);
	}

	@Test
	public void filterSetsUpThreadDataAndLogsTheRequestTime() throws Exception {
		Probe log = new Probe();
		MockHttpSession session = new MockHttpSession();
		try {
			String id = session.getId();
			// The remote session id is expected to equal the HTTP session id, with two database
			// visits counted during the request.
			assertEquals(id + ",true,2," + id + ",true", page("/info", session));
			assertTrue(log.logged("/info\"耗时(毫秒)："));
			assertTrue(log.logged("数据库访问次数：2"));
			// StartTime is cleared on the test thread once the request ends.
			assertNull(CurrentSession.getData("StartTime"));
		} finally {
			log.close();
		}
	}

	static class Recorder implements IWebProcessController {
		List<String> calls = new CopyOnWriteArrayList<String>();
		boolean allowProcess = true, allowController = true;

		public boolean beforeProcess(ServletRequest request, ServletResponse response) {
			calls.add("beforeProcess");
			return allowProcess;
		}

		public void finishProcess(ServletRequest request, ServletResponse response) {
			calls.add("finishProcess");
		}

		public boolean beforeController(HttpServletRequest req, HttpServletResponse res, Object controller, Method method) {
			calls.add("beforeController " + method.getName());
			return allowController;
		}

		public void afterController(HttpServletRequest req, HttpServletResponse res, Object controller, Method method) {
			calls.add("afterController");
		}

		public void beforeFinish(HttpServletRequest req, HttpServletResponse res, Object controller, Method method, Exception exception) {
			calls.add("beforeFinish");
		}

		public ServletRequest getRequest(ServletRequest oriReq) {
			return null;
		}

		public ServletResponse getResponse(ServletResponse oriRes) {
			return null;
		}

		public void destroy() {
		}

		public String getName() {
			return "recorder";
		}
	}

	@Test
	public void processControllersAreCalledInOrderAndFalseStopsWhatFollows() throws Exception {
		Recorder recorder = new Recorder();
		WebProcess.addProcessController(recorder);
		MockHttpSession session = new MockHttpSession();
		try {
			assertEquals("1", page("/count", session));
			assertEquals("[beforeProcess, beforeController count, afterController, beforeFinish, finishProcess]",
					recorder.calls.toString());
			recorder.allowController = false;
			// A false from beforeController skips the controller, so the body is empty and the
			// count is not raised.
			assertEquals("", page("/count", session));
			recorder.allowController = true;
			recorder.allowProcess = false;
			recorder.calls.clear();
			// A false from beforeProcess skips the whole request; only finishProcess still runs.
			assertEquals("", page("/count", session));
			assertEquals("[beforeProcess, finishProcess]", recorder.calls.toString());
		} finally {
			WebProcess.removeProcessController(recorder);
		}
		// After removal the count reads 2, showing both refused calls left the stored count at 1.
		assertEquals("2", page("/count", session));
	}

	@Test
	public void remoteSessionIsKeptPerSession() throws Exception {
		MockHttpSession first = new MockHttpSession(), second = new MockHttpSession();
		assertEquals("1", page("/count", first));
		assertEquals("2", page("/count", first));
		assertEquals("1", page("/count", second));
		assertEquals("1", page("/count"));
		assertEquals("2", page("/peek", first));
		HashShareServer store = (HashShareServer) InvokeServer.Default().getProcObj();
		// Remote sessions are stored under a prefix plus the HTTP session id and are not left
		// locked once the request is done.
		StoreData remote = (StoreData) store.getStorage().getData("_sessionPref_" + first.getId());
		assertFalse(remote.isLocked);
		// Passing first's id from the second session continues first's count: 2 plus one.
		assertEquals("3", page("/count?id=" + first.getId(), second));
	}

	@Test
	public void remoteSessionIsReleasedWhenTheControllerThrowsAndKeptWhenItsReadFails() throws Exception {
		MockHttpSession session = new MockHttpSession();
		assertEquals("1", page("/count", session));
		try {
			page("/broken", session);
			fail();
		} catch (Exception e) {
		}
		HashShareServer store = (HashShareServer) InvokeServer.Default().getProcObj();
		assertFalse(((StoreData) store.getStorage().getData("_sessionPref_" + session.getId())).isLocked);
		// The 10 set before the throw was kept, so this call counts 11.
		assertEquals("11", page("/count", session));

		AtomicBoolean failed = new AtomicBoolean();
		// Only the first processor call throws; later ones pass through to the store.
		InvokeServer.Default().setProcObj(obj -> {
			if (failed.compareAndSet(false, true))
				throw new IllegalStateException("down");
			return store.Process(obj);
		});
		try {
			// With the first read failing, the page counts from 1, and that count is not stored:
			// the session still holds 11, so the next call gives 12.
			assertEquals("1", page("/count", session));
		} finally {
			InvokeServer.Default().setProcObj(store);
		}
		assertEquals("12", page("/count", session));
	}

	@Test
	public void remoteDataAndCommandGoToTheShareServer() throws Exception {
		ShareManager.currentManager(); // its client starts the local share server first
		IServerProcessor local = InvokeServer.Default().getProcObj();
		HashShareServer commands = ShareStoreTest.commandServer();
		InvokeServer.Default().setProcObj(commands);
		try {
			// The command server answers executeCommand with the command and argument joined by a
			// space.
			assertEquals("null,echo x", page("/data"));
			assertEquals("saved,echo x", page("/data"));
		} finally {
			InvokeServer.Default().setProcObj(local);
			commands.stop();
		}
	}

	@Test
	public void cachedPageIsServedWithinItsDurationPerParameter() throws Exception {
		String first = page("/time?p=1");
		assertEquals(first, page("/time?p=1"));
		assertNotEquals(first, page("/time?p=2"));
		// A 60-character value makes a long cache key; repeated and altered requests check that
		// such keys still keep parameter sets apart.
		String longValue = new String(new char[60]).replace('\0', 'x');
		String hashed = page("/time?p=" + longValue);
		assertEquals(hashed, page("/time?p=" + longValue));
		assertNotEquals(hashed, page("/time?p=" + longValue + "y"));
		String any = page("/any?p=1");
		assertEquals(any, page("/any?p=2"));
		// Waits past the 2000 ms cache duration, so the stamp must be new.
		Thread.sleep(2100);
		assertNotEquals(first, page("/time?p=1"));
	}
}
