/*
 * In-process client that hands each request straight to InvokeServer.Default() on the caller's
 * thread, with no serialization and no connection. Default() lazily creates one shared instance,
 * and send invokes the callback only when one is set.
 */
package df.transfer;

public class InvokeClient implements ITransferClient {
	static InvokeClient _single= null;
	public static InvokeClient Default()
	{
		if(_single == null)
			_single = new  InvokeClient();
		return _single;
	}
	ITransferCallback callback = null;
	@Override
	public Object sendAndWait(Object dataToSend) {
		return InvokeServer.Default().Process(dataToSend);
	}

	@Override
	public void send(Object dataToSend) {
		Object obj = InvokeServer.Default().Process(dataToSend);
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
