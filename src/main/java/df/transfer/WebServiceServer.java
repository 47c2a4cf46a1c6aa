package df.transfer;

public class WebServiceServer implements ITransferServer {

	@Override
	public void setProcObj(IServerProcessor procObj) {

	}

	@Override
	public IServerProcessor getProcObj() {
		return null;
	}

	@Override
	public void close() {

	}

	@Override
	public void open() {

	}

}
