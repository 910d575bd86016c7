package ucl.RLC;

import static org.junit.Assert.*;

import java.util.function.IntPredicate;

import org.junit.Test;

/**
 * The congestion agent, fed a 3-layer schedule through Receiver.havePkt: the packets of the layers
 * it has joined, one every 2 ms, with one packet outside a burst left out.
 */
public class CCAgentTest {

	Wire w;
	Receiver rec;

	void start(String group, int port) throws Exception {
		// 3 layers, 1000 packets at period 1000, captured without pacing.
		w = new Wire(group + "/" + port, 3, 1000, 1000, false);
		// Port + 100 keeps the receiver off the captured group, so only havePkt feeds it.
		rec = new Receiver(group + "/" + (port + 100));
		// Packets are discarded; only the agent's Info matters.
		rec.attach(p -> {
		});
		rec.start(false);
	}

	/** Feeds from packet i on until stop holds; returns where it stopped. */
	int feed(int i, IntPredicate stop) throws Exception {
		for (; i < 1000 && !stop.test(i); i++) {
			// Only packets of joined layers reach the receiver, as the network would deliver them.
			if (w.layers.get(i) <= rec.info().clay)
				rec.havePkt(w.packets.get(i), w.layers.get(i));
			// A fixed 2 ms between packets gives the agent its timing.
			Thread.sleep(2);
		}
		return i;
	}

	/** Packet i and the next one up to the current layer are outside bursts. */
	boolean quiet(int i) {
		int c = rec.info().clay, j = i + 1;
		// Skips packets of layers above the current one to find the next one delivered.
		while (w.layers.get(j) > c)
			j++;
		// Bit 0 of byte 1 is the in-burst flag as this check reads it.
		return w.layers.get(i) <= c && (w.data(i)[1] & 1) == 0 && (w.data(j)[1] & 1) == 0;
	}

	/** Leaves packet i out, then feeds until the agent reacts. */
	void loseAndDrop(int i, int clay) throws Exception {
		// Starting at i + 1 leaves out packet i, the single loss.
		feed(i + 1, j -> rec.info().congEv > 0);
		Info info = rec.info();
		assertEquals(1, info.congEv);
		assertEquals(1, info.lost);
		// One loss outside a burst drops exactly one layer.
		assertEquals(clay - 1, info.clay);
		rec.abort();
	}

	@Test(timeout = 30000)
	public void joinsOnCleanBurstsDropsOnALossOutsideABurstAndEstimatesT0() throws Exception {
		start("239.16.6.1", 11600);
		// Stops past packet 300, at layer 2, at a quiet packet so that the loss falls outside a
		// burst.
		int i = feed(0, j -> j > 300 && rec.info().clay == 2 && quiet(j));
		assertEquals(0, rec.info().congEv);
		assertEquals(0, rec.info().lost);
		assertTrue(rec.info().t0 < 50000);
		loseAndDrop(i, 2);
	}

	/** After the application lowers the limit, the agent counts packets at the new layer. */
	@Test(timeout = 30000)
	public void aLossIsStillSeenAfterTheLimitIsLowered() throws Exception {
		start("239.16.8.1", 11800);
		int i = feed(0, j -> j > 300 && rec.info().clay == 2);
		// The application lowers the receiver to layer 1.
		rec.limit(1);
		final int limited = i;
		// 100 packets pass at the lower limit before the loss is chosen.
		loseAndDrop(feed(i, j -> j > limited + 100 && quiet(j)), 1);
	}
}
