/*
 * Checks the store as two clients see it: overwrite, delete by saving null, lock ownership, lock
 * expiry, expiry cleaning with or without read extension, and custom commands. Setup takes the
 * HashShareServer behind the default InvokeServer, and teardown stops it after each test. Tests
 * shorten its cleaner and lock intervals to keep waits short.
 */
package df.share;

import static df.basic.Probe.waitFor;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import df.transfer.InvokeClientManager;
import df.transfer.InvokeServer;

/**
 * The share store on the in-process transport, as ShareManager gets it: each ShareClient starts
 * the local server through ClientFactory.getClientByCfg, so both clients share the last one.
 */
public class ShareStoreTest {
	ShareClient a, b;
	HashShareServer server;

	@Before
	public void start() {
		a = new ShareClient();
		b = new ShareClient();
		server = (HashShareServer) InvokeServer.Default().getProcObj();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Runs an action that must fail and compares the exception's message exactly; finishing
	 * normally fails the test.
	 */
	static void refused(String message, Action action) {
		try {
			action.run();
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	interface Action {
		void run() throws Exception;
	}

	@Test
	public void saveReadOverwriteAndDeleteByNull() throws Exception {
		server.checkExpireDuration = 50;
		a.saveData("k", "v");
		assertEquals("v", b.getData("k"));
		b.saveData("k", "w");
		assertEquals("w", a.getData("k"));
		a.saveData("k", null);
		assertNull(b.getData("k"));
		// The storage entry may linger until the cleaner, set to check every 50 ms, drops it, so
		// the test polls for that.
		waitFor(() -> server.getStorage().getData("k") == null);
		assertNull(a.getData("never saved"));
	}

	@Test
	public void lockedDataIsKeptFromOtherClients() throws Exception {
		a.saveData("k", "v");
		assertEquals("v", a.getAndLockData("k"));
		refused("该数据被其他客户端锁定无法修改！", () -> b.saveData("k", "x"));
		refused("该数据被其他客户端锁定无法解锁！", () -> b.unlockData("k"));
		a.unlockData("k");
		b.saveData("k", "x");
		assertEquals("x", a.getAndLockData("k"));
		// Saving by the lock holder releases the lock, which is why b can save right after.
		a.saveData("k", "y");
		b.saveData("k", "z");
		assertEquals("z", a.getData("k"));
	}

	@Test
	public void lockHeldByAnotherIsTakenOnceItLapses() throws Exception {
		server.lockExpireDuration = 300;
		a.saveData("k", "v");
		a.getAndLockData("k");
		long start = System.currentTimeMillis();
		// b's lock request waits until a's 300 ms lock lapses, then takes the lock, so a is
		// refused afterwards.
		assertEquals("v", b.getAndLockData("k"));
		assertTrue(System.currentTimeMillis() - start >= 250);
		refused("该数据被其他客户端锁定无法修改！", () -> a.saveData("k", "x"));
	}

	@Test
	public void cleanerDropsDataUnlessReadingExtendsItsLife() throws Exception {
		server.checkExpireDuration = 50;
		// All three entries get a 1000 ms life: reading the first extends it, the false flag keeps
		// the second fixed, and 0 means no expiry.
		a.saveData("extended", "v", 1000);
		a.saveData("fixed", "v", 1000, false);
		a.saveData("kept", "v", 0);
		long end = System.currentTimeMillis() + 1600;
		while (System.currentTimeMillis() < end) {
			assertEquals("v", a.getData("extended"));
			b.getData("fixed");
			Thread.sleep(100);
		}
		// After 1600 ms of reads every 100 ms, only the fixed entry has outlived its 1000 ms; the
		// extended one drops only once reading stops.
		assertNull(a.getData("fixed"));
		waitFor(() -> server.getStorage().getData("extended") == null);
		assertEquals("v", a.getData("kept"));
	}

	/**
	 * A server with its own command processor, which answers from the command's arguments.
	 */
	public static HashShareServer commandServer() {
		HashShareServer commands = new HashShareServer() {
			@Override
			protected Object executeCmd(String clientID, String cmd, Object data) {
				return cmd + " " + data;
			}
		};
		commands.setStorage(new HashMapStorageManager());
		return commands;
	}

	@Test
	public void executeCommandAnswersFromTheServersProcessor() throws Exception {
		HashShareServer commands = commandServer();
		InvokeServer.Default().setProcObj(commands);
		assertEquals("add 1", a.executeCmd("add", 1));
		commands.stop();
		TransferData answer = (TransferData) new InvokeClientManager().sendAndWait("not a request");
		assertTrue(answer.hasError);
	}
}
