/*
 * Placeholder client that hands out zero-filled 256-byte packets and ignores received ones.
 */
package ucl;

import ucl.RLC.RLCRecClient;
import ucl.RLC.RLCSenClient;

class senCli implements RLCSenClient, RLCRecClient {

	public byte[] getPkt(int i) {
		byte[] pkt = new byte[256];
		return pkt;
	}

	public void havePkt(byte[] pkt) {
	}
}
