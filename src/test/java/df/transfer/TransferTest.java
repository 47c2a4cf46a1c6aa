/*
 * Runs one shared check over the RMI, TCP and web-service transports. serve installs a
 * HashShareServer as the processor and opens the server. client opens a manager from ClientFactory
 * and hands it to a ShareClient. checkAcrossTheWire then covers save, read, lock refusal, a raw
 * send with a replaced processor, and failure after close. Further tests cover an RMI server
 * without a processor and concurrent TCP calls.
 */
package df.transfer;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import df.share.HashMapStorageManager;
import df.share.HashShareServer;
import df.share.ShareClient;

/**
 * Each transport serving a HashShareServer on a free loopback port, reached by ShareClients whose
 * client managers come from ClientFactory.getClientManager.
 */
public class TransferTest {
	/**
	 * Binding port 0 lets the OS choose a free port, which is released when the socket closes so a
	 * server can bind it next.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static HashShareServer serve(ITransferServer server) {
		HashShareServer store = new HashShareServer();
		store.setStorage(new HashMapStorageManager());
		server.setProcObj(store);
		server.open();
		return store;
	}

	static ShareClient client(String type, Object... para) {
		ShareClient client = new ShareClient();
		IClientManager manager = ClientFactory.getClientManager(type, para);
		manager.open();
		client.setTransferClient(manager);
		return client;
	}

	/**
	 * The read after close must throw; any exception counts, and its message is not checked.
	 */
	static void failsOnceClosed(ITransferServer server, ShareClient client) {
		server.close();
		try {
			client.getData("k");
			fail();
		} catch (Exception e) {
		}
	}

	static void checkAcrossTheWire(ITransferServer server, String type, Object... para) throws Exception {
		HashShareServer store = serve(server);
		server.open();
		ShareClient a = client(type, para), b = client(type, para);
		a.saveData("k", "v");
		assertEquals("v", b.getData("k"));
		assertEquals("v", a.getAndLockData("k"));
		try {
			b.saveData("k", "x");
			fail();
		} catch (Exception e) {
			assertEquals("该数据被其他客户端锁定无法修改！", e.getMessage());
		}
		a.saveData("k", "w");
		assertEquals("w", b.getData("k"));

		// Replacing the processor with a lambda shows the transport carries an arbitrary object
		// both ways; the answer is read right after send returns, so the callback must already
		// have run.
		server.setProcObj(obj -> "echo " + obj);
		IClientManager manager = ClientFactory.getClientManager(type, para);
		manager.open();
		AtomicReference<Object> answer = new AtomicReference<Object>();
		manager.send("x", answer::set);
		assertEquals("echo x", answer.get());

		failsOnceClosed(server, a);
		server.close();
		store.stop();
	}

	@Test
	public void rmi() throws Exception {
		int port = freePort();
		// The RMI server takes two ports, and the client is given only the first.
		checkAcrossTheWire(new RmiServer(port, freePort()), RmiClientManager.class.getName(), "127.0.0.1", port);

		port = freePort();
		// Opened with no processor set, so the remote call must fail with RemoteException.
		RmiServer noProcessor = new RmiServer(port, freePort());
		noProcessor.open();
		RmiClient client = new RmiClient();
		client.setServerIp("127.0.0.1");
		client.setServerPort(port);
		client.open();
		try {
			client.send("x"); // the call fails, the reconnect after it succeeds
			fail();
		} catch (RemoteException e) {
		} finally {
			noProcessor.close();
		}
	}

	@Test
	public void tcp() throws Exception {
		int port = freePort();
		checkAcrossTheWire(new TcpServer(port), TcpClientManager.class.getName(), "127.0.0.1", port);
	}

	@Test
	public void webService() throws Exception {
		int port = freePort();
		checkAcrossTheWire(new WebServiceServer(port, "/share"), WSClientManager.class.getName(),
				"http://127.0.0.1:" + port + "/share");
	}

	@Test
	public void tcpCallsFromManyThreadsEachGetTheirOwnAnswerAndReconnect() throws Exception {
		int port = freePort();
		TcpServer server = new TcpServer(port);
		HashShareServer store = serve(server);
		ShareClient client = client(TcpClientManager.class.getName(), "127.0.0.1", port);
		ExecutorService threads = Executors.newFixedThreadPool(8);
		try {
			client.saveData("k", "v");
			client.getAndLockData("k");
			// waits on the server for the lock; the save below must not wait behind it
			Future<Object> waiting = threads.submit(() -> client.getAndLockData("k"));
			Thread.sleep(300);
			client.saveData("k", "x");
			// The waiting lock request gets the value from this save, which released the lock held
			// by the same client.
			assertEquals("x", waiting.get(2, TimeUnit.SECONDS));

			List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
			// Eight threads each write and read back their own key 20 times; an answer delivered
			// to the wrong concurrent call would carry another value and fail the check.
			for (int i = 0; i < 8; i++) {
				String key = "n" + i;
				results.add(threads.submit(() -> {
					for (int j = 0; j < 20; j++) {
						client.saveData(key, key + j);
						if (!(key + j).equals(client.getData(key)))
							return false;
					}
					return true;
				}));
			}
			for (Future<Boolean> result : results)
				assertTrue(result.get(20, TimeUnit.SECONDS));

			failsOnceClosed(server, client);
			// Reopened on the same port; the client must reconnect on its next call without being
			// reopened.
			server.open();
			assertEquals("x", client.getData("k")); // connected again after the failure
		} finally {
			threads.shutdownNow();
			server.close();
			store.stop();
		}
	}
}
