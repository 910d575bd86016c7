/*
 * Adding a listener starts timer.Timer. It must tick twice in 2.5 s, and its thread must end once
 * the only listener is removed, with no further tick.
 */
package timer;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The ticks of timer.Timer. */
public class TimerTest {

	@Test(timeout = 10000)
	public void ticksAboutOnceASecondAndEndsAfterTheLastListenerLeaves() throws Exception {
		AtomicInteger ticks = new AtomicInteger();
		TimerListener l = ticks::incrementAndGet;
		Timer.addTimerListener(l);
		Thread thread = Timer.timer;
		Thread.sleep(2500);
		assertEquals(2, ticks.get());
		Timer.removeTimerListener(l);
		thread.join(1500);
		assertFalse(thread.isAlive());
		assertEquals(2, ticks.get());
	}
}
