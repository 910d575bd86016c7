package ucl.RMDP;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

import ucl.RLC.RLCSenClient;

/**
 * The object to be used to send data using the RMDP protocol
 */
public class Sender extends Agent implements RLCSenClient, Runnable {
    public static final int N_LAYERS = 5;

    /** Default FEC packet size */
    public static final int PAYLOAD_SIZE = 256;

    /** ... and default block size */
    public static final int K = 8;

    /** ... and default packet Header Size */
    public static final int HEADER_SIZE = 20;

    private Fec fec;
    private int nlays, payloadSize, headersize, k, B, R, fileLength;
    private InputStream fileStream;
    private int pkts_left, init_left;
    private byte[] alldata;
    private int[] idxs;
    private int this_pkt, this_blk;
    private Thread thread;
    private ContPkt creq;

    /** Creates a <code>Sender</code> object, having an
     * <code>InputStream</code> as the data source
     *
     * @param fileStream A stream to be read for data (<code>available()</code>
     * 	must be non-zero)
     *
     * @exception Exception If the stream is totally empty
     */
    public Sender(InputStream fileStream)
	throws Exception {

	setSource(fileStream);
	postInst();
    }

    /**
     * Creates a <code>Sender</code> object, having an
     * <code>InputStream</code> as the data source. Unlike above, file
     * size is explicitely set here, as some streams do not
     * return a finite <code>available()</code>
     *
     * @param fileStream A stream to be read for data
     * @param fileLength The stream length
     *
     * @exception Exception If the stream is total void
     */
    public Sender(InputStream fileStream, int fileLength)
	throws Exception {

	setSource(fileStream, fileLength);
	postInst();
    }

    /** Creates a <code>Sender</code> object, using a file as data source
     * @param path The path to the source file
     *
     * @exception Exception If the file is empty, or other stuff taking place
     */
    public Sender(String path)
	throws Exception {

	setSource(path);
	postInst();
	fileStream.close();
    }

    /**
     * Takes one control packet and adds at most init_left packets per request. With the 1 ms
     * timeout set in getPkt, this returns quickly when nothing has arrived.
     */
    private void checkReq() {
	try {
	    socket.receive(creq.inp);

	    if (!creq.isValid())
		return;

	    int extensionsize;

	    if ((extensionsize = creq.extension()) > 0) {
		pkts_left += Utils.min(extensionsize, init_left);
	    }
	} catch (Exception e) {}
    }

    private int computeId() {
	// The session id is always 0 here
	return 0;
    }

    /** The <code>RLC</code> client interface implementation
     * @param layer The layer from which we're asking output to
     * @return A byte-vector with the wrapped file-relative packet
     * WARNING: There's no notion of packet number in RLC, so getPkt
     * must infer from the number of outstanding calls what packet we
     * are looking for.
     * @see ucl.RLC.RLCSenClient
     */
    public byte[] getPkt(int layer) {

	// creq is built once, after a socket exists, with the sid current at that moment. The 1 ms
	// timeout keeps checkReq from stalling packet output.
	if (socket != null && thread == null) {
	    // Prepare the request packet and the listener thread
	    creq = new ContPkt(sid);
	    try {
		thread = new Thread(this);
		socket.setSoTimeout(1);
	    } catch (Exception e) {}
	}

	if (layer == 0 && socket != null)
	    checkReq();

	// Returning null signals that the budget is spent. thread is null when no socket was set,
	// which the catch absorbs.
	if (pkts_left <= 0) {
	    try {
		thread.stop();
	    } catch (Exception e) {}
	    return null;
	}

	byte[] rv = new byte[payloadSize + headersize];

	// Uses idxs[layer] before it is advanced, so each layer's sequence starts at 0.
	which_packet(layer);
	idxs[layer]++;

	fec.fecEncode(alldata, rv, this_pkt, this_blk, payloadSize, k, headersize);

	// This layout must match what Receiver.firstInit and havePkt parse.
	Utils.putShort(B, rv, 0);
	Utils.putShort(k, rv, 2);
	Utils.putShort(this_blk, rv, 4);
	Utils.putShort(this_pkt, rv, 6);
	Utils.putInt(sid, rv, 8);
	Utils.putInt(fileLength, rv, 12);
	// This is the value before the decrement. The receiver compares it with its previous left to
	// detect progress and extensions.
	Utils.putInt(pkts_left, rv, 16);

	// Only the base layer decreases the packets left

	if (layer == 0)
	    pkts_left--;

	return rv;
    }

