/*
 * Starts ucl.Main as a sender and as a logging receiver, each in its own JVM, on one group. An
 * in-process Receiver must get a 256-byte zero-filled packet, and the logger's output is read
 * until its packet line.
 */
package ucl;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import ucl.RLC.Receiver;

/** The send and receive uses of ucl.Main; the file use is in telbelia.TelbeliaTest. */
public class MainTest {

	@Test(timeout = 30000)
	public void sendGivesZeroFilledPacketsThatReceiveLogs() throws Exception {
		Process send = Programs.java("ucl.Main", "send", "239.15.0.1/6200");
		Process log = Programs.java("ucl.Main", "receive", "239.15.0.1/6200");
		try {
			BlockingQueue<byte[]> got = new ArrayBlockingQueue<>(1);
			Receiver rec = new Receiver("239.15.0.1/6200");
			// offer on a one-slot queue keeps the first packet and drops later ones without
			// blocking the receive thread.
			rec.attach(got::offer);
			rec.start(false);
			assertArrayEquals(new byte[256], got.poll(10, TimeUnit.SECONDS));
			BufferedReader lines = new BufferedReader(new InputStreamReader(log.getInputStream()));
			String line;
			while ((line = lines.readLine()) != null && !line.equals("have packet! "))
				;
			assertEquals("have packet! ", line);
		} finally {
			send.destroy();
			log.destroy();
		}
	}
}
