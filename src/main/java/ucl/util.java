/*
 * RMDP receiver client backed by an RLC Receiver: it reports the RLC base period and aborts that
 * receiver when RMDP signals the end.
 */
package ucl;

import ucl.RLC.Receiver;
import ucl.RMDP.RMDPRecClient;

/**
 * Processes the RMDP events.
 */
class util implements RMDPRecClient {

	private Receiver rlc;

	util(Receiver rlc) {
		this.rlc = rlc;
	}

	public long getPeriod() {
		// t0 is given in microseconds.
		return rlc.info().t0;
	}

	public void rmdpEnd(boolean err) {
		try {
			System.out.println("Terminated with " + err);
			rlc.abort();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

}
