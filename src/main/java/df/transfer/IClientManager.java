package df.transfer;

/**
 * 客户端管理对象，用来操作客户端相关的数据，相当于一个回话对象
 *
 */
public interface IClientManager {
	/**
	 * 通过当前客户端对象，向服务器发送数据并在返回后返回服务器处理结果.
	 * @param dataToSend 要发送给服务器的对象，可为其它对象，也可是命令对象
	 * @return 服务器对应上述数据返回的对象或数据等
	 * @throws Exception 网络错误等问题应直接抛出
	 */
	Object sendAndWait(Object dataToSend) throws Exception;
	/**
	 * 通过当前客户端对象，向服务器发送数据，并在收到服务器返回数据后通过callback对象触发回调。
	 * @param dataToSend 要发给服务器的对象，可为其它对象，也可是命令对象
	 * @param callback 收到服务器数据后要回调的对象
	 * @throws Exception 网络错误等问题应直接抛出
	 */
	void send(Object dataToSend,ITransferCallback callback) throws Exception;
	/**
	 * 关闭当前客户端对象的链接。
	 */
	void close();
	/**
	 * 打开当前客户端对象的链接。
	 */
	void open();
	
}
