/*
 * Schedules Task objects through one shared instance. A daemon thread keeps a timeline of
 * TimePoint slots spaced iPrecise ms apart, reaching up to iScanDuation ms ahead. A task due
 * inside that window joins the first slot at or after its due time, and later tasks wait in
 * tasksIdle until a periodic scan moves them in. Due slots are taken off the queue head and their
 * tasks handed to ThreadPool. When a task finishes a run, it calls taskCompleteProccess, which
 * reschedules it or drops it.
 */
package df.basic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 计划任务管理器，管理所有的计划任务，提交进入线程池<p>
 * 是一个单例对象，系统有且仅有一个本类的实例。需要调用静态方法来完成对{@link Task}的维护<p>
 * 计划任务添加到系统中执行的任务，将进入一个线程池执行，而避免了系统一直申请新线程，造成了资源的浪费<p>
 * 计划任务可以每隔固定时间执行一次固定的任务，甚至可以固定执行多少次，并等待任务完成的时候做一些需要的收尾工作
 *
 */
public class TaskScheduler implements Runnable {

	/**
	 * 提交一个任务到本任务管理器，管理器将负责每个任务的执行间隔，执行次数等功能。执行完毕的任务将自动的移除出管理器
	 * @param task
	 */
	public static void addTask(Task task) {
		single.internalAddTask(task);
	}

	/**
	 * 将一个任务从管理器中移除
	 * @param task
	 */
	public static void removeTask(Task task) {
		single.internalRemoveTask(task);
	}

	/**
	 * 当前管理器中的任务数
	 * @return
	 */
	public static int taskCount() {
		return single.getTaskCount();
	}

	/**
	 * Built when the class loads, and the constructor already starts the scan thread, so the
	 * static methods need no setup call.
	 */
	private static TaskScheduler single = new TaskScheduler();

	/**
	 * 本定时管理器的精度是毫秒
	 */
	int iPrecise = 100;
	/**
	 * 扫描待定队列的间隔时间（毫秒）
	 */
	int iScanDuation = 5000;
	
	int iTimelineCount=0;
	/**
	 * Slots stay in ascending time order because addTimeLine appends only times after the last
	 * slot, so the head is always the earliest.
	 */
	LinkedBlockingQueue<TimePoint> timeLine=new LinkedBlockingQueue<TimePoint>();
	/**
	 * Holds tasks due past the last slot; scanIdleTasks moves them onto the timeline once they
	 * fall within iScanDuation ms of now.
	 */
	ArrayList<Task> tasksIdle=new ArrayList<Task>();
	ArrayList<Task> allTasks=new ArrayList<Task>();
	boolean isRunning=false;
	boolean isThreadRunning=false;
	Thread thdScan=null;
	/**
	 * The newest slot appended; new slots continue from its time. It keeps its value after the
	 * queue drains, so readers check the queue size first.
	 */
	TimePoint lastTimePoint=null;
	public String taskSchedulerName="default";
	private TaskScheduler()
	{
		this(100);
	}
	/**
	 * 创建任务管理器，精度为毫秒
	 * @param precise 精度是毫秒。至少5毫秒
	 */
	private TaskScheduler(int precise) {
        this.iPrecise=precise;
        if(this.iPrecise<=5)
        	this.iPrecise=5;
		start();
	}
	
	public int getTaskCount()
	{
		return allTasks.size();
	}
	
	/**
	 * 启动(初始化)管理器
	 */
	public void start()
	{
		if(isRunning)
			return;
		isRunning=true;
		addTimeLine();
		initThread();
		Debug.write("计划任务管理器\""+this.taskSchedulerName+"\"开始运行。");
	}
	
	public void stop(){

		if(!isRunning)
			return;
		isRunning=false;
		// Polls every 100 ms until the scan loop sees isRunning false and clears isThreadRunning.
		while(isThreadRunning)
		{
			try {
				Thread.sleep(100);
			} catch (Exception localException) {}
		}

		for(TimePoint tm :this.timeLine)
			tm.clear();
		
		synchronized (tasksIdle) {
			tasksIdle.clear();
		}
		synchronized (timeLine) {
			timeLine.clear();
		}
		synchronized (allTasks) {
			for(Task tsk : this.allTasks)
				tsk.setTaskScheduler(null);
			allTasks.clear();
		}

		Debug.write("计划任务管理器\""+this.taskSchedulerName+"\"停止运行。");
	}

