/*
 * Session wrapper over WebServiceClient, built from a service URL. open does nothing because each
 * request opens its own HTTP connection, and send passes the synchronous reply to the callback.
 */
package df.transfer;

public class WSClientManager implements IClientManager {
	WebServiceClient client;
	public WSClientManager(String serviceUrl) {
		client = new WebServiceClient(serviceUrl);
	}

	@Override
	public Object sendAndWait(Object dataToSend) throws Exception {
		return client.sendAndWait(dataToSend);
	}

	@Override
	public void send(Object dataToSend, ITransferCallback callback) throws Exception {
		Object objret = client.sendAndWait(dataToSend);
		callback.call(objret);

	}

	@Override
	public void close() {
		client.close();

	}

	@Override
	public void open() {

	}

}
