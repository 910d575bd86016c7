/*
 * Drives Rlcsender through init, run and stop as a host would. A 700-byte file must reach an RLC
 * receiver as three 256-byte payloads in order, and stop must end a long run. init's options and
 * defaults must also be accepted by Sender.attach.
 */
package ucl;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import ucl.RLC.Receiver;
import ucl.RLC.Sender;

/** Rlcsender driven as its host drives it. */
public class RlcsenderTest {

	@Test(timeout = 30000)
	public void aFileOfThreeChunksReachesAReceiverInOrderAndRunReturns() throws Exception {
		byte[] data = Programs.data(700);
		List<byte[]> got = Collections.synchronizedList(new ArrayList<>());
		Receiver rec = new Receiver("239.14.0.1/6100");
		rec.attach(got::add);
		rec.start(false);
		Rlcsender r = new Rlcsender();
		r.init(new String[] { "-d", "239.14.0.1/6100", "-f", Programs.file(data).getPath(), "-n", "1", "-p", "10000" });
		r.run();
		Thread.sleep(200);
		assertEquals(3, got.size());
		for (int i = 0; i < 3; i++)
			assertArrayEquals(Arrays.copyOfRange(data, 256 * i, 256 * i + 256), got.get(i));
		rec.abort();
	}

	@Test(timeout = 30000)
	public void stopEndsRunEarly() throws Exception {
		Rlcsender r = new Rlcsender();
		// A 2000-chunk file keeps run going when stop is called.
		r.init(new String[] { "-d", "239.14.1.1/6110", "-f", Programs.file(new byte[256 * 2000]).getPath(), "-n", "1", "-p", "10000" });
		Thread t = new Thread(r);
		t.start();
		Thread.sleep(300);
		r.stop();
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	public void optionsAndDefaultsAreAPairThatAttachAccepts() throws Exception {
		Rlcsender r = new Rlcsender();
		String file = Programs.file(new byte[10]).getPath();
		r.init(new String[] { "-d", "239.1.2.3/5002", "-t", "3", "-f", file });
		assertEquals(5002, r.base_port);
		assertEquals(3, r.ttl);
		// The default nLayers and period must pass attach's period limit.
		new Sender("239.1.2.3/5002", (byte) 1).attach(r.nLayers, r.period);
		// A second init with only -n, -p and -f must replace the layers and period.
		r.init(new String[] { "-n", "2", "-p", "9000", "-f", file });
		assertEquals(2, r.nLayers);
		assertEquals(9000, r.period);
	}
}
