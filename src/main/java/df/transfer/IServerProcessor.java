package df.transfer;

/**
 * 所有服务需要实现的接口。该接口的实现类可用来进行数据分析，将数据根据不同的命令或类型循调用位置的过程。
 *
 */
public interface IServerProcessor {
	 /**
	    * 一般由服务端调用，在服务端得到客户端传来请求之后，由该方法进行处理，并返回处理后的数据
	    * @param dataToDeal 客户端发来的数据或请求
	    * @return 返回处理后的数据
	    */
	Object Process(Object dataToDeal);
}
