package df.share;

import df.transfer.ClientFactory;
import df.transfer.IClientManager;

import java.util.UUID;

public class ShareClient 
{
	private IClientManager transferManager	;	
	private String clientID = UUID.randomUUID().toString();

	public ShareClient()
	{
		this.setTransferClient(ClientFactory.getClientByCfg());
	}
	
    //gets the data stored under the key
	public Object getData(String key) throws Exception 
	{  
		//invoke getData at remote server,and returns the data
		//定义发送数据
		TransferData objToSend = this.compPara(ShareCmd.getData, key);

		//调用服务
		TransferData objRet =this.GetReturnedData(this.transferManager.sendAndWait(objToSend));
		
		if(objRet.hasError )
			throw objRet.error;
		else 
		{
			Object result = objRet.result;
			objRet.result=null;
			return result;
		}
	}
	
	TransferData compPara(ShareCmd cmd,Object... objs)
	{
		TransferData td = new TransferData();
		td.clientID = this.clientID;
		td.arg=objs;
		td.cmd = cmd.cmdString;
		return td;
	}
    //update or add a new data to server
	public void saveData(String key,Object ObjToSave) throws Exception
	{
		TransferData objToSend = this.compPara(ShareCmd.saveData, key,ObjToSave);
		TransferData objRet =this.GetReturnedData(this.transferManager.sendAndWait(objToSend));
		if(objRet.hasError)
			throw objRet.error;
	}
	public void saveData(String key,Object ObjToSave,long liveDuration) throws Exception
	{
		TransferData objToSend = this.compPara(ShareCmd.saveData, key,ObjToSave,liveDuration);
		TransferData objRet =this.GetReturnedData(this.transferManager.sendAndWait(objToSend));
		if(objRet.hasError)
			throw objRet.error;
	}
	public void saveData(String key,Object ObjToSave,long liveDuration,boolean extendLife) throws Exception
	{
		TransferData objToSend = this.compPara(ShareCmd.saveData, key,ObjToSave,liveDuration,extendLife);
		TransferData objRet =this.GetReturnedData(this.transferManager.sendAndWait(objToSend));
		if(objRet.hasError)
			throw objRet.error;
	}
    
    //unlock the data stored under the key
    public void unlockData(String key) throws Exception
    {	
		TransferData objToSend = this.compPara(ShareCmd.unlockData, key);
		TransferData objRet =this.GetReturnedData(this.transferManager.sendAndWait(objToSend));
		
		if(objRet.hasError)
			throw objRet.error;
	}
    
    //try to lock and read a data, the server retries every 100 milliseconds
    //until timeout
    public Object getAndLockData(String key) throws Exception 
    {
    	TransferData objToSend = this.compPara(ShareCmd.getAndLockData, key);
		TransferData objRet =this.GetReturnedData(this.transferManager.sendAndWait(objToSend));
		
		if(objRet.hasError)
			throw objRet.error;
		else 
		{
			Object result = objRet.result;
			objRet.result=null;
			return result;
		}
	}


    
    public void setTransferClient(IClientManager tranClient)
    {
    	this.transferManager = tranClient;
    }
    
	//execute a command on server, server side need a seperate instruction processor to process commands
	public Object executeCmd(String cmd,Object data) throws Exception
	{
		//invoke executeCommand at remote server,and returns the data
		//定义发送数据
		TransferData objToSend = this.compPara(ShareCmd.executeCommand, cmd, data);

		//调用服务
		TransferData objRet =this.GetReturnedData(this.transferManager.sendAndWait(objToSend));
		
		if(objRet.hasError)
			throw objRet.error;
		else 
		{
			Object result = objRet.result;
			objRet.result=null;
			return result;
		}
	}
	TransferData GetReturnedData(Object objReturn)throws Exception
	{
		if(objReturn==null || !(objReturn instanceof TransferData))//返回的数据格式不对
		{
			if(objReturn==null)//返回错误信息
			{
				throw new Exception("返回数据格式错误，返回数据必须为 TransferData 类型,实际返回类型为null");
			}
			else if(objReturn instanceof Exception)//返回错误信息
			{
				throw (Exception)objReturn;
			}
			else
			{
				throw new Exception("返回数据格式错误，返回数据必须为 TransferData 类型,实际返回类型为："+objReturn.getClass().getName());
			}
		}
		else
		{
			return (TransferData)objReturn;
		}
	}
}
