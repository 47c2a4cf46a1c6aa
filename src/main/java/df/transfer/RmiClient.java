/*
 * RMI client that resolves the object bound as "RemoteCaller" in the registry at
 * serverIp:serverPort and invokes call on it. open performs the lookup through reConnect; the
 * registry handle is cached, while the stub is looked up again on each reconnect. After a failed
 * call the client tries to reconnect, ignores any reconnect error, and rethrows the original
 * exception, so the next call uses the fresh stub.
 */
package df.transfer;

import df.basic.Debug;
import df.basic.Logger;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class RmiClient implements ITransferClient {
	String serverIp;
	int serverPort;
	Registry reg;
	ITransferCallback callback;
	IRmiCaller caller;
	/**
	 * 设置服务端IP地址。
	 * @param ip 要连接到的服务端IP地址
	 */
	public void setServerIp(String ip) {
		serverIp = ip;
	}
	/**
	 * 获取服务端的IP地址
	 * @return
	 */
	public String getServerIp() {
		return this.serverIp;
	}
	/**
	 * 设置服务端连接端口。
	 * @param port 服务端端口号
	 * @throws Exception 端口参数不合法
	 */
	public void setServerPort(int port) throws Exception {
		// Accepts 1 to 65535; for example, 0 or 70000 throw and leave the previous port unchanged.
		if(port >0 && port <= 65535) {
			this.serverPort = port;
		}else {
			throw  new Exception("设置端口参数错误");
		}
	}
	/**
	 * 获取服务端的端口号。
	 * @return
	 */
	public int getServerPort() {
		return this.serverPort;
	}
	@Override
	public Object sendAndWait(Object dataToSend) throws Exception {
		try {
			// caller is set only by reConnect, so open must have succeeded before the first call.
			return caller.call(dataToSend);
		}catch(Exception e) {
			Logger.getLogger().info("RmiClient发送数据时出错:" + e.getMessage());
			try {
				reConnect();
			}catch(Exception ee) {
			}
			
			throw e;
		}
	}

	@Override
	public void send(Object dataToSend) throws Exception {
		try {
			Object obj = caller.call(dataToSend);
			if(callback != null) {
				callback.call(obj);
			}
			
		}catch(Exception e) {
			Logger.getLogger().info("RmiClient发送数据时出错:",e);
			try {
				reConnect();
			}catch(Exception ex) {
				Debug.write("重连失败RMI服务器失败", ex);
			}
			throw e;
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
	private void reConnect() throws RemoteException,NotBoundException {
		// The Registry handle is kept across reconnects, so an ip or port set later does not take
		// effect here.
		if(reg == null) {
			reg = LocateRegistry.getRegistry(this.serverIp, this.serverPort);
		}
		caller = (IRmiCaller)reg.lookup("RemoteCaller");
		
	}
	
	public void open() {
		try {
			reConnect();
			Debug.write("RmiClient成功建立与" + serverIp + ":" + serverPort + " 的连接.");
		}catch(Exception e) {
			Logger.getLogger().error("打开rmi客户端时出错,",e);
		}
		
	}

}
