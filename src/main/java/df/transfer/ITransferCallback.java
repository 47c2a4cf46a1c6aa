/*
 * Single-method callback that receives the server's reply object after a send.
 */
package df.transfer;

/**
 * 回调函数。 Socket等链接数据时可用该接口实现数据传输。链接客户端等提供者实现该接口，数据接收者调用发送后回调该接口返回数据
 *
 */
public interface ITransferCallback {
	void call(Object obj);
}
