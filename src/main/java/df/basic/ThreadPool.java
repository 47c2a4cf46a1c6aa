/*
 * Runs queued work on one static ThreadPoolExecutor sized from the processor count, wrapping each
 * task in an InternalRunner.
 */
package df.basic;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池。<p>
 * 空闲线程保持2分钟后被回收。任务队列长度为CPU核心数的300倍。<p>
 */
public class ThreadPool {
	static ThreadPoolExecutor internalPool = null;
	static {
		int coreCount=Runtime.getRuntime().availableProcessors(); 
		internalPool=new ThreadPoolExecutor(
				coreCount*10, 	/*初始运行线程数量 coreSize为CPU核心数的10倍*/
				coreCount*100,	/*最大线程池数量*/
				2, TimeUnit.MINUTES,/*空闲线程保持时间*/
				new ArrayBlockingQueue(coreCount*300)/*有界队列,超过线程池数量的其余任务将放入这个队列排队*/
				);
		// Core threads also end after two idle minutes, so the pool can shrink to zero threads.
		internalPool.allowCoreThreadTimeOut(true);
	}

	public static void QueueTask(Runnable task) {
        // With the default handler, execute throws RejectedExecutionException once every thread is
        // busy and the queue is full.
        internalPool.execute(new InternalRunner(task));
	}
}
