/*
 * HTTP client with no lasting connection. Each call opens an HttpURLConnection to serviceUrl,
 * POSTs the request as a Java-serialized body, and deserializes the single object in the response.
 * send is the same call followed by the optional callback.
 */
package df.transfer;

import df.basic.Logger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 基于HTTP的客户端，每次调用把序列化的请求对象POST到服务地址，并读取序列化的回应。
 */
public class WebServiceClient implements ITransferClient {
	String serviceUrl;
	ITransferCallback callback;
	public WebServiceClient(String url) {
		this.serviceUrl = url;
	}

	@Override
	public Object sendAndWait(Object dataToSend) throws Exception {
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(serviceUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
			out.writeObject(dataToSend);
			// Closing the object stream completes the request body before getInputStream sends the
			// request and reads the reply.
			out.close();
			// An error status makes getInputStream throw, and that exception is logged and
			// rethrown below.
			ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
			try {
				return in.readObject();
			}finally {
				in.close();
			}
		}catch(Exception e) {
			Logger.getLogger().info("WebServiceClient发送数据时出错:" + e.getMessage());
			throw e;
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

	}

}
