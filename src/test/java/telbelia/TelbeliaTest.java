/*
 * Checks Telbelia three ways. A file URL sent at TTL 1 must reach a ucl.Main receiver process byte
 * for byte, stop must end run during a transfer, and init's options must land in the session
 * fields.
 */
package telbelia;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

import ucl.Programs;

/** Telbelia streaming a URL, and ucl.Main writing what Telbelia sends. */
public class TelbeliaTest {

	@Test(timeout = 60000)
	public void aFileUrlArrivesIdenticalAtTheReceiverOfPackageUcl() throws Exception {
		File in = Programs.file(Programs.data(100000)), out = Programs.file(new byte[0]);
		Process rec = Programs.java("ucl.Main", "receive", "239.13.0.1/6000", out.getPath());
		// The receiver process needs time to join the group before Telbelia sends, or the first
		// packets would go by unheard.
		Thread.sleep(1000);
		Telbelia tel = new Telbelia();
		tel.init(new String[] { "-d", "239.13.0.1/6000", "-f", in.toURI().toString(), "-t", "1" });
		new Thread(tel).start();
		// output blocks until the receiver process exits, so this line also waits for the whole
		// transfer.
		assertTrue(Programs.output(rec).contains("Terminated with true"));
		assertEquals(0, rec.exitValue());
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test(timeout = 30000)
	public void stopEndsRunDuringATransfer() throws Exception {
		Telbelia tel = new Telbelia();
		// 2000000 bytes keep the transfer running when stop is called 500 ms later.
		tel.init(new String[] { "-d", "239.13.1.1/6010", "-f", Programs.file(Programs.data(2000000)).toURI().toString() });
		Thread t = new Thread(tel);
		t.start();
		Thread.sleep(500);
		tel.stop();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void optionsSetTheSession() throws Exception {
		Telbelia tel = new Telbelia();
		tel.init(new String[] { "-d", "239.1.2.3/5002", "-f", "file:/x", "-t", "7", "-p", "2000" });
		assertEquals(InetAddress.getByName("239.1.2.3"), tel.base_address);
		assertEquals(5002, tel.base_port);
		assertEquals("file:/x", tel.u.toString());
		assertEquals(7, tel.ttl);
		assertEquals(2000, tel.period);
	}
}
