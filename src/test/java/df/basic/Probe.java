/*
 * Each Probe adds itself to the framework logger when constructed and must be closed to remove it.
 * Events are kept as rendered messages, so no layout is needed.
 */
package df.basic;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test helper: collects what is logged on the "framework" logger while it is attached, and waits
 * for a condition by polling.
 */
public class Probe extends AppenderSkeleton {
	/**
	 * Copy-on-write, so logging threads can add while logged iterates.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<String>();

	public Probe() {
		org.apache.log4j.Logger.getLogger("framework").addAppender(this);
	}

	public boolean logged(String part) {
		for (String line : lines)
			if (line.contains(part))
				return true;
		return false;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for at most 20 seconds; the final assert fails the test if the
		// condition never became true.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	@Override
	protected void append(LoggingEvent event) {
		lines.add(event.getRenderedMessage());
	}

	@Override
	public void close() {
		org.apache.log4j.Logger.getLogger("framework").removeAppender(this);
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
