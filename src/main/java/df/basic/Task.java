package df.basic;

import java.util.Date;

/**
 * 计划任务类
 * 需要计划执行提交到线程池执行的任务，需要统一继承此类
 * 
 * <p>首次执行计划时间是{@link #startDateTime}指定的时间，默认是当前服务器时间。可以调整。
 * <p>之后的执行间隔是{@link #duration}指定的时间间隔,以上次执行完成的时间为起始时间开始计算<p>
 * {@link #maxRunTimes}指定执行任务的次数，小于等于0是不限定最大执行次数，此情况下永远不判断此任务是否已经完成，直到用户手动调用{@link TaskScheduler#removeTask(Task)}将任务移除计划任务器。如果最大执行次数大于0，则执行次数达到最大次数的时候，判断为此任务执行完毕，将自动从计划任务器中移除。<p>
 * {@link #duration}是执行间隔的时间，单位是毫秒
 * {@link #countRunTimes}是执行次数,每次执行完自增1
 * {@link #nextRunTimeMillis}是下次执行时间，计算规则是上次执行完成的时间加上{@link #duration}
 * {@link #nextRunDateTime}是下次执行时间，和{@link #nextRunTimeMillis}是相同的时间
 * 子类必须重载{@link #task()}方法，此方法将被提交给线程池执行
 * 子类可以重载{@link #finishTask()}方法，进行任务结束后的工作，{@link #isFinished}被标记为true后将调用{@link #finishTask()}
 */
public class Task implements Runnable {
	
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 指定执行任务的起始时间。默认是当前服务器时间
	 */
	private Date startDateTime = new Date();	//开始执行时间

	/**
	 * 已经执行的次数
	 */
	private long countRunTimes = 0;					//已经执行的次数

	/**
	 * 总执行次数，小于等于0是不限制执行次数，1以上是指定的次数限制，达到次数后，表示任务结束。执行结束后,{@link #isFinished}将被标记为true
	 */
	private long maxRunTimes = 1;					//总执行次数
	
	/**
	 * 每次执行的间隔时间(毫秒)，即每个周期多久(毫秒)执行一次
	 */
	private long duration ; //执行间隔时间

	/**
	 * 下次执行的时间，是上次执行完成的时间加上{@link #duration}
	 */
	private Date nextRunDateTime = new Date();
	
	private boolean isFinished;					//是否已经完成
	
	
	/**
	 * {@link #nextRunDateTime}的long格式
	 */
	private long nextRunTimeMillis;	
	
	
	/**
	 * True only while task() is running.
	 */
	private boolean isWorking;

	/**
	 * 得到下次执行的时间,如果从未执行过,则是{@link #startDateTime}指定的时间
	 * @return
	 */
	Date getNextRunTime() {
		// Before the first run the start time applies; after that, the completion-based time
		// applies.
		if(this.countRunTimes<=0)
			return this.startDateTime;
		return this.nextRunDateTime;
	}

	
	
	
   /**
    * 执行真正的任务，每次被线程池调度时执行一次<p>
    * {@link #maxRunTimes}达到上限后，系统会调用{@link #finishTask()}方法来通知任务已经结束<p>
    * 
	* 显示提示信息放在{@link #finishTask} 方法 <p>
	 */
	public void task() {
			
	}
	
	/**
	 * 当{@link #countRunTimes}等于{@link #maxRunTimes},任务结束的时候，就会调用本方法,需要通知系统接下来需要干点什么事情的时候，就可以使用本方法，比如打印一些信息什么的
	 */
	public void finishTask()
	{
		
	}

   /**
    * 提交给线程池的任务入口，除非你不想迭代一次执行了，否则不要动这里面的代码
    */
    @Override
       final public void run() {
    	// If task() throws, the run still counts and the task is rescheduled; the exception goes
    	// on to the pool, which logs it.
    	this.isWorking=true;
    	try {
    		this.task();
    	} finally {
    		// The count is raised before internalCompleteTask so the finish check includes this run.
    		this.countRunTimes++;
    		this.isWorking=false;
    		this.internalCompleteTask();
    	}
    }
    
