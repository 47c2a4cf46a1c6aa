/*
 * In-process server that forwards each request to its configured IServerProcessor. Default()
 * lazily creates one shared instance, which ClientFactory and InvokeClient both use.
 */
package df.transfer;

public class InvokeServer implements ITransferServer {
	static InvokeServer _currentServer;
	IServerProcessor proc;
	public static InvokeServer Default()
	{
		if(_currentServer == null) {
			_currentServer = new InvokeServer();
		}
		return _currentServer;
	}
	public InvokeServer()
	{
		
	}
	public Object Process(Object obj)
	{
		if(proc == null) {
			// The exception is returned as the reply value rather than thrown, so callers receive
			// it as ordinary data.
			return new Exception("服务端没有对应的业务处理类，请调用InvokeServer.setProcObj方法设置业务处理类");
		}
		return proc.Process(obj);
	}
	@Override
	public void setProcObj(IServerProcessor procObj) {
		proc = procObj;
	}
	@Override
	public IServerProcessor getProcObj() {
		return proc;
	}
	@Override
	public void close() {
		
	}
	@Override
	public void open() {
		
	}
	
	
	
}
