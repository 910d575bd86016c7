package ucl.RLC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Takes care of receiving and fwd the packets received through the
 * related socket to the receiver module
 */
class recvAgent implements Runnable {

    private MulticastSocket sock;
    private InetAddress addr;
    private int port, layer;
    private Receiver receiver;
    private int maxsize;
    private volatile boolean active;

    /**
     * The 200 ms receive timeout lets run() recheck the active flag at least that often.
     */
    recvAgent(InetAddress addr, int port, int maxsize, Receiver receiver, int layer) throws IOException {
	sock = new MulticastSocket(port);
	sock.setSoTimeout(200);
	this.port = port;
	this.receiver = receiver;
	this.layer = layer;
	this.maxsize = maxsize;
	this.addr = addr;
	active = true;
    }

    void join() throws IOException {
	sock.joinGroup(addr);
    }

    void leave() throws IOException {
	sock.leaveGroup(addr);
    }

    public void run() {
	Defs.DEB("*** recvAgent "+layer+" started");

	while (active) {
	    // A fresh buffer is allocated per datagram because the packet is handed to the receiver.
	    byte[] b = new byte[maxsize];
	    DatagramPacket p = new DatagramPacket(b, maxsize);

	    try {
		sock.receive(p);
	    } catch (IOException e) {
		// Timeouts and other receive errors just restart the loop.
		continue;
	    }

	    // Rechecked so that a datagram arriving after terminate() is not delivered.
	    if (active)
		receiver.havePkt(p, layer);
	}
	sock.close();
    }

    void terminate() {
	// The receive timeout lets run() notice the flag and close the socket
	active = false;
    }
}
