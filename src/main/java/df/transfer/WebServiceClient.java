package df.transfer;

public class WebServiceClient implements ITransferClient {

	@Override
	public Object sendAndWait(Object dataToSend) {
		return null;
	}

	@Override
	public void send(Object dataToSend)  {

	}

	@Override
	public void setCallback(ITransferCallback callbackObject) {

	}

	@Override
	public ITransferCallback getCallback() {
		return null;
	}

	@Override
	public void close() {

	}

}
