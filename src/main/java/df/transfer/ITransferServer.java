package df.transfer;

/**
 * 服务端管理接口
 */
public interface ITransferServer {
	/**
	 * 设置用于处理收到数据消息的对象。在服务器收到数据时会调用该对象的process方法进行数据处理
	 * @param procObj 
	 */
	void setProcObj(IServerProcessor procObj);
	/**
	 * 获取用于处理提交数据的对象
	 * @return 实现Server接口的处理类
	 */
	IServerProcessor getProcObj();
	/**
	 * 关闭服务
	 */
	void close();
	/**
	 * 打开链接
	 */
	void open();
}
