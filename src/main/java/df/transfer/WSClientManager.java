package df.transfer;

public class WSClientManager implements IClientManager {

	@Override
	public Object sendAndWait(Object dataToSend) {
		return null;
	}

	@Override
	public void send(Object dataToSend, ITransferCallback callback) {

	}

	@Override
	public void close() {

	}

	@Override
	public void open() {

	}

}
