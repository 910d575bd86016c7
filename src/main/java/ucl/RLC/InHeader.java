/*
 * Decodes the 16-byte RLC header at the start of a received buffer. It tags the header with the
 * receiving layer, the current layer and the arrival time. The capitalised wrappers apply the flag
 * tests to the packet's own layer.
 */
package ucl.RLC;

class InHeader extends Header {

	int layer;

	int currLay;

	long time;

	// this empty constructor creates a very invalid header (which might
	// still be working..)
	InHeader() {
	}

	InHeader(byte[] buff) {
		bitfield = buff[0];
		flags = buff[1];
		// Multi-byte fields are big-endian, with the lower buffer index as the high byte.
		magic = makeShort(buff[2], buff[3]);
		suid = makeInt(buff[4], buff[5], buff[6], buff[7]);
		lsn = makeShort(buff[8], buff[9]);
		pn = makeShort(buff[10], buff[11]);
		// Masked so that counts above 127 stay positive.
		layer_n = buff[12] & 0xff;
		bp = buff[13];
		bpp = makeShort(buff[14], buff[15]);
	}

	InHeader(byte[] buff, int l, int c, long t) {
		this(buff);
		layer = l;
		currLay = c;
		time = t;
	}

	public boolean IsBurstEnding() {
		return isBurstEnding();
	}

	boolean IsFirstBurst(int current) {
		return isFirstBurst(layer, current);
	}

	boolean IsFirstNonBurst(int current) {
		return isFirstNonBurst(layer, current);
	}

	public boolean IsInBurst() {
		return isInBurst();
	}

	public boolean UpSyncBurst(int current) {
		return upSynchBurst(layer, current);
	}

	public int getLayer() {
		return layer;
	}
}
