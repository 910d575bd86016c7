package ucl.RLC;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The congestion agent, fed a 3-layer schedule through Receiver.havePkt: the packets of the layers
 * it has joined, every 2 ms, with one packet outside a burst left out once it holds all three.
 */
public class CCAgentTest {

	@Test(timeout = 30000)
	public void joinsOnCleanBurstsDropsOnALossOutsideABurstAndEstimatesT0() throws Exception {
		Wire w = new Wire("239.16.6.1/11600", 3, 1000, 1000, false);
		Receiver rec = new Receiver("239.16.7.1/11700");
		rec.attach(p -> {
		});
		rec.start(false);
		int top = 0, i = 0;
		for (; i < 990; i++) {
			Info info = rec.info();
			if (info.clay == 2 && i > 300 && (w.data(i)[1] & 1) == 0 && (w.data(i + 1)[1] & 1) == 0)
				break;
			if (w.layers.get(i) <= info.clay)
				rec.havePkt(w.packets.get(i), w.layers.get(i));
			Thread.sleep(2);
		}
		assertEquals(0, rec.info().congEv);
		assertEquals(0, rec.info().lost);
		assertTrue(rec.info().t0 < 50000);
		while (++i < 1000 && rec.info().congEv == 0) {
			rec.havePkt(w.packets.get(i), w.layers.get(i));
			Thread.sleep(2);
		}
		Info info = rec.info();
		assertEquals(1, info.congEv);
		assertEquals(1, info.lost);
		assertEquals(1, info.clay);
		rec.abort();
	}
}
