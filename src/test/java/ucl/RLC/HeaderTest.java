package ucl.RLC;

import static org.junit.Assert.*;

import org.junit.Test;

/** The RLC header: what OutHeader writes, what InHeader reads, and the global index. */
public class HeaderTest {

	@Test
	public void whatOutHeaderFillsReadsBackThroughInHeader() {
		byte[] buf = new byte[16];
		// The arguments are layer count 200, lsn -2, pattern 300 and the flags.
		new OutHeader(0x12345678).fill(200, (short) -2, (short) 300, (byte) (Header.RLC_F_IN_BURST | Header.RLC_F_CONS_ADDR), buf);
		InHeader h = new InHeader(buf);
		assertTrue(h.checkMagic() && h.checkVersion() && h.isData() && h.checkBandProfile());
		assertTrue(h.checkEdgeTrig() && h.consecAddr() && h.isInBurst());
		assertFalse(h.isBurstEnding() || h.isWarmUp());
		assertEquals(0x12345678, h.suid);
		// -2 comes back negative, so lsn is read as a signed short.
		assertEquals(-2, h.lsn);
		assertEquals(300, h.pn);
		assertEquals(200, h.layer_n);

		buf[0] = 0x12; // version 1, warm-up type
		buf[1] = Header.RLC_F_EDGE_TRIG;
		h = new InHeader(buf);
		assertTrue(h.checkVersion() && h.isWarmUp() && !h.isData());
		assertFalse(h.checkEdgeTrig() || h.consecAddr() || h.isInBurst());
		// An unknown version in byte 0 and a zero in byte 2 fail both checks.
		buf[0] = 0x20;
		buf[2] = 0;
		h = new InHeader(buf);
		assertFalse(h.checkVersion() || h.checkMagic());
	}

	/** At every level, the packets of the layers up to it count 0, 1, 2... in the order they are sent. */
	@Test(timeout = 30000)
	public void globalIndexCountsEachLevelsPacketsInSendOrderInAndOutOfBursts() throws Exception {
		Wire w = new Wire("239.16.1.1/11100", 4, 100, 600, false);
		int[] bursts = new int[2];
		for (int c = 0; c < 4; c++) {
			int next = 0;
			for (int i = 0; i < 600; i++) {
				int l = w.layers.get(i);
				if (l > c)
					continue;
				InHeader h = new InHeader(w.data(i), l, c, 0);
				// next counts only packets of layers up to c, so the index has no gaps at any
				// level.
				assertEquals(next++, h.globalIndex(l, c));
				bursts[h.isInBurst() ? 1 : 0]++;
			}
		}
		// More than 100 packets on each side of the burst flag, so both cases are covered.
		assertTrue(bursts[0] > 100 && bursts[1] > 100);
	}
}
