/*
 * Receiver callback that only prints a notice for each delivered packet.
 */
package ucl;

import ucl.RLC.RLCRecClient;

class recCli implements RLCRecClient {

	public void havePkt(byte[] pkt) {
		System.out.println("have packet! ");
	}
}
