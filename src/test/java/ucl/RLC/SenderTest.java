/*
 * Checks Sender's limits and pace. The largest period allowed halves with each added layer, and a
 * bad address or a start with no client is refused. Neither the Wire capture nor a client-driven
 * start may run faster than its period.
 */
package ucl.RLC;

import static org.junit.Assert.*;

import org.junit.Test;

/** The Sender's refusals, and its pace. */
public class SenderTest {

	@Test
	public void thePeriodLimitHalvesWithEachLayer() throws Exception {
		for (int n = 1; n <= 5; n += 2) {
			// For n = 1, 3, 5 the limit is MAX_L0_PERIOD, a quarter of it and a sixteenth of it;
			// one more than the limit is refused.
			long max = Sender.MAX_L0_PERIOD / (1 << (n - 1));
			final int layers = n;
			assertThrows(Exception.class, () -> new Sender("239.1.1.1/10000", (byte) 1).attach(layers, max + 1));
			new Sender("239.1.1.1/10000", (byte) 1).attach(n, max);
		}
	}

	@Test
	public void aBadAddressOrAMissingClientIsRefused() throws Exception {
		assertEquals("Bad Address Format", assertThrows(Exception.class, () -> new Sender("239.1.1.1", (byte) 1)).getMessage());
		assertThrows(Exception.class, () -> new Sender("239.1.1.1/1/2", (byte) 1));
		Sender sen = new Sender("239.1.1.1/10000", (byte) 1);
		sen.attach(2, 1000);
		assertThrows(Exception.class, sen::start);
	}

	/** 128 packets are whole cycles of the 5-layer schedule, so their deltas add up to 128 periods. */
	@Test(timeout = 30000)
	public void aSenderNeverRunsFasterThanItsPeriodInEitherMode() throws Exception {
		// 128 periods of 3906 come to 499 ms in integer arithmetic; 5 ms of slack allows for clock
		// rounding.
		long least = 128 * 3906 / 1000 - 5;
		long t = System.currentTimeMillis();
		new Wire("239.16.9.1/12000", 5, 3906, 129, true);
		assertTrue(System.currentTimeMillis() - t >= least);
		Sender sen = new Sender("239.16.10.1/12100", (byte) 1);
		int[] sent = { 0 };
		sen.attach(5, 3906, layer -> sent[0]++ < 128 ? Wire.payload(0) : null);
		t = System.currentTimeMillis();
		sen.start();
		assertTrue(System.currentTimeMillis() - t >= least);
	}
}
