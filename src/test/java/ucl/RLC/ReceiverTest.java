/*
 * Feeds Receiver.havePkt hand-built datagrams. A truncated datagram and copies with one header
 * byte changed must never reach the client. The intact 20-byte packet must deliver the 4 bytes
 * after its 16-byte header.
 */
package ucl.RLC;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Receiver.havePkt: only whole data packets of this protocol reach the client. */
public class ReceiverTest {

	@Test
	public void shortForeignAndControlPacketsAreDropped() throws Exception {
		List<byte[]> got = new ArrayList<>();
		Receiver rec = new Receiver("239.16.5.1/11500");
		rec.attach(got::add);
		byte[] good = new byte[20];
		new OutHeader(1).fill(3, (short) 0, (short) 0, Header.RLC_F_CONS_ADDR, good);
		good[19] = 7;
		// Length 15 is shorter than the 16-byte header.
		rec.havePkt(new DatagramPacket(good, 15), 0);
		int[][] changes = { { 2, 0 }, { 0, 0x20 }, { 0, 0x12 }, { 1, 0x60 }, { 13, 1 } }; // magic, version, type, edge, profile
		for (int[] c : changes) {
			byte[] bad = good.clone();
			bad[c[0]] = (byte) c[1];
			rec.havePkt(new DatagramPacket(bad, 20), 0);
		}
		assertTrue(got.isEmpty());
		rec.havePkt(new DatagramPacket(good, 20), 0);
		assertArrayEquals(new byte[] { 0, 0, 0, 7 }, got.get(0));
	}
}
