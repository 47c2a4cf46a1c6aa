/*
 * One serializable object carries both the request (cmd, arg, clientID) and the reply (result,
 * hasError, error).
 */
package df.share;

import java.io.Serializable;

class TransferData implements Serializable
{
	static final long serialVersionUID = 43424324229224L;
	
	public String cmd; //方法名称
	public Object arg;//方法的参数
	public boolean hasError;//是否执行出错
	public Exception error;//错误描述
	public String clientID;
	public Object result;// 方法执行返回的数据
}
