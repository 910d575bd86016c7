/*
 * Sends a file in 256-byte chunks through an RLC Sender. init reads -d host/port, -t TTL, -n
 * layers, -p period and -f file, then opens the file and builds the sender. run attaches the layer
 * count and period, falling back to 5 and 7812 when those options were absent. It then loops: it
 * selects the next layer and sends the next chunk, until the whole file is read or stop sets the
 * flag. The inner senCli client reads 256-byte blocks from the same open file.
 */
package ucl;

import java.io.RandomAccessFile;
import java.net.InetAddress;

import telritia.Telritia;

import ucl.RLC.RLCSenClient;
import ucl.RLC.Sender;

public class Rlcsender implements Telritia {
	InetAddress base_address;
	int base_port, ttl = 1, nLayers = 5;
	senCli app;
	ucl.RLC.Sender sen;
	private RandomAccessFile ifile;
	int fileLength;
	long period=7812L;
	// set by stop, so that run ends after the packet in flight
	volatile boolean stopped = false;
	
	
        // set when the layer and period options are given
        Boolean setLayer = Boolean.FALSE;
        Boolean setPeriod = Boolean.FALSE;

	public void control(String arg) throws Exception {}

	InetAddress getAddress(String spec) {
		InetAddress address = null;
		try {
			address = InetAddress.getByName(spec.substring(0, spec.indexOf("/")));
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return address;
	}

	int getPort(String spec) {
		return Integer.parseInt(spec.substring(spec.indexOf("/") + 1));
	}

        public class senCli implements RLCSenClient {

            senCli() {
            }

            public byte[] getPkt(int packetNumber) {
                byte[] pkt = null;
                try{
                    // Each call reads the next 256 bytes at the file's current position, whatever
                    // packetNumber is; after an error the buffer is returned as far as it was
                    // filled.
                    pkt = new byte[256];
                    ifile.read( pkt );
                }
                catch(Exception e){
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
            return pkt;
            }


        }

	public void init(String[] args) throws Exception {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-d")) {
				base_address = getAddress(args[++i]);
				base_port = getPort(args[i]);
			} else if (args[i].equals("-t")) {
				ttl = Integer.parseInt(args[++i]);
			} else {
				if (args[i].equals("-n")) {
					nLayers = Integer.parseInt(args[++i]);
                                	setLayer = Boolean.TRUE;
				}
				if (args[i].equals("-p")) {
					period = Integer.parseInt(args[++i]);
                                	setPeriod = Boolean.TRUE;
				}
				if (args[i].equals("-f")) {
					ifile = new RandomAccessFile(args[++i], "r");
					fileLength = (int) ifile.length();
					// An empty file is refused here, so run's loop always has data to read.
					if (fileLength <= 0) {
						throw new Exception("Something Wrong with the File size.");
					}
				}
			}
		}
		app = new senCli();
		sen = new ucl.RLC.Sender(base_address, base_port, (byte) ttl);
	}

	public void run() {
		int lengthSoFar = 0;
		try {
			// The flags only ever hold the Boolean.TRUE or Boolean.FALSE constants, so this
			// identity test tells whether the option was given.
			if ( setLayer != Boolean.TRUE )
                        	nLayers = 5;
			if ( setPeriod != Boolean.TRUE )
                        	period = 7812L;
			sen.attach( nLayers, period );
			// lengthSoFar counts the bytes read so far, so the loop ends after the last chunk.
			while (ifile.length() > 0 && lengthSoFar < ifile.length() && !stopped) {
				sen.getNextLayer();
				byte b[] = new byte[256];
				// read returns the number of bytes read, so a last partial chunk adds less than
				// 256, yet the whole buffer is sent, with zeros after the data.
				lengthSoFar += ifile.read(b);
				sen.send (b);
			}
		} catch (Exception e) {
           		System.out.println(e.getMessage());
            		e.printStackTrace();
		}
		// The file is closed however the loop ended, including after stop or an exception.
		try { ifile.close(); } catch (Exception e) {}
	}

	public void stop() throws Exception {
		stopped = true;
	}
}
