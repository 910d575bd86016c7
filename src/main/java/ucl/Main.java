package ucl;

import ucl.RLC.Receiver;
import ucl.RLC.Sender;

/**
 * The start of package ucl:
 * <ul>
 * <li>send ADDR/PORT: zero-filled packets on 5 RLC layers, until interrupted;</li>
 * <li>receive ADDR/PORT: logs each RLC packet;</li>
 * <li>receive ADDR/PORT FILE: writes into FILE the RMDP transfer carried over RLC, with RMDP
 * control at port+1, as telbelia.Telbelia sends it.</li>
 * </ul>
 */
public class Main {
	public static void main(String[] args) throws Exception {
		if (args[0].equals("send")) {
			Sender sen = new Sender(args[1], (byte) 1);
			sen.attach(5, 3906L, new senCli());
			sen.start();
			return;
		}
		Receiver rlc = new Receiver(args[1]);
		if (args.length > 2) {
			ucl.RMDP.Receiver rmdp = new ucl.RMDP.Receiver(args[2]);
			int slash = args[1].indexOf("/");
			// RMDP control is the port plus one: 6000 gives 6001. ADDR/PORT needs a slash, or
			// substring throws.
			rmdp.setAddr(args[1].substring(0, slash) + "/" + (Integer.parseInt(args[1].substring(slash + 1)) + 1));
			// Each side is attached to the other: RMDP to the RLC receiver, RLC to RMDP.
			rmdp.attach(new util(rlc));
			rlc.attach(rmdp);
		} else
			rlc.attach(new recCli());
		rlc.start(true);
	}
}
