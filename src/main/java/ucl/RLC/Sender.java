package ucl.RLC;

import java.io.IOException;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 *
 * This is the class that provides the main functionalities to be called by the senders
 * 
 * It can be used in either of the variants described as follows:
 *
 * 1. The application calls send for each packet; the call is paced
 * according to the layer schedule.
 *
 * 2. RLC-AWARE: supply an RLC callback client; packets are then requested
 * from it by the sender thread started with start.
 *
 * The number of layers and the stimulation period are specified when attaching.
 *
 */
public class Sender implements Runnable {
	
	/**
	 * Nextime is the absolute time in milliseconds when the next packet is due.
	 */
	private RLCSenClient client;
	private SenLayers layers;
	private Thread thisThread;
	private long Nextime;
	private long wentSleep;
	private long late;
	private long prevDelta;
	/**
	 * The part of the deltas below a millisecond, in microseconds, carried into the next delta.
	 */
	private long remainder;
	/**
	 * The period limit is halved for each extra layer: 3 layers allow at most 31250.
	 */
	public static final long MAX_L0_PERIOD = 125000; // in microseconds
													// that is, 125 milliseconds
	
/**
 *
 * Creates this RLC session and sets up the initial conditions under the address/port parameters.
 * The first address/port for the group must be specified in the notation:
 * 
 * String spec = "227.1.2.3/10000"
 *
 * The port base number is for the first layer.
 *
 */
	public Sender(String spec, byte ttl) throws Exception {
		layers = new SenLayers(parseAddr(spec),parsePort(spec),ttl);
	}
	
/**
 *
 * Same as above, but with address and port number (integer) as parameters
 *
 */
	public Sender(InetAddress addr, int port, byte ttl) throws Exception {
		layers = new SenLayers(addr,port,ttl);
	}
	
	
/**
 *
 * Just like the constructor shown above, but allows to specify an arbitrary
 * address and port for each of the various layers.
 *
 */
	public Sender(String[] specs, byte ttl) throws Exception {
		int len = specs.length;
		InetAddress[] addrList = new InetAddress[len];
		int[] portList = new int[len];
		int l;
		for(l=0; l < len; l++) {
			addrList[l] = parseAddr(specs[l]);
			portList[l] = parsePort(specs[l]);
		}
		layers = new SenLayers(addrList,portList,ttl);
	}
	
/**
 *
 * Same as above, but with explicit addresses and a base port
 *
 */
	public Sender(InetAddress[] addrList, int port, byte ttl) throws Exception {
		layers = new SenLayers(addrList,port,ttl);
	}
	
/**
 *
 * Requests stop of transmitting and termination of this session
 *
 */
	public void abort() throws Exception {
		thisThread.stop();
	}
	
	
/**
 *
 * Attaches this RLC sender in shimming mode with an implied number of layers and a base stimulation period.
 *
 */
	public void attach(int nLayers, long period) throws Exception {
		layers.postConst(nLayers, checkPeriod(period,nLayers));
	}
    
/**
 *
 * Attaches a callback and related parameters for the activation of this RLC sender
 *
 */
	public void attach(int nLayers, long period, RLCSenClient client) throws Exception {
		layers.postConst(nLayers, checkPeriod(period,nLayers));
		this.client = client;
		Nextime = 0;
    	prevDelta = 0;
	}
	
	private long checkPeriod(long t, int nLayers) throws Exception {
		// With 4 layers, 125000/8 gives a largest allowed period of 15625.
		if(t > MAX_L0_PERIOD/(1<<(nLayers-1))) // the period must shrink as layers are added
	 	throw (new Exception ("Period in with "+nLayers+" layers must be < "+MAX_L0_PERIOD/(1<<(nLayers-1))));
		return t;
	}
	
/**
 *
 * For non RLC-aware applications: computes and returns the index of the next layer to be utilized
 *
 */
	public int getNextLayer() {
		return layers.whichNext();
	}
	
    private InetAddress parseAddr(String spec) throws Exception{
		StringTokenizer addrT = new StringTokenizer(spec,"/");
		if (addrT.countTokens() != 2) throw new Exception("Bad Address Format");
		return InetAddress.getByName(addrT.nextToken());
    }
	
    private int parsePort(String spec) throws Exception{
		StringTokenizer addrT = new StringTokenizer(spec,"/");
		if (addrT.countTokens() != 2) throw new Exception("Bad Address Format");
		addrT.nextToken();
		return Integer.parseInt(addrT.nextToken());
    }
   
/**
 *
 * Causes this RLC sender to be resumed with the original thread taking over again
 *
 */
	public void resume() throws Exception {
		// Pushes the schedule forward by the suspended time so no catch-up burst follows.
		Nextime += System.currentTimeMillis()-wentSleep;
		thisThread.resume();
	}
	
	/**
	 * A delta in microseconds as whole milliseconds; the rest goes into remainder.
	 */
	private long millis(long delta) {
		remainder += delta;
		long ms = remainder/1000;
		remainder %= 1000;
		return ms;
	}

/**
 *
 * Sender thread body: requests packets from the attached client and sends them
 * paced by the layer schedule, until the client returns null
 *
 */
	 public void run()
     {	
    	while (true) {
    		int next = layers.whichNext();
			
			byte[] pkt = client.getPkt(next);
			if(pkt == null) {
				try {this.abort();} catch(Exception E) {};
				return;
			}
			// The delta from sendNext is turned into milliseconds, the remainder carried on.
			long next_time = millis(layers.sendNext(pkt));
			// Lateness is subtracted from the sleep so the average pace holds after a delay.
			late = System.currentTimeMillis()-Nextime;
			Nextime += next_time;
			if (next_time > late) {
				try { Thread.sleep(next_time-late);} catch (InterruptedException e) {}
			}
		}
     }

/**
 *
 * Transmits a new packet, waiting first until its scheduled time
 *
 */
	public void send(byte[] dati) {
		long now;
		// The first call sends at once and starts the clock.
		if(Nextime == 0)
			Nextime = System.currentTimeMillis();
		now = System.currentTimeMillis();
		if(now < Nextime) {
			try {
				Thread.sleep(Nextime-now);
			} catch (InterruptedException e){}
		} 
		prevDelta = millis(layers.sendNext(dati));
		Nextime += prevDelta;
	}

/**
 *
 * Starts up this RLC Sender.
 * An application must have attached to this sender as an object of its class
 * in order this method to be valid
 *
 */	 
	public void start() throws Exception, InterruptedException, IOException {
		if(client == null) throw(new Exception("For the RLC-driven mode must specify a client reference"));
		Nextime = System.currentTimeMillis();
		late = 0;
		thisThread = new Thread(this);
		thisThread.start();
		// Blocks the caller until the sender thread ends.
		thisThread.join();
	}

/**
 *
 * Pauses this RLC sender that may be later resumed by calling the resume method
 *
 */
	public void suspend() throws Exception {
		wentSleep = System.currentTimeMillis();
		thisThread.suspend();
	}
}
