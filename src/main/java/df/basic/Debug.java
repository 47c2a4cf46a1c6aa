package df.basic;

/**
 * 调试输出类
 */
public class Debug {
	/**
	 * 判断是否启用调试输出
	 */
	public static boolean isEnabled=true;
	
	/**
	 * 要调试写入的字符串
	 * 
	 * @param msg
	 */
	public static void write(String msg) {
		// The flag is read on every call, so changing it takes effect at once.
		if (isEnabled)
			Logger.getLogger().debug(msg);
	}

	/**
	 * 要调试的字符串，要调试写入的异常对象，错误信息字符串
	 * 
	 * @param msg
	 * @param ex
	 */
	public static void write(String msg, Exception ex) {
		if (isEnabled)
			Logger.getLogger().debug(msg, ex);
	}
}
