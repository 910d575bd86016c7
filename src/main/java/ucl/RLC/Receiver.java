package ucl.RLC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 *
 * This is the class that encapsulates the functionalities to be called by the receivers
 * 
 */
public class Receiver {
	
	/**
	 * Two delivery paths: a callback client, or a one-slot handoff through pktReady, flagged by
	 * pktIsReady and guarded by pktLock.
	 */
	private RLCRecClient		client;
	private RecLayers 			layers;
	private ordQueue			q;
	private CCAgent				congContr;
	private Thread				congContrT;
	private final Object		pktLock = new Object();
	private boolean				pktIsReady;
	private byte[]				pktReady;
	private boolean				terminated;
	
/**
 *
 * Creates this RLC receiver and sets up the required initial conditions.
 * The first address/port for the group must be specified in the notation:
 * 
 * String spec = "227.1.2.3/10000"
 *
 */
	public Receiver(String spec) throws Exception{
		layers = new RecLayers(parseAddr(spec),parsePort(spec));
		postConst();
	}
	
/**
 *
 * Same as above, but with the number of layers as a parameter.
 * Consecutive addresses are assumed for the layers
 *
 */
	public Receiver(String spec, int layers) throws Exception{
		this.layers = new RecLayers(parseAddr(spec),parsePort(spec),layers);
		postConst();
	}
	
/**
 *
 * Same as first, but with address and port number (integer) as parameters
 *
 */
	public Receiver(InetAddress addr, int port) throws Exception {
		layers = new RecLayers(addr,port);
		postConst();
	}
	
/**
 *
 * Same as above, but with the number of layers as a parameter.
 * Consecutive addresses are assumed for the layers
 *
 */
	public Receiver(InetAddress addr, int port, int layers) throws Exception {
		this.layers = new RecLayers(addr,port,layers);
		postConst();
	}
	
	private void postConst() throws Exception {
		// Queue used by the congestion agent to order received headers.
		q = new ordQueue(Defs.MAX_PLAYOUT,Defs.TARGET_PLAYOUT);
		client = null;
		terminated = false;
		pktIsReady = false;
		congContr = new CCAgent(layers,q);
		layers.passCC(congContr);
	}
	
/**
 *
 * Just like the first constructor shown above, but takes an explicit
 * address/port specification for each layer.
 *
 */
	public Receiver(String[] specs) throws Exception{
		InetAddress[] addrList = new InetAddress[specs.length];
		int[] portList = new int[specs.length];
		int l;
		for(l=0; l < specs.length; l++) {
			addrList[l] = parseAddr(specs[l]);
			portList[l] = parsePort(specs[l]);
		}
		layers = new RecLayers(addrList,portList);
		postConst();
	}
	
/**
 *
 * Same as above, but with explicit addresses and a base port; 
 * the ports of consecutive layers are spaced by 2
 *
 */
	public Receiver(InetAddress[] addrList, int port) throws Exception {
		layers = new RecLayers(addrList,port);
		postConst();
	}
	
	
/**
 *
 * Requests stop of receiving and termination of this session
 *
 */
	public void abort() throws Exception {
		terminated = true;
		layers.dropAll();
		layers.finish();
		congContrT.stop();
	}
    
/**
 *
 * Attaches a callback for the activation of this RLC receiver.
 *
 */
	public void attach(RLCRecClient client) {
		this.client = client;
	}
	
/**
 *
 * Returns the next packet available. If the attach method has been
 * used then this method is not allowed since it would interfere with
 * the callback executing the havePkt method as provided by the attached client
 *
 */    
	public byte[] getPacket () {
	
		byte[] res = null;
		
		try {
			synchronized (pktLock) {
				while(!pktIsReady) pktLock.wait();
				res = pktReady;
				pktIsReady = false;
				pktLock.notifyAll();
				return res;
			}	
		} 
		catch (Exception e) {};
		return res;
	}
	
    void havePkt(DatagramPacket pkt, int layer) {

		if(terminated) return;
		// Packets shorter than the 16-byte header are ignored.
		if(pkt.getLength() < Header.HEADER_SIZE) return;
		Header h = new InHeader(pkt.getData(), layer, layers.getCurrent(), System.currentTimeMillis());
		if (!h.checkMagic()) return;
		if (!h.checkVersion()) return; // this just isn't our hdr
		if (!h.isData()) {
		   /*
			* Control packets are not handled
			*/
		   return;
			}

		if(!h.checkEdgeTrig()) return;
		if(!h.checkBandProfile()) return;
		byte buf[] = pkt.getData();
		// The payload is copied out without the 16 header bytes.
		int bufLen = pkt.getLength()-Header.HEADER_SIZE;
		byte[] b = new byte[bufLen];
		for (int i=0; i<bufLen; i++) {
			b[i] = buf[i+Header.HEADER_SIZE];
		}
		if(client == null) {
			try {
				synchronized (pktLock) {
					while(pktIsReady) pktLock.wait();
					pktIsReady = true; 
					pktReady = b;
					pktLock.notifyAll();
				}
			} catch (Exception e)  {}		
		}
		else {
		   	try { 
				// Calls are serialized on the client object.
				synchronized (client) {
					client.havePkt(b);
				}
		   	} catch (Exception e) {}
		}
		
		// With only the first address known, the rest are derived from it as MAX_LAYERS
		// consecutive addresses when the header marks them consecutive.
		if(!layers.haveAddrList()) {
		 	if(!h.consecAddr()) return;
		 	try {
				layers.setConsecutive(Defs.MAX_LAYERS);
		 	} catch (Exception e) {
				System.err.println("this shoudn't happen");
				return;
		 	}
		}
		try {
				// The header's layer count gives the highest available index, so layer_n 4 gives
				// 3.
				layers.setAvailableLayer(h.layer_n-1);
		} catch (Exception e) {
			System.err.println("this shoudn't happen");
			return;
		}
		int idx = h.globalIndex(layer, Defs.MAX_LAYERS);
		q.insert(h,idx);
    }
	
    public Info info() {
	return congContr.info();
    }
	
/**
 *
 * Allows to change on the fly the limit to the layer indexes that can be
 * subscribed by this application
 * 
 * Input parameter: the next requested layer limit
 *
 */
	public int limit(int newLim) throws Exception {
		return layers.setLimitLayer(newLim);
	}
	
    private InetAddress parseAddr(String spec) throws Exception{
		// The spec must be exactly "address/port"; any other number of '/' tokens fails.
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
 * Causes this RLC receiver to be resumed after a previous suspension
 *
 */
    public void resume() throws Exception {
		layers.restart();
    }
	
/**	
 *
 * Starts up this RLC receiver and (optionally) waits or not for its complete termination
 *
 */
    public void start(boolean join) throws Exception, InterruptedException, IOException {
		 layers.start(this);
		 congContrT = new Thread(congContr);
		 congContrT.start();
		 if(join) congContrT.join();
    }
    
/**
 *
 * Pauses this RLC receiver that may be later resumed by calling the resume method
 *
 */
	public void suspend() throws Exception {
		layers.suspend();
	}
}