    final void internalCompleteTask()
    {
		// maxRunTimes of 0 or less never sets isFinished, so the task repeats until it is removed.
		// With maxRunTimes 3, it finishes after the third run.
		if(this.maxRunTimes>0 && this.countRunTimes>=this.maxRunTimes)
		{
			this.isFinished=true;
		}
		// The next run counts from completion, not from the planned time. With duration 1000 and a
		// run ending at 5000, the next run is 6000. If setDuration was never called, duration is 0
		// and the next run is now.
		long nextRunDateTimeTmp=System.currentTimeMillis()+this.duration;
		this.nextRunDateTime=new Date(nextRunDateTimeTmp);
		this.nextRunTimeMillis=nextRunDateTimeTmp;
		
		// The scheduler re-queues or removes the task before finishTask is called.
		if(this.taskScheduler!=null)
		{
			this.taskScheduler.taskCompleteProccess(this);
		}
		
		if(this.isFinished)
		{
			this.finishTask();
		}
    }

	/**
	 * 任务是否已经完成<p>
	 * 当{@link #maxRunTimes}大于0且执行次数达到{@link #maxRunTimes}时为true<p>
	 * 如果此值是true,则线程池不会再执行一次，定时任务将从计划任务管理器中移除
	 * @return
	 */
	public boolean isFinished() {
		return this.isFinished;
	}

	/**
	 * 指定执行任务的起始时间。默认是当前服务器时间。一般定时任务需要设置
	 * @return
	 */
	public Date getStartTime() {
		return this.startDateTime;
	}

	/**
	 * 得到已经执行的次数
	 * @return
	 */
	public long getRunTimes() {
		return this.countRunTimes;
	}
	
	/**
	 * 指定执行任务的起始时间
	 * @param startTime
	 */
	public void setStartTime(Date startTime){
		this.startDateTime=startTime;
	}
	
	/**
	 * 设定最大执行次数，小于等于0是不限制无限执行，其他大于0的数字是最大执行次数
	 * @param maxRunTime
	 */
	public void setMaxRunTimes(long maxRunTime)
	{
		this.maxRunTimes=maxRunTime;
	}
	
	public void setDuration(long duration) {
		// A duration of zero or less becomes 1 ms.
		if(duration<=0)
			this.duration=1;
		else
			this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * 获得最大执行次数,小于等于0是不限制，一直执行。其他大于0的数字是最大执行次数
	 * @return
	 */
	public long getMaxRunTimes()
	{
		return this.maxRunTimes;
	}

	/**
	 * 获得下次执行任务的时间
	 * @return
	 */
	public long getNextRunTimeMillis() {
		if(this.countRunTimes<=0)
			return this.startDateTime.getTime();
		return this.nextRunTimeMillis;
	}
	
	/**
	 * 判断任务是否正在执行
	 * @return
	 */
	public boolean isWorking()
	{
		return this.isWorking;
	}
	
	/**
	 * Set by the scheduler when the task is added and cleared on removal or stop. While it is
	 * null, completion is not reported anywhere.
	 */
	protected TaskScheduler taskScheduler;
	void setTaskScheduler(TaskScheduler taskScheduler)
	{
		this.taskScheduler=taskScheduler;
	}
	
    public String getName() {
		return name;
	}

    /**
     * 指定任务名，方便任务运行的时候，通过日志信息判断是那个任务出现了问题
     * @param name
     */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString()
    {
    	StringBuilder sb=new StringBuilder();
    	// This uses getNextRunTimeMillis, so a task that has never run shows its start time.
    	sb.append("任务："+this.name+",").append("运行次数:"+this.countRunTimes+",").append("最大运行次数："+this.maxRunTimes+",")
    	  .append("是否已经执行完成："+this.isFinished).append(",").append("运行间隔："+this.duration)
    	  .append("下次运行时间(long)："+this.getNextRunTimeMillis());
    	return sb.toString();
    }
}
