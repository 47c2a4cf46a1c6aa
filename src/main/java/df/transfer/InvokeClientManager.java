/*
 * Session wrapper over InvokeClient. sendAndWait uses the shared instance, while send builds a
 * fresh InvokeClient so that each call's callback stays apart from the others.
 */
package df.transfer;

public class InvokeClientManager implements IClientManager {
	@Override
	public Object sendAndWait(Object dataToSend) {
		return InvokeClient.Default().sendAndWait(dataToSend);
	}
	@Override
	public void send(Object dataToSend, ITransferCallback callback) {
		InvokeClient ic = new InvokeClient();
		ic.setCallback(callback);
		ic.send(dataToSend);
	}
	@Override
	public void close() {
		
	}
	@Override
	public void open() {
		
	}

}
