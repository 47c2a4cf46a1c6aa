package df.transfer;

public class TcpServer implements ITransferServer {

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
