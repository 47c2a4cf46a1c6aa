/*
 * Builds IClientManager objects for the in-process, RMI, TCP and HTTP transports. getClientByCfg
 * installs a HashShareServer with HashMapStorageManager storage as the processor of
 * InvokeServer.Default() and returns an in-process manager, while getClientManager picks a
 * transport by class name.
 */
package df.transfer;

import df.basic.Logger;
import df.share.HashMapStorageManager;
import df.share.HashShareServer;

public class ClientFactory {
	public static IClientManager getClientByCfg() {
		try {
			initLocalServer();
			return new InvokeClientManager();
		}catch(Exception ex) {
			// Any failure, including one from initLocalServer, is swallowed and reported as null.
			return null;
		}
	}
	static void initLocalServer() {
		HashShareServer hss = new HashShareServer();
		hss.setStorage(new HashMapStorageManager());
		InvokeServer.Default().setProcObj(hss);
	}
	
	/**
	 * 获取一个客户端链接。
	 * @param clientType 客户端类型
	 * @param clientPara 创建客户端连接时所使用的参数
	 * @return 一个客户端链接管理对象。
	 */
	public static IClientManager getClientManager(String clientType,Object ...clientPara  ) {
		// clientType must be a fully qualified class name such as "df.transfer.TcpClientManager".
		// RMI and TCP read clientPara[0] as the host String and clientPara[1] as an Integer port,
		// and WS reads clientPara[0] as the service URL.
		if(InvokeClientManager.class.getName().equals(clientType)) {
			return new InvokeClientManager();
		}else if(RmiClientManager.class.getName().equals(clientType)) {
			String hostip = (String)clientPara[0];
			int hostport = (Integer)clientPara[1];
			try {
				return new RmiClientManager(hostip, hostport);
			}catch(Exception e) {
				Logger.getLogger().warn("创建Rmi客户端时出错，可能是参数错误",e);
				return null;
			}
		}else if(TcpClientManager.class.getName().equals(clientType)) {
			return new TcpClientManager((String)clientPara[0], (Integer)clientPara[1]);
		}else if(WSClientManager.class.getName().equals(clientType)) {
			return new WSClientManager((String)clientPara[0]);
		}
		return null;
	}
}
