package ucl.RMDP;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * The class for control packets. They convey a generic
 * Request For More packets.
 */

// ***** Side Note: as all packets arepassed by reference, and
// ***** created when needed, it may be more efficient to change the
// ***** ctor to just pass short parameters, and have the actual
// ***** packet proccessed somewhere else, to save an allocation

// WARNING: java doesn't provide unsigned data types, so we cannot
// read unsigned 32-bit quantities, so be warned that we're not sure
// of how things will go with > 2Gb files.
class ContPkt {
    /**
     * Wire layout is 16 bytes of big-endian ints: the magic constant at 0, session id at 4,
     * extension at 8 and wasleft at 12.
     */
    static final int magic = 0x15a85afe;
    static final int PKTSIZE = 16;

    public int sessid;

    public DatagramPacket inp;
    public int extension, wasleft;

    private byte[] bu;

    private InetAddress addr;
    private int port;

    /** Building an "incoming" packet...
     * @param sessid The session Id
     */
    ContPkt(int sessid) {
	this.sessid = sessid;
	bu = new byte[PKTSIZE];
	inp = new DatagramPacket(bu, bu.length);
    }

    /** ... and an "outgoing" one
     * @param sessid The session Id
     * @param addr The recipient address
     * @param port The recipient port
     */
    ContPkt(int sessid, InetAddress addr, int port) {
	this.sessid = sessid;
	this.addr = addr;
	this.port = port;

	bu = new byte[PKTSIZE];

	// The magic and session fields are written once here. newPkt overwrites only bytes 8 to 15 on
	// each call.
	Utils.putInt(magic, bu, 0);
	Utils.putInt(sessid, bu, 4);
    }

  /** Extracts the extension size from a freshly received packet
   * @return the extension size
   */
   int extension() {	  
	return Utils.makeInt(bu, 8);
    }

    /** Checks a packet (as returnd by the OS) for validity (magic
     * number, sessid)
     * @return true in case of a valid packet, false otherwise
     */
    boolean isValid() {
	// Both the session id and the magic must match. A mismatch in either rejects the packet.
	return (sessid == Utils.makeInt(bu, 4) &&
		Utils.makeInt(bu, 0) == magic);
    }

    /** Creates the panket and returns it
     * @param extension the extension size
     * @return The DatagramPacket to be eventually passed to
     *  <code>send</code>
     */
    DatagramPacket newPkt(int extension, int wasleft) {
	this.extension = extension;
	this.wasleft = wasleft;
	Utils.putInt(extension, bu, 8);
	Utils.putInt(wasleft, bu, 12);
	// The returned packet wraps bu itself, so a later newPkt call changes the bytes of a packet
	// already returned.
	return new DatagramPacket(bu, bu.length, addr, port);
    }

    /** Extracts the "still to send packets" header from a freshly
     * received packet
     * @return The right value...
     */
    int wasleft() {
	return Utils.makeInt(bu, 12);
    }
}
