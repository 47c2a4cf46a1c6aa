/*
 * Tests ThreadPool, Debug and TaskScheduler by queueing or scheduling small tasks and polling with
 * Probe.waitFor until a counter or a log line shows the outcome. Each test instance attaches a
 * Probe to the framework logger. The After hook detaches it and turns Debug back on, so a test
 * that disables Debug leaves the next one unaffected.
 */
package df.basic;

import static df.basic.Probe.waitFor;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class BasicTest {
	Probe log = new Probe();

	@After
	public void detach() {
		log.close();
		Debug.isEnabled = true;
	}

	/**
	 * Records each run's start time and counts finishTask calls, in thread-safe holders because
	 * the test thread polls them while the task runs.
	 */
	static class Counting extends Task {
		List<Long> runs = new CopyOnWriteArrayList<Long>();
		AtomicInteger finished = new AtomicInteger();

		@Override
		public void task() {
			runs.add(System.currentTimeMillis());
		}

		@Override
		public void finishTask() {
			finished.incrementAndGet();
		}
	}

	@Test
	public void threadPoolRunsTasksAndLogsTheirErrors() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		ThreadPool.QueueTask(() -> {
			throw new IllegalStateException("boom");
		});
		// This task only counts down, so reaching it shows the pool still ran work after the first
		// task threw.
		ThreadPool.QueueTask(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		waitFor(() -> log.logged("线程池执行任务"));
	}

	@Test
	public void debugWritesToFrameworkLoggerUntilDisabled() {
		Debug.write("written");
		Debug.isEnabled = false;
		Debug.write("dropped");
		Debug.write("dropped too", new Exception());
		assertTrue(log.lines.contains("written"));
		assertFalse(log.logged("dropped"));
	}

	@Test
	public void taskRunsMaxRunTimesThenFinishesAndLeaves() throws Exception {
		int before = TaskScheduler.taskCount();
		Counting task = new Counting();
		task.setMaxRunTimes(3);
		task.setDuration(300);
		TaskScheduler.addTask(task);
		assertEquals(before + 1, TaskScheduler.taskCount());
		waitFor(() -> task.finished.get() == 1);
		assertEquals(3, task.runs.size());
		// Three runs give two gaps, and each must be at least the 300 ms duration.
		for (int i = 1; i < 3; i++)
			assertTrue(task.runs.get(i) - task.runs.get(i - 1) >= 300);
		// Once the run limit is reached the task has left the scheduler, so the count is back to
		// its value before addTask.
		assertEquals(before, TaskScheduler.taskCount());
		Thread.sleep(600);
		assertEquals(3, task.runs.size());
		assertEquals(1, task.finished.get());
	}

	@Test
	public void taskThatThrowsIsStillRunAgain() throws Exception {
		Counting task = new Counting() {
			@Override
			public void task() {
				super.task();
				throw new IllegalStateException("boom");
			}
		};
		task.setMaxRunTimes(2);
		task.setDuration(100);
		TaskScheduler.addTask(task);
		waitFor(() -> task.finished.get() == 1);
		assertEquals(2, task.runs.size());
	}

	@Test
	public void unlimitedTaskRunsUntilRemoved() throws Exception {
		Counting task = new Counting();
		// A max run count of 0 means no limit: the task runs until removed, and finishTask is
		// never called.
		task.setMaxRunTimes(0);
		task.setDuration(100);
		TaskScheduler.addTask(task);
		waitFor(() -> task.runs.size() >= 3);
		TaskScheduler.removeTask(task);
		Thread.sleep(300);
		int runs = task.runs.size();
		Thread.sleep(1000);
		assertEquals(runs, task.runs.size());
		assertEquals(0, task.finished.get());
	}

	@Test
	public void startTimeHoldsTheFirstRunBack() throws Exception {
		Counting task = new Counting();
		long start = System.currentTimeMillis() + 1500;
		task.setStartTime(new Date(start));
		TaskScheduler.addTask(task);
		waitFor(() -> task.finished.get() == 1);
		// No run limit or duration is set, yet the task is expected to finish; its first run must
		// not come before the start time.
		assertTrue(task.runs.get(0) >= start);
	}
}
