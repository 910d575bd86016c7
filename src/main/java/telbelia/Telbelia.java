/*
 * Sends a stream read from a URL over layered RLC multicast through an RMDP sender. init must come
 * before run: it reads -d host/port, -f URL, -t TTL, -n layer count and -p period. run opens the
 * URL and points the RMDP sender at port+1. It then attaches the RMDP sender to an RLC Sender on
 * the base port and starts it. stop aborts that sender and interrupts the thread that ran run.
 */
package telbelia;

import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URL;

import telritia.Telritia;

import ucl.RLC.Sender;

public class Telbelia implements Telritia {
	InetAddress base_address;
	int base_port, ttl = 15, nLayers = 6;
	long period=3905L;
	Sender sen;
	ucl.RMDP.Sender rmdp;
	URL u;
	Thread myThread;
	private RandomAccessFile ifile;
	int fileLength;

	public void control(String arg) throws Exception {}

	InetAddress getAddress(String spec) {
		InetAddress address = null;
		try {
			// Takes the part before the first slash, so host/5000 looks up host; a failed lookup
			// is printed and yields null.
			address = InetAddress.getByName(spec.substring(0, spec.indexOf("/")));
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return address;
	}

	int getPort(String spec) {
		// Parses the text after the slash, so host/5000 gives 5000.
		return Integer.parseInt(spec.substring(spec.indexOf("/") + 1));
	}

	public void init(String[] args) throws Exception {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-d")) {
				base_address = getAddress(args[++i]);
				base_port = getPort(args[i]);
			} else if (args[i].equals("-f")) {
				u = new URL (args[++i]);
			} else if (args[i].equals("-t")) {
				ttl = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-n")) {
				nLayers = Integer.parseInt(args[++i]);
			}
			else if (args[i].equals("-p")) {
				period = Integer.parseInt(args[++i]);
			}
		}
	}

	public void run() {
		try {
			rmdp = new ucl.RMDP.Sender(u.openStream());
			rmdp.setAddr(base_address, base_port + 1);
			try {
				// Kept so stop can interrupt this thread; stop needs run to have set both myThread
				// and sen first.
				myThread = Thread.currentThread();
				sen = new Sender(base_address, base_port, (byte) ttl);
				
				sen.attach(ucl.RMDP.Sender.N_LAYERS, period, rmdp);
				
				sen.start();
			} catch (Exception e) {
				System.err.println(e);
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	public void stop() throws Exception {
		sen.abort();
		myThread.interrupt();
	}
}
