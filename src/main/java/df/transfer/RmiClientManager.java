/*
 * Session wrapper that configures an RmiClient from host and port. The constructor throws when the
 * port is out of range, and send passes the synchronous reply straight to the callback, which must
 * not be null.
 */
package df.transfer;

public class RmiClientManager implements IClientManager {
	RmiClient client;
	public RmiClientManager(String serverip,int serverPort) throws Exception {
		client = new RmiClient();
		client.setServerIp(serverip);
		client.setServerPort(serverPort);
		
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
		if(client!= null) {
			client.close();
		}

	}

	@Override
	public void open() {
		 client.open();

	}

}
