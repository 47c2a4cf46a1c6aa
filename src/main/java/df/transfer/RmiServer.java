/*
 * RMI server that creates a registry on the listen port (3333 by default) and binds an RmiCaller,
 * exported on the work port (3334 by default), under the name "RemoteCaller". The processor is
 * stored here and pushed into the caller both on open and in setProcObj, so it can be replaced
 * while the server runs. open and close are guarded by _isOpened, and failures are logged rather
 * than thrown.
 */
package df.transfer;

import df.basic.Debug;
import df.basic.Logger;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * 1.Java RMI只能基于TCP协议，只要改端口即可；<br>
 * 2.处理数据的IServerProcessor是RmiServer接口，具体实现由具体的服务对象实现；
 */
public class RmiServer implements ITransferServer
 {
	IServerProcessor proc;
	RmiCaller caller;
	Registry reg;
	int _listenPort,_workPort;
	boolean _isOpened = false;
	public RmiServer() {
		_listenPort = 3333;
		_workPort = 3334;
	}
	public RmiServer(int listenPort,int workPort) {
		super();
		this._listenPort = listenPort;
		this._workPort = workPort;
	}
	public boolean isOpened() {
		return _isOpened;
	}
	@Override
	public void setProcObj(IServerProcessor procObj) {
		this.proc = procObj ;
		if(this.caller != null) {
			this.caller.setProcObj(this.proc);
		}
	}

	@Override
	public IServerProcessor getProcObj() {
		return this.proc;
	}

	
	public void setListenPort(int pt) {
		this._listenPort = pt;
		
	}
	public int getListenPort() {
		return this._listenPort;
	}
	public void setWorkPort(int port) {
		this._workPort = port;
	}
	public int getWorkPort() {
		return this._workPort;
	}

	@Override
	public void close() {
		if(_isOpened) {
			try {
			if(reg!= null) {
					reg.unbind("RemoteCaller");
					// Unexporting both the registry and the caller frees both ports, so a later
					// open can create the registry again from reg == null.
					UnicastRemoteObject.unexportObject(reg, true);
					UnicastRemoteObject.unexportObject(caller, true);
				}	
			reg = null;
			caller = null;
			_isOpened=false;
			Debug.write("关闭端口：" + this._listenPort + " 上的RMIServer！");
			}catch(Exception e) {
				Logger.getLogger().warn("关闭RMIServer时出错！", e);
			}
		}

	}

	@Override
	public void open() {
		if(_isOpened) return;
		try {
			if(reg == null) {
				reg = LocateRegistry.createRegistry(_listenPort);
			}
			caller = new RmiCaller(this._workPort);
			caller .setProcObj(proc);
			reg.rebind("RemoteCaller", caller);
			_isOpened = true;
			Debug.write("在端口:" + this._listenPort + " 上打开RMI服务端");
		}catch(Exception e) {
			Logger.getLogger().error("打开RMI服务器时出错",e);
		}
	}

	 
}
