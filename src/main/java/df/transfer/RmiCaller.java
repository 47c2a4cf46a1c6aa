/*
 * Remote object exported through UnicastRemoteObject on a fixed port (3334 by default). It runs
 * each incoming call through the processor that RmiServer assigns.
 */
package df.transfer;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

class RmiCaller extends UnicastRemoteObject implements IRmiCaller{
	private static final long serialVersionUID = -7378275481625569165L;
	IServerProcessor proc;
	public RmiCaller() throws RemoteException {
		super(3334);
	}
	RmiCaller(int port) throws RemoteException {
		super(port); 
}
	
	@Override
	public Object call(Object obj) throws RemoteException {
		if(proc == null) {
			// This is thrown rather than returned, so the client's call fails with a
			// RemoteException.
			throw new RemoteException("没有找到业务处理类,请调用RmiServer.setProcObj设置业务处理类。");
		}
		return proc.Process(obj);
	}

	
	public void setProcObj(IServerProcessor procObj) {
		proc = procObj;
		
	}

	
	public IServerProcessor getProcObj() {
		return proc;
	}

}
