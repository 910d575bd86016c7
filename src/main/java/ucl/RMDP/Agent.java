package ucl.RMDP;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * The superclass for both the senders and the receivers
 */

abstract class Agent {
    /** The session identifier */
    protected int sid;
    /** The address of the "other end" (either the first - in case of a
     * sender - or the last - in case of a receiver) */
    protected InetAddress addr;
    /** The port number of our protocol engine (as sources and
     * receivers are symmetric, both at the sender side and at the
     * receiver side) */
    protected int port;
    /** The socket */
    protected DatagramSocket socket;

    /** Returns the session identifier */
    public int getId() {
	return sid;
    }

    /**
     * Subclasses read addr and port, so both setAddr variants assign them before calling this.
     */
    protected abstract void newSocket()
	throws Exception;

    /**
     * Sets the receiver address.
     *
     * @param s The recipient address/port in the form <code>address/port</code>
     * @exception Exception If things are wrong: bad format in <code>s</code>,
     *  no socket cannot be allocated, ecc.
     */

    public void setAddr(String s)
	throws Exception {

	// Expects host and port separated by "/". StringTokenizer merges repeated delimiters, so
	// "h//5" still yields two tokens.
	StringTokenizer st = new StringTokenizer(s, "/");
	if (st.countTokens() != 2)
	    throw new Exception("Bad Address Format");

	addr = InetAddress.getByName(st.nextToken());
	// A non-numeric port throws NumberFormatException before any field is replaced by a new
	// socket.
	port = Integer.parseInt(st.nextToken());

	newSocket();	// Allocate a new socket
    }

    /**
     * Sets the receiver address.
     *
     * @param addr The recipient address
     * @param port The recipient port
     * @exception Exception If the socket cannot be allocated
     * @see java.net.InetAddress#getByName
     */

    public void setAddr(InetAddress addr, int port)
	throws Exception {

	this.addr = addr;
	this.port = port;

	newSocket();
    }
}
