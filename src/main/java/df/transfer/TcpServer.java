/*
 * Socket server whose accept thread starts a daemon reader thread for each connection and tracks
 * the open sockets in connections. Each reader deserializes {id, data} requests and queues them on
 * ThreadPool, so replies on one connection can return out of order and are matched by id on the
 * client. close shuts the listener, which ends the accept loop, and then closes the tracked
 * sockets.
 */
package df.transfer;

import df.basic.Debug;
import df.basic.Logger;
import df.basic.ThreadPool;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 基于Socket的服务端。<br>
 * 1.每个连接由单独的后台线程依次读取Java序列化的请求对象{请求编号,数据}；<br>
 * 2.每个请求交给线程池中的业务处理类处理，回应{请求编号,结果}，因此同一连接上的多个请求可以同时处理；
 */
public class TcpServer implements ITransferServer {
	IServerProcessor proc;
	ServerSocket server;
	ArrayList<Socket> connections = new ArrayList<Socket>();
	int _port;
	boolean _isOpened = false;
	public TcpServer(int port) {
		this._port = port;
	}
	public boolean isOpened() {
		return _isOpened;
	}

	@Override
	public void setProcObj(IServerProcessor procObj) {
		this.proc = procObj;
	}

	@Override
	public IServerProcessor getProcObj() {
		return this.proc;
	}

	@Override
	public void close() {
		if(_isOpened) {
			try {
				_isOpened = false;
				server.close();
				synchronized (connections) {
					for(Socket sk : connections)
						sk.close();
					connections.clear();
				}
				Debug.write("关闭端口：" + this._port + " 上的TcpServer！");
			}catch(Exception e) {
				Logger.getLogger().warn("关闭TcpServer时出错！", e);
			}
		}
	}

	@Override
	public void open() {
		if(_isOpened) return;
		try {
			ServerSocket ss = new ServerSocket(_port);
			server = ss;
			_isOpened = true;
			startThread(() -> accept(ss));
			Debug.write("在端口:" + this._port + " 上打开TCP服务端");
		}catch(Exception e) {
			Logger.getLogger().error("打开TCP服务器时出错",e);
		}
	}

	/**
	 * Daemon threads do not keep the JVM alive; TcpClient also uses this helper for its reader
	 * thread.
	 */
	static void startThread(Runnable run) {
		Thread thd = new Thread(run);
		thd.setDaemon(true);
		thd.start();
	}

	void accept(ServerSocket ss) {
		while(true) {
			try {
				Socket sk = ss.accept();
				synchronized (connections) {
					connections.add(sk);
				}
				startThread(() -> serve(sk));
			}catch(Exception e) { //服务已关闭
				return;
			}
		}
	}

	void serve(Socket sk) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(sk.getOutputStream());
			// The header is flushed first, since both sides block in the ObjectInputStream
			// constructor until the other side's header arrives.
			out.flush();
			ObjectInputStream in = new ObjectInputStream(sk.getInputStream());
			while(true) {
				Object[] req = (Object[])in.readObject();
				ThreadPool.QueueTask(() -> answer(out, req));
			}
		}catch(Exception e) {
			Debug.write("TcpServer的连接已断开:" + e);
		}
		synchronized (connections) {
			connections.remove(sk);
		}
		try {
			sk.close();
		}catch(Exception e) {
		}
	}

	void answer(ObjectOutputStream out, Object[] req) {
		Object ret;
		try {
			if(proc == null)
				ret = new Exception("服务端没有对应的业务处理类，请调用TcpServer.setProcObj方法设置业务处理类");
			else
				ret = proc.Process(req[1]);
		}catch(Exception e) {
			// The exception is sent back as the result value, so TcpClient completes the future
			// with it and the caller receives it as a return value.
			ret = e;
		}
		try {
			// Pool tasks share one stream per connection, so writes are serialized on it to keep
			// each reply's bytes whole.
			synchronized (out) {
				out.writeObject(new Object[] { req[0], ret });
				out.flush();
				out.reset();
			}
		}catch(Exception e) {
			Logger.getLogger().info("TcpServer回应数据时出错:" + e.getMessage());
		}
	}
}
