package ucl.RLC;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** SenLayers.whichNext: each layer opens with a burst, the top layer first; then half the rate a layer down. */
public class SenLayersTest {

	@Test(timeout = 30000)
	public void threeLayersScheduleLayersFlagsPatternAndDelay() throws Exception {
		// Unpaced capture of 16 packets on 3 layers at period 1000.
		Wire w = new Wire("239.16.2.1/11200", 3, 1000, 16, false);
		assertEquals(Arrays.asList(2, 2, 1, 1, 2, 2, 0, 0, 2, 1, 2, 0, 2, 1, 2, 0), w.layers);
		int[] flags = { 0x2b, 0x29, 0x2b, 0x29, 0x29, 0x29, 0x2b, 0x2d, 0x22, 0x22, 0x20, 0x22, 0x20, 0x20, 0x20, 0x20 };
		int[] pattern = { 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 3, 3, 3, 3 };
		// Delays are in periods: delay[i] * 1000 is what sendNext returned.
		long[] delay = { 0, 1, 0, 1, 0, 1, 0, 5, 1, 1, 1, 1, 1, 1, 1, 1 };
		for (int i = 0; i < 16; i++) {
			InHeader h = new InHeader(w.data(i));
			assertEquals(flags[i], h.flags);
			assertEquals(pattern[i], h.pn);
			// Every packet carries the layer count 3, whatever its own layer.
			assertEquals(3, h.layer_n);
			assertEquals(delay[i] * 1000, (long) w.delays.get(i));
		}
	}
}
