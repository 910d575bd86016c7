// Copies a file over RMDP carried by RLC with ucl.RmdpRlc, the library's own pairing.
//   receive ADDR/PORT FILE   waits for the file and writes it to FILE
//   send ADDR/PORT FILE      sends FILE until the transfer ends
// RmdpRlc appends the digit 1 to PORT for the RMDP control address (5000 gives 50001), so PORT
// must be at most 6553. Run both inside the namespace (see README).
public class CopyFile {
	public static void main(String[] args) throws Exception {
		// Any first argument other than send is taken as receive.
		if (args[0].equals("send"))
			new ucl.RmdpRlc.Sender(args[1], (byte) 1, args[2]).start();
		else
			System.out.println("Received: " + new ucl.RmdpRlc.Receiver(args[1], (byte) 1, args[2]).start(true));
		// System.exit ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
