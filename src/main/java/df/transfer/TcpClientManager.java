/*
 * Session wrapper over one TcpClient. open connects eagerly, though the client also connects on
 * first use, and send passes the synchronous reply straight to the callback.
 */
package df.transfer;

public class TcpClientManager implements IClientManager {
	TcpClient client;
	public TcpClientManager(String serverip,int serverPort) {
		client = new TcpClient(serverip, serverPort);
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
		client.open();

	}

}
