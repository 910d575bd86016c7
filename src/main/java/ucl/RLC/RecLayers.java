/*
 * Tracks which layers a receiver has joined: current is the highest joined layer, -1 after
 * dropAll; available is the highest layer the packets advertise; limit is the cap the application
 * sets. start must come first and creates the agent for layer 0. addLayer and dropLayer then move
 * current up or down one layer per call, and suspend and restart leave and rejoin layer 0. The
 * attached CCAgent is notified when limit changes or all layers are dropped.
 */
package ucl.RLC;

import java.net.InetAddress;

class RecLayers extends Layers {
	
	private int current;
	private int available;
	private int limit;
	private boolean suspended;
	private Receiver client;
	private CCAgent congContr;
	private recvAgent[] agents;
	private Thread[] threads;
	
	RecLayers(InetAddress addr, int port) throws Exception {
		super(addr,port);
	}
	
	RecLayers(InetAddress addr, int port, int layers) throws Exception {
		super(addr,port,layers);
	}
	
	
	RecLayers(InetAddress[] addrList, int port) throws Exception {
		super(addrList,port);
	}
	
	RecLayers(InetAddress[] addrList, int[] portList) throws Exception {
		super(addrList,portList);
	}
	
	/**
	 * Stops at limit but does not check available; each call runs the layer's agent on a new
	 * thread, reusing an agent made by an earlier call.
	 */
	int addLayer() throws Exception {
		isUsable();
		if(current >= limit) return current;
		current++;
		if(agents[current] == null) {
			agents[current] = new recvAgent(addrs[current], ports[current],
						Defs.MAX_PAYLOAD_SIZE+Header.size(), client, current);
		}
		threads[current] = new Thread(agents[current]);
		threads[current].start();
		agents[current].join(); 
		return current;
	}
	
	void dropAll() throws Exception {
		isUsable();
		while(dropLayer() > 0);
		agents[0].leave();
		current = -1;
		if(congContr != null) congContr.NotifyLayer();
	}
	
	int dropLayer() throws Exception {
		isUsable();
		if(current <= 0) return(current);
		agents[current].leave();
		current -= 1;
		return(current);
	}
	
	void finish() {
		int l;
		for(l=0; l<Defs.MAX_LAYERS; l++) 
			if(agents[l] != null) {
				agents[l].terminate();
			}
	}
	
	int getAllowedLayer() {
		return(min(limit, available));
	}
	
	int getAvailableLayer() {
		return(available);
	}
	
	int getCurrent() {
		return(current);
	}
	
	int getLimitLayer() {
		return(limit);
	}
	
	private int min(int a, int b) {
		if(a < b) return a;
		return b;
	}
	
	void passCC(CCAgent CC) {
		congContr = CC;
	}
	
	void restart() throws Exception {
	    if(!suspended) throw(new Exception("Restart: seems it has never been suspended!"));
		current = 0;
		suspended = false;
		// Rejoins layer 0 on its existing agent without starting a thread; higher layers stay
		// dropped until addLayer runs.
		agents[0].join();
	}
	
	/**
	 * Receiver passes the header's layer count minus one. The value is capped at the last listed
	 * layer, so a request of 6 with four addresses stores 3, and negative input leaves available
	 * unchanged.
	 */
	int setAvailableLayer(int layers) throws Exception {
		if(layers < 0) return available;
		if(layers > addrListSize - 1) layers = addrListSize - 1;
		if(layers < 0) return available;
		if(layers != available) available = layers;
		return(layers);
	}
	
	int setLimitLayer(int layers) throws Exception { /*from the application*/
		if(layers < 0) return limit;
		if(layers != limit) {
			limit = layers;
			while(current > limit) dropLayer();
			if(congContr != null) congContr.NotifyLayer();
			return(layers);
		}
		return(layers);
	}
	
	void start(Receiver client) throws Exception {
		if(isStarted) throw new Exception("This method can be called only once!");
		if(addrs[0] == null) throw(new Exception("The first address must be initialized!"));
		isStarted = true;
		suspended = false;
		current = 0;
		available = 0;
		// Starts at the maximum number of layers.
		limit = Defs.MAX_LAYERS;
		this.client = client;
		agents = new recvAgent[Defs.MAX_LAYERS];
		threads = new Thread[Defs.MAX_LAYERS];
		agents[0] = new recvAgent(addrs[0], ports[0], Defs.MAX_PAYLOAD_SIZE+Header.size(), client, 0);
		threads[0] = new Thread(agents[0]);
		threads[0].start();
		agents[0].join();
	}
	
	void suspend() throws Exception{
		if(!isStarted) {
			throw(new Exception("Suspend: seems it has never started!"));
		}
		dropAll();
		suspended = true;
	}
	
}
