package ucl.RLC;

import static org.junit.Assert.*;

import org.junit.Test;

/** The Sender's refusals. */
public class SenderTest {

	@Test
	public void thePeriodLimitHalvesWithEachLayer() throws Exception {
		for (int n = 1; n <= 5; n += 2) {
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
}