    protected void newSocket()
	throws Exception {
	if (addr.isMulticastAddress()) {
	    // Binds to port so that receivers' requests sent to addr/port reach this socket.
	    socket = new MulticastSocket(port);
	    ((MulticastSocket)socket).joinGroup(addr);
	} else
	    socket = new DatagramSocket(port);
    }

    private void postInst()
	throws Exception {

	nlays = N_LAYERS;

	sid = computeId();
	// With 5 layers, R is 16.
	R = 1 << (nlays - 1);

	payloadSize = PAYLOAD_SIZE;
	headersize = HEADER_SIZE;

	// Ceiling division: 1000 bytes with 256-byte payloads gives 4 packets, and B = (4+7)/8 = 1.
	int numPkts = (fileLength + payloadSize - 1) / payloadSize;

	k = K;
	B = (numPkts + k - 1) / k;
	// Round B up to a multiple of R when it is at least R
	if (B < R)
	    B = R / (R / B);
	else
	    B = ((B - 1) / R + 1) * R;

	// nlays/2 is 2, so this is k*B/4 but never below 40. Example: B=1 gives 2, which is raised to
	// 40.
	init_left = Utils.max(40, (k * B / (1 << (nlays / 2))));
	pkts_left = init_left;

	// May run out of memory on large files
	alldata = new byte[B * k * payloadSize];
	// Bytes not filled by the stream stay zero.
	fileStream.readNBytes(alldata, 0, fileLength);

	// Pad with zeros here
	for (int i = fileLength; i < B * k * payloadSize; i++)
	    alldata[i] = 0;

	idxs = new int[nlays];
	for (int i = 0; i < nlays; i++)
	    idxs[i] = 0;

	// 256 as n here means the receiver's code size must be at least 256.
	fec = new Fec(k, 256);
    }

    public void run() {

	while (true) {
	    checkReq();
	}
    }

    /** Defines the current downloading session
     * @param id The session ID
     */
    public void setId(int id) {
	// Must be called before the first getPkt, since creq and every header take sid from here.
	sid = id;
    }

    private void setSource(InputStream stream)
	throws Exception {

	fileStream = stream;
	// available() may report less than the full length. The constructor taking a length avoids
	// relying on it.
	fileLength = fileStream.available();

	if (fileLength <= 0)
	    throw new Exception("Something's worong with file size!");
    }

    private void setSource(InputStream stream, int len)
	throws Exception {

	if (len <= 0)
	    throw new Exception("Something's worong with file size!");

	fileStream = stream;
	fileLength = len;
    }

    private void setSource(String path)
	throws Exception {

	File file = new File(path);
	if (!file.isFile() || !file.canRead())
	    throw new Exception("Something's worong with the input file");

	setSource(new FileInputStream(file));
    }

    /**
     * Layer 0 takes rNum = 16i+15, layer 1 takes 16i+7, layer 2 takes 8i+3, layer 3 takes 4i+1 and
     * layer 4 takes 2i (for R 16). Each integer comes from exactly one layer, so the layers
     * together never repeat an rNum.
     */
    private void which_packet(int lay) {

	// Pick the next packet index for this layer

	int rNum;

	if (lay == 0)
	    rNum = R * idxs[lay] + R - 1;
	else
	    rNum = (R * idxs[lay]) /(1 << (lay - 1)) +
		R / (1 << lay) - 1;
	// Spread the index over packets and blocks
	this_pkt = (rNum % R + rNum / (B * R) * R + rNum / (k * R * B)) % (k * R);
	this_blk = (rNum + rNum / Utils.max(B, R)) % B;
    }
}
