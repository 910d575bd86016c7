/*
 * Holds the multicast address and port of each layer, layer 0 first, in arrays sized
 * Defs.MAX_LAYERS, with addrListSize counting the filled entries. A constructor fixes layer 0 and
 * may fill the rest. Otherwise setAddrList or setConsecutive completes the list, and each can run
 * only once. Completing the list sets haveAll, after which isUsable stops throwing. Odd ports are
 * rounded down to even, and every address passed in is checked to be multicast.
 */
package ucl.RLC;

import java.net.InetAddress;
import java.util.Arrays;

class Layers {
	
	protected InetAddress[] addrs;
	protected int[] ports;
	/**
	 * True once every layer's address is known; from then on both list setters refuse to run.
	 */
	private boolean haveAll;
	protected int addrListSize;
	protected boolean isStarted;
	
	Layers() { 
		addrs = new InetAddress[Defs.MAX_LAYERS];
		ports = new int[Defs.MAX_LAYERS];
		haveAll = false;
		addrListSize = 0;
		isStarted = false;
	}
	
	Layers(InetAddress addr, int port) throws Exception {
		this();
		if(!addr.isMulticastAddress()) {
			throw new Exception("Must provide a Multicast Address!");
		}
		// An odd port is rounded down, so 10001 becomes 10000, and layers derived from it then sit
		// on 10002, 10004 and so on.
		if(port%2 != 0) {
			port-=1;
			Defs.warn("Port number must be even! Changed to "+port);
		}
		addrs[0] = addr;
		ports[0] = port;
		addrListSize = 1;
	}
	
	Layers(InetAddress addr, int port, int layers) throws Exception {
		this(addr,port);
		setConsecutive(layers);
	}
	
	Layers(InetAddress[] addrList, int port)  throws Exception {
		this(addrList[0],port);
		if(addrList.length == 0) throw new Exception ("Must non void address list!");
		if(addrList.length > Defs.MAX_LAYERS) throw new Exception("Too many layers ("+addrList.length+") we" +
				" only support "+Defs.MAX_LAYERS);
		for(int i=1; i<addrList.length; i++) {
			if(!addrList[i].isMulticastAddress()) {
				throw new Exception("Must provide a Multicast Address!");
			}
			addrs[i] = addrList[i]; 
			// Layer i gets ports[0]+2*i, so base port 10000 and three addresses give 10000, 10002,
			// 10004.
			ports[i] = ports[0]+2*i;
		}
		addrListSize = addrList.length;
		haveAll = true;
	}
	
	Layers(InetAddress[] addrList, int[] portList)  throws Exception {
			this(addrList[0], portList[0]);
		setAddrList(addrList,portList);
	}
	
	/**
	 * Formats the first four bytes as dotted decimal, masking with 0xff so a byte holding -29
	 * prints as 227.
	 */
	private static String asciiAddr(byte[] addr) {
		int[] ia = new int[4];
		for(int i=0; i<4; i++) ia[i] = (addr[i]&0xff);
		return ia[0]+"."+ia[1]+"."+ia[2]+"."+ia[3];
	}
	
	boolean haveAddrList() {
		return haveAll;
	}
	
	private static byte[] incr(byte[] cur) {
		int k;
		cur[3] += 1;
		for(k=3; k>0 && cur[k] == 0; k--) {
			cur[k-1] += 1;
		}
		return cur;
	}
	
	protected void isUsable() throws Exception {
		if(!haveAll) throw new Exception("This object hasn't been"+
				"properly initialized!");
	}
	
	void setAddrList(InetAddress[] addrList, int[] portList) throws Exception {
		// Refuses once the list is complete or already holds more than layer 0.
		if(haveAll || addrListSize > 1) throw new Exception("Address list cannot be changed once setup!");
		if(addrList.length != portList.length) throw new Exception("Must provide the same number of" +
				"addresses and ports!");
		// The first entry must repeat the address and port already given for layer 0, an odd port
		// rounded down as it was there.
		if(addrListSize == 1)
			if(!Arrays.equals(addrs[0].getAddress(), addrList[0].getAddress()) || ports[0] != portList[0] - portList[0]%2) 
				throw new Exception("First address in list does'n match with" +
					"the one peviously set!");
		if(portList.length > Defs.MAX_LAYERS) throw new Exception("Too many layers ("+portList.length+") we" +
				" only support "+Defs.MAX_LAYERS);
		// Entries from index 1 are copied, and odd ports are rounded down with the change written
		// back into portList.
		for(int i=1; i<portList.length; i++) {
			if(!addrList[i].isMulticastAddress()) {
				throw new Exception("Must provide a Multicast Address!");
			}
			addrs[i] = addrList[i]; 
			if(portList[i]%2 != 0) {
				portList[i]-=1;
				Defs.warn("Port number must be even! Changed to "+portList[i]);
			}
			ports[i] = portList[i];
		}
		addrListSize = portList.length;
		haveAll = true;
	}
	
	void setConsecutive(int layers) throws Exception{
		if(haveAll || addrListSize > 1) throw new Exception("Address list cannot be changed once setup!");
		if(addrs[0] == null) 
			throw new Exception("First address hasn't been set!");
		if(layers > Defs.MAX_LAYERS) throw new Exception("Too many layers ("+layers+") we" +
				" only support "+Defs.MAX_LAYERS);
		byte nextAddr[] = addrs[0].getAddress();
		int l = 1;
		while(l < layers) {
			nextAddr = incr(nextAddr);
			addrs[l] = InetAddress.getByName(asciiAddr(nextAddr));
			ports[l] = ports[0]+2*l;
			l++;
		}
		addrListSize = layers;
		haveAll = true;
	}
	
}
