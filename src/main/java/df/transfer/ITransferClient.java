/*
 * Low-level transport contract implemented by InvokeClient, RmiClient, TcpClient and
 * WebServiceClient. Their send does not return the reply but passes it to the object set through
 * setCallback.
 */
package df.transfer;

/**
 * 客户端管理者。
 * 本类需要实现的方法都可直接基于指定底层技术提供。如TCP下，就用Socket.write实现。<br>
 * 本类的实现类应该提供构造方法，构造方法要求的参数可根据实际情况进行制定，如使用Tcp时，可要求输入IP和端口号等相关信息。<br>
 * 然后统一的管理类可通过将该类作为实例类名，然后参数除去类名外再随后带入。
 *
 */
public interface ITransferClient {
	Object sendAndWait(Object dataToSend) throws Exception;
	void send(Object dataToSend) throws Exception;
	void setCallback(ITransferCallback callbackObject);
	ITransferCallback getCallback();
	void close();
}