	void initThread() {
		if (isThreadRunning)
			return;
		thdScan = new Thread(this);
		thdScan.setDaemon(true);
		isThreadRunning=true;
		thdScan.start();
	}

	void taskCompleteProccess(Task tsk) {
		if(tsk==null)
			return;
		
		if(tsk.isFinished()) {
			internalRemoveTask(tsk);
		}else {
			// Placed again by the next run time the task has just set, which is its completion
			// time plus duration.
			addTaskToTimeLine(System.currentTimeMillis(), tsk);
		}
	}
	
	void internalAddTask(Task task) {
		if((task==null) || task.isFinished())
			return;
		if(this.hasTask(task))
			return;
		addToAllTasks(task);
		addTaskToTimeLine(System.currentTimeMillis(),task);
	}
	
	void addTaskToTimeLine(long now,Task task)
	{
		try {
			// The horizon is the last slot's time, or now if there are no slots; a task at or past
			// it goes idle. With now 1000, iPrecise 100 and slots 1100 to 6000, a task due at 1250
			// joins the 1300 slot and one due at 6000 goes idle.
			long maxTimePoint=now;
			long taskRuntime=task.getNextRunTimeMillis();
			boolean blAddToTimeLine=false;
			synchronized (timeLine) {
				if(timeLine.size()>0)
					if(this.lastTimePoint!=null)
					  maxTimePoint=this.lastTimePoint.getNextRunTime();
				if(task.getNextRunTimeMillis()<maxTimePoint) {
					Iterator<TimePoint> tpstemp=timeLine.iterator();
					TimePoint tptemp=null;
					while (tpstemp.hasNext()) {
						tptemp= tpstemp.next();
						// A task that is already overdue matches the head slot, so it runs on the
						// next dispatch.
						if( tptemp.getNextRunTime()>=taskRuntime) {
							tptemp.addTask(task);
							blAddToTimeLine=true;
							break;
						}
					}
				}
			}
			if(!blAddToTimeLine)
				this.addTaskToIdleList(task);
		}catch(Exception ex)
		{
			Logger.getLogger().warn("任务管理器中添加任务到时间线时出错",ex);
		}
	}

	public boolean hasTask(Task tsk) {
				
		synchronized(allTasks)
		{
		    return this.allTasks.contains(tsk);
		}
	}
	
	void addToAllTasks(Task tsk) {
		synchronized(allTasks)
		{
			this.allTasks.add(tsk);
		}
		tsk.setTaskScheduler(this);
	}
	
	void addTaskToIdleList(Task task)
	{
		synchronized (tasksIdle) {
			tasksIdle.add(task);
		}
	}
	
	void internalRemoveTask(Task task) {
		if(task==null)
			return;
		if(this.hasTask(task))
			findAndRemoveTask(task);
	}
	void findAndRemoveTask(Task task)
	{
		if(task==null)
			return;
		// Detaching first stops a task that is mid-run from rescheduling itself through the
		// completion callback.
		task.setTaskScheduler(null);
		boolean blInTimeline=false;
		// Finished tasks skip the slot and idle search, since dispatch takes a task out of its
		// slot before it runs.
		if(!task.isFinished()) {
			synchronized (timeLine) {
				for(TimePoint tp :timeLine)
				{
					if(tp.contains(task))
					{
						tp.removeTask(task);
						blInTimeline=true;
						break;
					}
				}
			}
			if(!blInTimeline)
			{
				synchronized (tasksIdle) {
					if(tasksIdle.contains(task))
						tasksIdle.remove(task);
				}
			}
		}
		synchronized (allTasks) {
			if(allTasks.contains(task))
				allTasks.remove(task);
		}
	}
	


