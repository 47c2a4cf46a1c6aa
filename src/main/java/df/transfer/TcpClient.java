/*
 * Socket client that multiplexes concurrent calls over one connection. Each request goes out as
 * {id, data} with an id from an incrementing counter, and its CompletableFuture is parked in
 * calls. A daemon thread started by reConnect reads {id, result} replies and completes the
 * matching future. The first call opens the connection lazily; drop closes it and fails all
 * pending futures, so a later call reconnects.
 */
package df.transfer;

import df.basic.Debug;
import df.basic.Logger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * 基于Socket的客户端，所有调用共用一个连接。<br>
 * 每个请求带有请求编号，后台线程按编号把服务端的回应交给等待它的调用，因此多个线程可同时调用。
 */
public class TcpClient implements ITransferClient {
	String serverIp;
	int serverPort;
	Socket socket;
	ObjectOutputStream out;
	ITransferCallback callback;
	long lastId = 0;
	ConcurrentHashMap<Long, CompletableFuture<Object>> calls = new ConcurrentHashMap<Long, CompletableFuture<Object>>();

	public TcpClient(String ip, int port) {
		this.serverIp = ip;
		this.serverPort = port;
	}

	@Override
	public Object sendAndWait(Object dataToSend) throws Exception {
		CompletableFuture<Object> answer = new CompletableFuture<Object>();
		try {
			synchronized (this) {
				if(socket == null)
					reConnect();
				// The id is taken and the future registered inside the lock before the write, so a
				// reply cannot arrive for an id that is missing from calls.
				long id = ++lastId;
				calls.put(id, answer);
				out.writeObject(new Object[] { id, dataToSend });
				out.flush();
				// reset clears the stream's back-reference table, so an object that is sent again
				// after a change is written in full and not as a reference.
				out.reset();
			}
		}catch(Exception e) {
			Logger.getLogger().info("TcpClient发送数据时出错:" + e.getMessage());
			close();
			throw e;
		}
		try {
			return answer.get();
		}catch(ExecutionException e) {
			// A failed future carries the exception that was passed to drop; it is unwrapped and
			// rethrown here.
			throw (Exception)e.getCause();
		}
	}

	@Override
	public void send(Object dataToSend) throws Exception {
		Object obj = sendAndWait(dataToSend);
		if(callback != null) {
			callback.call(obj);
		}
	}

	@Override
	public void setCallback(ITransferCallback callbackObject) {
		callback = callbackObject;
	}

	@Override
	public ITransferCallback getCallback() {
		return callback;
	}

	@Override
	public void close() {
		drop(socket, new Exception("TcpClient的连接已关闭"));
	}

	/**
	 * 关闭指定的连接，并让在该连接上等待回应的调用抛出异常。下次调用时重新建立连接。
	 */
	synchronized void drop(Socket sk, Exception reason) {
		// Stale sockets are skipped, so the reader thread of an old connection cannot tear down a
		// newer one.
		if(sk == null || sk != socket)
			return;
		try {
			sk.close();
		}catch(Exception e) {
		}
		socket = null;
		out = null;
		for(CompletableFuture<Object> call : calls.values())
			call.completeExceptionally(reason);
		calls.clear();
	}

	private synchronized void reConnect() throws Exception {
		close();
		Socket sk = new Socket(this.serverIp, this.serverPort);
		try {
			out = new ObjectOutputStream(sk.getOutputStream());
			// The header must be flushed before the input stream is built, because the
			// ObjectInputStream constructor blocks until the peer's header arrives.
			out.flush();
			ObjectInputStream in = new ObjectInputStream(sk.getInputStream());
			socket = sk;
			TcpServer.startThread(() -> receive(sk, in));
		}catch(Exception e) {
			sk.close();
			throw e;
		}
	}

	void receive(Socket sk, ObjectInputStream in) {
		try {
			while(true) {
				Object[] ret = (Object[])in.readObject();
				CompletableFuture<Object> call = calls.remove(ret[0]);
				if(call != null)
					call.complete(ret[1]);
			}
		}catch(Exception e) {
			Debug.write("TcpClient与" + serverIp + ":" + serverPort + " 的连接已断开:" + e);
			drop(sk, e);
		}
	}

	public void open() {
		try {
			reConnect();
			Debug.write("TcpClient成功建立与" + serverIp + ":" + serverPort + " 的连接.");
		}catch(Exception e) {
			Logger.getLogger().error("打开TCP客户端时出错,",e);
		}
	}

}
