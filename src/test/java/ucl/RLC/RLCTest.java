/*
 * Exercises RLC end to end, each case on its own multicast group. It covers a callback receiver
 * that joins layers above 0, the paced Wire capture, getPacket order on one layer, and suspend and
 * resume at both ends.
 */
package ucl.RLC;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** RLC sending and receiving, each in its own group. */
public class RLCTest {

	/** An RLC-driven sender of count numbered payloads, run in its own thread. */
	static Thread send(Sender sen, int layers, long period, final int count, final AtomicInteger asked) throws Exception {
		// The client returns null once count payloads have been handed out; asked lets a test
		// watch how many the sender has requested.
		sen.attach(layers, period, layer -> asked.get() < count ? Wire.payload(asked.getAndIncrement()) : null);
		Thread t = new Thread(() -> {
			try {
				sen.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	@Test(timeout = 30000)
	public void rlcDrivenSenderReachesACallbackReceiverThatJoinsLayers() throws Exception {
		String spec = "239.10.0.1/10000";
		final List<byte[]> got = Collections.synchronizedList(new ArrayList<>());
		final Receiver rec = new Receiver(spec);
		final AtomicInteger top = new AtomicInteger();
		rec.attach(p -> {
			got.add(p);
			top.accumulateAndGet(rec.info().clay, Math::max);
		});
		rec.start(false);
		// join waits until start returns after the client gives null; the pause lets the last
		// packets reach the receiver.
		send(new Sender(spec, (byte) 1), 3, 2000, 1500, new AtomicInteger()).join();
		Thread.sleep(200);
		assertTrue(got.size() > 300);
		for (byte[] p : got)
			assertTrue(Wire.number(p) >= 0);
		assertTrue(top.get() > 0);
		// limit(0) must bring the current layer down to 0 at once.
		rec.limit(0);
		assertEquals(0, rec.info().clay);
		rec.abort();
	}

	@Test(timeout = 30000)
	public void pacedSenderUsesTheScheduledLayersAtTheScheduledPace() throws Exception {
		long start = System.currentTimeMillis();
		Wire w = new Wire("239.10.1.1/10100", 3, 5000, 24, true);
		// Period 5000 is taken as 5 ms here: 24 paced packets must take at least 100 ms, that is
		// 20 times 5.
		assertTrue(System.currentTimeMillis() - start >= 20 * 5);
		for (int i = 0; i < 24; i++)
			assertEquals(i, Wire.number(java.util.Arrays.copyOfRange(w.data(i), 16, 16 + 64)));
		// Of 24 packets over 3 layers, half (12) go to layer 2 and a quarter (6) to layer 0.
		assertEquals(12, Collections.frequency(w.layers, 2));
		assertEquals(6, Collections.frequency(w.layers, 0));
	}

	/** One layer, so that the payloads come in the order sent. */
	@Test(timeout = 30000)
	public void getPacketReturnsEachPayloadInTurn() throws Exception {
		String spec = "239.10.2.1/10200";
		Receiver rec = new Receiver(spec);
		rec.start(false);
		Sender sen = new Sender(spec, (byte) 1);
		send(sen, 1, 2000, 100000, new AtomicInteger());
		for (int i = 0; i < 50; i++)
			assertEquals(i, Wire.number(rec.getPacket()));
		sen.abort();
		rec.abort();
	}

	@Test(timeout = 30000)
	public void suspendedSenderAndReceiverPauseAndGoOn() throws Exception {
		String spec = "239.10.3.1/10300";
		final AtomicInteger got = new AtomicInteger();
		Receiver rec = new Receiver(spec);
		rec.attach(p -> got.incrementAndGet());
		rec.start(false);
		AtomicInteger asked = new AtomicInteger();
		Sender sen = new Sender(spec, (byte) 1);
		send(sen, 3, 2000, 100000, asked);
		Thread.sleep(300);

		sen.suspend();
		// The count is sampled only after 50 ms, so only the next 300 ms must stay silent.
		Thread.sleep(50);
		int before = asked.get();
		Thread.sleep(300);
		assertEquals(before, asked.get());
		sen.resume();
		Thread.sleep(300);
		assertTrue(asked.get() > before);

		rec.suspend();
		// clay reads -1 while the receiver is suspended and 0 right after resume.
		assertEquals(-1, rec.info().clay);
		Thread.sleep(50);
		before = got.get();
		Thread.sleep(300);
		assertEquals(before, got.get());
		rec.resume();
		assertEquals(0, rec.info().clay);
		Thread.sleep(300);
		assertTrue(got.get() > before);
		sen.abort();
		rec.abort();
	}
}
