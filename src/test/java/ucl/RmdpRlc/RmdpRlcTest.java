package ucl.RmdpRlc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

import ucl.Programs;

/** A file copied over RMDP carried by RLC, into a file and through a pipe. */
public class RmdpRlcTest {

	/** Starts the sender in its own thread once the receiver has had time to join. */
	static void sendLater(final String spec, final File file) {
		new Thread(() -> {
			try {
				// Packets sent before the receiver joins the group do not reach it.
				Thread.sleep(300);
				new Sender(spec, (byte) 1, file.getPath()).start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	@Test(timeout = 60000)
	public void aFileArrivesIdentical() throws Exception {
		File in = Programs.file(Programs.data(100000)), out = Programs.file(new byte[0]);
		Receiver rec = new Receiver("239.11.0.1/5100", (byte) 1, out.getPath());
		sendLater("239.11.0.1/5100", in);
		// start(true) returns true only once the file is complete.
		assertTrue(rec.start(true));
		assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test(timeout = 60000)
	public void thePipeYieldsTheFileThenEndOfStream() throws Exception {
		File in = Programs.file(Programs.data(5000));
		Receiver rec = new Receiver("239.11.1.1/5110", (byte) 1);
		// start(false) returns at once; the data comes through getInput.
		rec.start(false);
		sendLater("239.11.1.1/5110", in);
		InputStream pipe = rec.getInput();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// The loop ends only when read returns -1 at the end of the transfer.
		for (int b; (b = pipe.read()) >= 0;)
			got.write(b);
		assertArrayEquals(Files.readAllBytes(in.toPath()), got.toByteArray());
	}

	/** The sender hears requests at the port with the digit 1 appended: 5120 gives 51201. */
	@Test(timeout = 60000)
	public void theSenderTakesRequestsAtThePortWithADigitOneAppended() throws Exception {
		InetAddress group = InetAddress.getByName("239.11.2.1");
		// Listens on layer 0's port to catch the sender's first packet.
		MulticastSocket layer0 = new MulticastSocket(5120);
		layer0.joinGroup(group);
		Sender sen = new Sender("239.11.2.1/5120", (byte) 1, Programs.file(Programs.data(1000)).getPath());
		// magic, session 0, 30 packets more
		byte[] req = ByteBuffer.allocate(16).putInt(0x15a85afe).putInt(0).putInt(30).array();
		// The request goes out before run, so it must be taken by what the constructor opened at
		// 51201.
		new MulticastSocket().send(new DatagramPacket(req, 16, group, 51201));
		Thread.sleep(100);
		new Thread(sen).start();
		// The first packet already counts the 30 asked for: 40 + 30 = 70.
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		layer0.receive(p);
		// bytes 16-19 of the RMDP header, after the 16 of RLC: the packets left, 40 without the request
		assertEquals(70, ByteBuffer.wrap(p.getData(), 32, 4).getInt());
		layer0.close();
	}
}
