package ucl.RMDP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

import ucl.RLC.RLCRecClient;

/**
 * The object to be used to receive data using the RMDP protocol
 */
public class Receiver extends Agent
    implements RLCRecClient, Runnable {

    // Tunable parameters:

    // speedf fraction update
    public static final double KFACT = 0.20;

    // Safety margin
    public static final double SAFEF = 1.2;

    // Last retransmission timeout out (microsec) and maximum retries
    public static final int RMDP_LAST_RETR_TIM = 1000000;
    public static final int RMDP_MAX_RETRIES = 5;

    private Fec fec;
    private RMDPRecClient client;

    private OutputStream fileStream;

    /**
     * whichdata[b][j] is the packet index stored in slot j of block b, and -1 means empty.
     * countdata[b] counts distinct packets in block b. A block needs k of them.
     */
    private int k, B, fileLength, whichdata[][], countdata[],
	duppackets, totgot, netgot, missingblocks;

    private int headersize = Sender.HEADER_SIZE;
    private byte alldata[][][];
    private int payloadSize, maxn, oldtotgot, left;

    private double speedf;
    private Thread thread;
    private byte ttl = (byte)255;
    private ContPkt cntpkt;
    private int reqsent, askmany;

    private boolean reqpending;
    private int rtime;

    /** Creates a <code>Receiver</code> object, attached to an
     * <code>OutputStream</code>
     *
     * @param fileStream All the information is written to this
     * 	<code>OutputStream</code> (one could use, say,
     * 	<code>FileOutputStream(filename)</code>, or
     * 	<code>FileOutputStream(FileDescriptor.out)</code>, insetad of
     * 	dealing with temporary files (still to be done)
     * @see java.lang.System#out
     */
    public Receiver(OutputStream fileStream)
	throws Exception {

	setSource(fileStream);
	postInst();
    }

    /** Creates a <code>Receiver</code> object, attached to
     * a newly created file
     *
     * @param path The path name for the file
     */
    public Receiver(String path)
	throws Exception {

	setSource(path);
	postInst();
    }
    /**
     * Estimates how many extra packets to request. Example: B*k 80 gives 96 with SAFEF. With
     * netgot 40, totgot 50, left 20 and speedf 1, askmany = (96-40)*40/50 - 20 + 1 = 25. totgot is
     * at least 1 here because havePkt counts a packet before any call.
     */
    private boolean ask_more() {

	askmany = (int)((
		(B * k * SAFEF - netgot) * netgot /
		(double)totgot
		- left) / speedf + 1);

	long period = client.getPeriod();

	// Don't ask for more while the sender still has plenty of
	// packets to send
	if (((double)(1 - left / (double)(B * k))) < (0.75) &&
	    ((period * left) > (2.0 * 1e6)) &&
	    (askmany < (B * k - netgot)))
	    askmany = 0;

	if (askmany > 0) {
	    // The random delay of up to half the remaining send time spreads requests from many
	    // receivers. Example: period 10000, left 100 gives up to 500000.
	    rtime = (int)(period * left *
			  Math.random() / 2);
	    // rtime is zero when left or period is 0. It then falls back to the fixed timeout.
	    if (rtime <= 0)
		rtime = RMDP_LAST_RETR_TIM;
	    return true;
	}

	askmany = 0;
	return false;
    }

    /**
     * Attaches a client interested in receiving notifies of updates
     * to the buffer
     *
     * @param c The <code>RMDPRecClient</code> class to be notified
     */
    public void attach(RMDPRecClient c) {
	client = c;
    }

    private void decode()
	throws Exception {

	int bytesLeft = fileLength;

	// The code size must cover the highest packet index seen, and is never below the sender's 256.
	fec = new Fec(k, Utils.max(256, maxn + 1));

	for (int i = 0; i < B; i++) {
	    fec.fecDecodeBlock(alldata[i], whichdata[i], payloadSize, k, headersize);
	    int m, j;

	    // Writes exactly fileLength bytes, cutting the padding. Example: 1000 bytes with 256-byte
	    // payloads writes 256, 256, 256, 232.
	    for (j = 0; j < k && bytesLeft > 0; bytesLeft -= m, j++) {
		m = Utils.min(payloadSize, bytesLeft);
		// Every stored packet still begins with its header, so the data starts at headersize.
		fileStream.write(alldata[i][j], headersize, m);
	    }
	}

	fileStream.close();
    }

    /**
     * Header layout: short B at 0, short k at 2, block index at 4, packet index at 6, session id
     * at 8, file length at 12, packets left at 16. The first accepted packet fixes payloadSize,
     * and later packets of other lengths are dropped.
     */
    private boolean firstInit(byte[] dat) {

	int ns = Utils.makeInt(dat, 8);

	if (sid != 0 && ns != sid)
	    return false;

	int nb = Utils.makeShort(dat, 0);
	int nk = Utils.makeShort(dat, 2);

	if (nb <= 0 || nk <= 0 || dat.length <= headersize)
	    return false;

	sid = ns;

	B = nb;
	k = nk;
	fileLength = Utils.makeInt(dat, 12);

	missingblocks = B;

	whichdata = new int[B + 1][k];
	countdata = new int[B];

	for (int i = 0; i < B; i++) {
	    countdata[i] = 0;
	    for (int j = 0; j < k; j++)
		whichdata[i][j] = -1;
	}

	alldata = new byte[B][k][];
	payloadSize = dat.length - headersize;

	// Requests can only be sent when setAddr ran beforehand.
	if (addr != null)
	    cntpkt = new ContPkt(sid, addr, port);

	return true;
    }

    public synchronized void havePkt(byte[] dat) {

	if (dat == null || dat.length < headersize)
	    return;

	// B stays 0 until a packet passes firstInit.
	if (B == 0)
	    if (!firstInit(dat))
		return;

	if (dat.length != headersize + payloadSize)
	    return;

	if (Utils.makeShort(dat, 0) != B || Utils.makeShort(dat, 2) != k)
	    return;

	if (sid != Utils.makeInt(dat, 8))
	    return;

	// Once every block is full, later packets are ignored. This is why decoding below runs only
	// once.
	if (missingblocks == 0)
	    return;

	int pkt_idx = Utils.makeShort(dat, 6);
	int blo_idx = Utils.makeShort(dat, 4);
	int l = Utils.makeInt(dat, 16);

	if (blo_idx < 0 || blo_idx >= B || pkt_idx < 0)
	    return;

	totgot++;

	// A drop in left means the sender advanced. speedf is a moving average of packets received per
	// advance, e.g. speedf 1 with tmpg 3 becomes 1.4.
	if (left > l) {
	    int tmpg = totgot - oldtotgot;
	    oldtotgot = totgot;
	    speedf += KFACT * (tmpg - speedf);
	}

	// A block holding k packets is complete, so any further packet for it counts as a duplicate.
	if (countdata[blo_idx] < k) {
	    boolean gotpacket = true;

	    // Check for duplicates
	    for (int i = 0; i < countdata[blo_idx]; i++)
		if (pkt_idx == whichdata[blo_idx][i]) {
		    gotpacket = false;
		    break;
		}

	    if (gotpacket) {
		netgot++;
		maxn = Utils.max(maxn, pkt_idx);

		// We "push" the new order packet on the stack, so
		// we get over j = k automatically
		whichdata[blo_idx][countdata[blo_idx]] = pkt_idx;
		// The packet array itself is kept, header included.
		alldata[blo_idx][countdata[blo_idx]] = dat;
		countdata[blo_idx]++;
		if (countdata[blo_idx] == k)
		    missingblocks--;
	    } else
		duppackets++;
	} else
	    duppackets++;

	if (missingblocks == 0) {

	    boolean success = true;

	    try {
		decode();
	    } catch (Exception e) {
		System.out.println(e.getMessage());
		e.printStackTrace();
		success = false;
	    }

	    try {
		// thread is null if no request was ever scheduled. The catch absorbs that case.
		thread.stop();
	    } catch (Exception e) {}

	    if (client != null)
		client.rmdpEnd(success);
	    else
		System.exit(0);
	}

	// If a request is pending and the sender extended its
	// transmission, reset the retry count
	if (reqpending) {
	    // A rise in left means the sender extended its transmission, so the retry count restarts.
	    if (l > left)
		reqsent = 0;
	}

	// Stored only after the speed and retry tests, which need the previous value.
	left = l;

	// Well, if we want to communicate back...we need a socket!
	if (socket == null)
	    return;

	// At most one request cycle runs at a time. Clearing reqpending makes a scheduled send_request
	// return without sending.
	if (!reqpending && ask_more()) {
	    settimer();

	    reqpending = true;
	    reqsent = 0;
	} else if (reqpending && !ask_more()) {
	    reqpending = false;
	    reqsent = 0;
	}
    }

    /**
     * The socket is unbound because it is only used to send requests.
     */
    protected void newSocket()
	throws Exception {

	if (addr.isMulticastAddress())
	    socket = new MulticastSocket();
	else
	    socket = new DatagramSocket();
    }

    private void postInst()
	throws Exception {

	sid = 0;
	B = 0;
	maxn = 0;
	duppackets = 0;
	totgot = 0;
	netgot = 0;
	left = 0;
	oldtotgot = 0;
	speedf = 1.0;

	reqsent = 0;
	reqpending = false;
    }

    /**
     * Timer body: sleeps rtime microseconds, then sends one request.
     */
    public void run() {

	try {
	    Thread.sleep(rtime / 1000);	// rtime is microseconds...
	} catch (Exception e) {}

	send_request();
    }

    private void send_packet()
	throws Exception {

	DatagramPacket p = cntpkt.newPkt(askmany, left);

	if (addr.isMulticastAddress())
	    ((MulticastSocket)socket).send(p, ttl);
	else
	    socket.send(p);
    }

    private synchronized void send_request() {

	if (!reqpending)
	    return;

	if (missingblocks == 0)
	    return;

	if (reqsent >= RMDP_MAX_RETRIES) {
	    // The client hears first: thread is usually the one running here
	    if (client != null) {
		client.rmdpEnd(false);
	    } else
		System.exit(1);

	    try {
		thread.stop();
	    } catch (Exception e) {}

	    return;
	}

	// Refreshes askmany with current counts. If the result is 0, the packet is still sent, and the
	// sender ignores extensions that are not positive.
	ask_more();

	try {
	    send_packet();
	} catch (Exception e) {}

	reqsent++;

	// The last retry waits the fixed timeout
	if (reqsent < RMDP_MAX_RETRIES)
	    settimer();
	else {
	    rtime = RMDP_LAST_RETR_TIM;
	    settimer();
	}
    }

    /** Defines the current downloading session
     * @param id The session ID
     */
    public void setId(int id)
	throws Exception {

	// 0 means unset. The id can be set only once, and the first accepted packet also sets it.
	if (sid == 0)
	    sid = id;
	else
	    throw new Exception("The protocol instance ID seems to be already set");
    }

    private void setSource(OutputStream fileStream)
	throws Exception {

	this.fileStream = fileStream;
    }

    private void setSource(String path)
	throws Exception {

	File file = new File(path);
	// Opening in "rw" creates a missing file, so the checks below test a real file.
	RandomAccessFile f = new RandomAccessFile(file, "rw");
	f.close();

	if (!file.isFile() || !file.canWrite())
	    throw new Exception("Something's worong with the output file");

	// FileOutputStream truncates any existing content.
	setSource(new FileOutputStream(file));
    }

    /**
     * Sets the Time To Live used for multicast control packets
     *
     * @param ttl TTL for DatagramSockets
     */
    public void setTTL(byte ttl) {
	this.ttl = ttl;
    }

// schedule send_request to be called rtime microseconds later
    private void settimer() {

	try {

	    // Every call starts a new thread, and the field keeps only the latest one.
	    thread = new Thread(this);
	    thread.start();
	} catch (Exception e) {}
    }
}
