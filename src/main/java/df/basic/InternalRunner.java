/*
 * Wraps a Runnable for the thread pool: it times each run, logs an info message past 5000 ms, and
 * logs any Exception as a warning.
 */
package df.basic;

class InternalRunner implements Runnable {
	Runnable task;

	public InternalRunner(Runnable tsk) {
		task = tsk;
	}

	@Override
	public void run() {
		try {
			long startTime=System.currentTimeMillis();
			task.run();
			long usedTime=System.currentTimeMillis()-startTime;
			if(usedTime>5000)
			{
			    Logger.getLogger().info("任务："+task.toString()+"在线程池中执行时间超过5秒,执行时间较长的任务不建议使用线程池运行。");
			}
		} catch (Exception ex) {
			Logger.getLogger().warn("线程池执行任务:" + task.toString()+"时出错：", ex);
		}

	}

}
