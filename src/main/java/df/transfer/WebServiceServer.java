/*
 * HTTP server built on the JDK HttpServer. It answers requests under _path ("/" by default) by
 * deserializing the body, running it through the processor, and writing back the serialized
 * result. Exchanges run as ThreadPool tasks, so requests are processed concurrently. open and
 * close are guarded by _isOpened.
 */
package df.transfer;

import df.basic.Debug;
import df.basic.Logger;
import df.basic.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 基于HTTP的服务端，使用JDK自带的HttpServer。<br>
 * 每个POST请求的内容是Java序列化的请求对象，交给业务处理类处理后，回应序列化的处理结果；请求在线程池中同时处理。
 */
public class WebServiceServer implements ITransferServer {
	IServerProcessor proc;
	HttpServer server;
	int _port;
	String _path;
	boolean _isOpened = false;
	public WebServiceServer(int port) {
		this(port, "/");
	}
	public WebServiceServer(int port, String path) {
		this._port = port;
		this._path = path;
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
			server.stop(0);
			server = null;
			_isOpened = false;
			Debug.write("关闭端口：" + this._port + " 上的WebServiceServer！");
		}
	}

	@Override
	public void open() {
		if(_isOpened) return;
		try {
			server = HttpServer.create(new InetSocketAddress(_port), 0);
			server.createContext(_path, this::answer);
			// ThreadPool::QueueTask serves as the Executor, so each exchange is handled as a pool
			// task and not on the server's dispatcher thread.
			server.setExecutor(ThreadPool::QueueTask);
			server.start();
			_isOpened = true;
			Debug.write("在端口:" + this._port + " 上打开WebService服务端,路径:" + this._path);
		}catch(Exception e) {
			Logger.getLogger().error("打开WebService服务器时出错",e);
		}
	}

	void answer(HttpExchange exchange) {
		Object ret;
		try {
			Object obj = new ObjectInputStream(exchange.getRequestBody()).readObject();
			if(proc == null)
				ret = new Exception("服务端没有对应的业务处理类，请调用WebServiceServer.setProcObj方法设置业务处理类");
			else
				ret = proc.Process(obj);
		}catch(Exception e) {
			// A deserialization or processor failure becomes the reply body, so the client
			// receives the exception object as its return value.
			ret = e;
		}
		try {
			// The reply is buffered first so that its exact length can be given to
			// sendResponseHeaders, which yields a fixed-length 200 response.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(ret);
			out.close();
			exchange.sendResponseHeaders(200, bytes.size());
			OutputStream os = exchange.getResponseBody();
			bytes.writeTo(os);
			os.close();
		}catch(Exception e) {
			Logger.getLogger().info("WebServiceServer回应数据时出错:" + e.getMessage());
		}
		exchange.close();
	}
}