	@Override
	public void run() {
		this.isThreadRunning=true;
		try {
			long lastScanIdle=System.currentTimeMillis();
			long lastProcessTask=lastScanIdle;
			long currentTime=0;
			while(isRunning) {
				try {
					// With iPrecise 100 the loop wakes every 50 ms, and dispatch runs once 100 ms
					// have passed since the last dispatch.
					Thread.sleep(iPrecise/2);
				}catch(Exception ex)
				{
					Logger.getLogger().error("任务管理器线程休眠故障,任务管理器退出",ex);
					return;
				}
				currentTime=System.currentTimeMillis();
				if(allTasks.size()==0)
					continue;
				if(currentTime-lastScanIdle>=this.iScanDuation)
				{
					// The timeline is topped up before the idle scan, so the scan can place tasks
					// into the new slots.
					this.addTimeLine();
					this.scanIdleTasks();
					lastScanIdle=currentTime;
				}
				if(currentTime-lastProcessTask>=this.iPrecise)
				{
					putTaskToThreadPool(currentTime);
					lastProcessTask=currentTime;
				}
				
			};
		}catch(Exception ex)
		{
			Logger.getLogger().error("计划任务管理器出错,计划任务将无法运行：",ex);
		}
		this.isThreadRunning=false;
	}
	
	
	void putTaskToThreadPool(long now) {
		TimePoint tp=null;
		synchronized (timeLine) {
			while(timeLine.size()>0)
			{
				try
				{
					tp=timeLine.peek();
				}catch(Exception ex){}
				if(tp==null)
					break;
				// Only due slots at the head are taken; the first future slot ends the pass,
				// because every later slot is later still.
				if(tp.getNextRunTime()<=now)
				{
					try
					{
						tp=timeLine.take();
					}catch(Exception ex){}
					Task[] tsks=tp.getAllTasks();
					if((tsks!=null) && tsks.length>0) {
						for(Task tsk :tsks) {
							ThreadPool.QueueTask(tsk);
						}
					}
					tp.clear();
				}else{
					break;
				}
			}
		}

	}
	ArrayList<Task> tskRemove=new ArrayList<Task>();
	
	void scanIdleTasks()
	{
		long now=System.currentTimeMillis();
		// Tasks due before now + iScanDuation are moved; at now 10000 that means those due before
		// 15000.
		long endTimePoint=now+iScanDuation;	
		this.tskRemove.clear();
		synchronized (tasksIdle) {
			for(Task tsk :tasksIdle)
			{
				if(tsk.getNextRunTimeMillis()<endTimePoint)
				{
					this.tskRemove.add(tsk);
				}
			}
		    for(Task tsk :this.tskRemove)
			    this.tasksIdle.remove(tsk);
		}
		for(Task tsk :this.tskRemove)
			this.addTaskToTimeLine(now, tsk);
		this.tskRemove.clear();
	}
	
	void addTimeLine()
	{
		long maxTimePoint=System.currentTimeMillis();
		
		synchronized (timeLine) {
			if(timeLine.size()>0)
				if(this.lastTimePoint!=null)
				  maxTimePoint=this.lastTimePoint.getNextRunTime();
		}

		long endTimePoint=System.currentTimeMillis()+iScanDuation;	
		// Fills from the last slot to now + iScanDuation in iPrecise steps. With the last slot at
		// 6000 and now at 2000, (7000 - 6000) / 100 gives 10 new slots, 6100 to 7000.
		long count=(endTimePoint-maxTimePoint)/this.iPrecise;
		if(count<=0)
			return;
		TimePoint tp=null;
		synchronized (timeLine) 
		{
			for(int i=0;i<count;i++)
			{
				tp=new TimePoint();
		        tp.setNextRunTime(maxTimePoint+(i+1)*iPrecise);
		        timeLine.add(tp);
			}
		}
		if(tp!=null)
			this.lastTimePoint=tp;
	}
	
	class TimePoint{
		ArrayList<Task> tasks=new ArrayList<Task>();
		long nextRunTime=0;
		public boolean contains(Task tsk)
		{
			synchronized (tasks) {
				return this.tasks.contains(tsk);
			}
		}
		public void addTask(Task tsk)
		{
			if((tsk==null) || tsk.isFinished())
				return;
			synchronized (tasks) {
				if(!tasks.contains(tsk))
					tasks.add(tsk);
			}
		}
		public Task[] getAllTasks()
		{
			// Returns a snapshot array, so tasks can be queued while other threads change the
			// slot.
			Task[] tsks=new Task[0];
			synchronized (tasks) {
				tsks=tasks.toArray(tsks);
			}
			return tsks;
		}
		public void removeTask(Task tsk)
		{
			synchronized (tasks) {
				if(tasks.contains(tsk))
					tasks.remove(tsk);
			}
		}
		public void clear()
		{
			synchronized (tasks) {
				tasks.clear();
			}
		}
		public void setNextRunTime(long ln)
		{
			this.nextRunTime=ln;
		}
		public long getNextRunTime()
		{
			return this.nextRunTime;
		}
	}
}
