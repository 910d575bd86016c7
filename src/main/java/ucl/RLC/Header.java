package ucl.RLC;

/**
 * RLC packet header of HEADER_SIZE bytes, big-endian, laid out as the format comment below
 * describes.
 */
class Header {

	static final int HEADER_SIZE = 16;

	static final short RLC_MAGIC = 0x5AFE;

	static final byte RLC_DATA_T = 0x0;

	static final byte RLC_WRMP_T = 0x1;

	static final byte RLC_INFO_T = 0x2;

	static final byte RLC_VERSION = 0x1;

	static final byte RLC_F_IN_BURST = 0x1;

	static final byte RLC_F_S_F_BURST = 0x2;

	static final byte RLC_F_L_BURST = 0x4;

	static final byte RLC_F_P_BURST = 0x8;

	static final byte RLC_F_HART_BEAT = 0x10;

	static final byte RLC_F_CONS_ADDR = 0x20;

	static final byte RLC_F_EDGE_TRIG = 0x40;

	static final byte BT_EXP_1 = 0x0;

	// Header format:
	// 1 byte bitfield bits 1,2,3 packet type
	// bits 4,5,6,7 RLC version
	// 1 byte flags bit 0 in burst
	// bit 1 first burst pkt
	// bit 2 last burst pkt
	// bit 3 just up sync pkt
	// bit 4 hartbeat pkt
	// bit 5 corr port
	// bit 6 edge triggered mode (expect the
	// end of the burst only)
	// bit 7 ----
	// 2 bytes magic
	// 4 bytes session uid
	// 2 byte lsn (last seq num)
	// 2 byte pn (packet number)
	// 1 byte layers available
	// 1 byte band profile
	// 2 bytes bpp
	// ----
	// Band profiles:
	// 0x0 - exp_1

	byte bitfield;

	byte flags;

	short magic;

	int suid;

	short lsn;

	short pn;

	int layer_n;

	byte bp;

	short bpp;

	/* Return true in case of right band profile */

	boolean checkBandProfile() {
		if (bp == BT_EXP_1) /* just exponential for now */
			return true;
		else
			return false;
	}

	/* Return false in case burst packets end trigger is expected to be edge */

	boolean checkEdgeTrig() {
		// Returns false when the edge-triggered flag is set.
		if ((flags & RLC_F_EDGE_TRIG) == RLC_F_EDGE_TRIG)
			return false;
		else
			return true;
	}

	/* Return true in case a right magic anymore is in place */

	boolean checkMagic() {
		if (magic == RLC_MAGIC)
			return true;
		else
			return false;
	}

	/* Return true in case a right version header is being used */

	boolean checkVersion() {
		if (version() == RLC_VERSION)
			return true;
		else
			return false;
	}

	/* Return false in case address setting is needed */

	boolean consecAddr() {
		if ((flags & RLC_F_CONS_ADDR) == RLC_F_CONS_ADDR)
			return true;
		else
			return false;
	}

	/*
	 * return the global session index, given originating layer and current
	 * layer
	 */

	int globalIndex(int l, int current) {
		return globalIndex((lsn & 0xffff), (pn & 0xffff), l, current,
				isInBurst());
	}

	static int globalIndex(int lsnw, int pnw, int l, int current,
			boolean in_burst) {
		// Maps a layer-local packet to a single session index for the current level; the shifts
		// grow with current, so current must be at least l.
		if (in_burst)
			return pnw * (1 << current) + 2 * ((lsnw / 2)
					% (1 << max(l - 1, 0))
					* (1 << (current - max(l, 1) + 1)) + (1 << (current - l))
					- 1)
					+ lsnw % 2;
		else
			return pnw * (1 << current) + lsnw % (1 << max(l - 1, 0))
					* (1 << (current - max(l, 1) + 1)) + (1 << (current - l))
					- 1;
	}

	/* Return true in case current packet closes the burst */
	boolean isBurstEnding() {
		return isBurstEnding(flags);
	}

	/* Return true only in case provided header close a burst */

	static boolean isBurstEnding(byte f) {
		if ((f & RLC_F_L_BURST) == RLC_F_L_BURST)
			return true;
		else
			return false;
	}

	/* return the pkt type - true if its data */

	boolean isData() {
		if (type() == RLC_DATA_T)
			return true;
		else
			return false;
	}

	/* Return true in case current packet is first in a burst (absolute) */

	boolean isFirstBurst(int l, int current) {
		return isFirstBurst(l, current, flags);
	}

	/* Return true only in case provided header is first in a burst (absolute) */

	static boolean isFirstBurst(int l, int current, byte f) {
		if (l == current && isInBurst(f) && ((f & RLC_F_S_F_BURST) == RLC_F_S_F_BURST))
			return true;
		else
			return false;
	}

	/* Return true in case current packet is first outside of a burst (absolute) */

	boolean isFirstNonBurst(int l, int current) {
		return isFirstNonBurst(l, current, flags);
	}

	/* Return true only in case provided header is first outside of a burst (absolute) */

	static boolean isFirstNonBurst(int l, int current, byte f) {
		if (l == current && !isInBurst(f) && ((f & RLC_F_S_F_BURST) == RLC_F_S_F_BURST))
			return true;
		else
			return false;
	}

	/* Return true in case the packet is sent inside a burst */

	boolean isInBurst() {
		return isInBurst(flags);
	}

	/* Return true only in case the provided flag includes the burst option */

	static boolean isInBurst(byte f) {
		if ((f & RLC_F_IN_BURST) == RLC_F_IN_BURST)
			return true;
		else
			return false;
	}

	/* Return true in case we happen to be in wrmp mode */

	boolean isWarmUp() {
		if (type() == RLC_WRMP_T)
			return true;
		else
			return false;
	}

	protected int makeInt(byte b3, byte b2, byte b1, byte b0) {
		// Masks stop sign extension of each byte from overwriting the higher bytes.
		return ((((int) b3) << 24) & 0xff000000
				| (((int) b2) << 16) & 0x00ff0000
				| (((int) b1) << 8) & 0x0000ff00 | (((int) b0)) & 0x000000ff);
	}

	protected short makeShort(byte b1, byte b0) {
		// Only b0 is masked, since the high byte's sign is wanted in the short.
		return (short) ((((int) b1) << 8) | (((int) b0) & 0xff));
	}

	static int max(int a, int b) {
		return ((a > b) ? a : b);
	}

	protected void putInt(int what, byte[] where, int off) {
		where[off + 3] = (byte) (what & 0xff); // the low 8 bits;
		what >>>= 8;
		where[off + 2] = (byte) (what & 0xff); // the next 8 bits;
		what >>>= 8;
		where[off + 1] = (byte) (what & 0xff); // the next 8 bits;
		what >>>= 8;
		where[off] = (byte) (what & 0xff); // the next 8 bits;
	}

	protected void putShort(short what, byte[] where, int off) {
		where[off + 1] = (byte) (what & 0xff); // the low 8 bits;
		// The shift leaves the high byte in the low 8 bits for the next store.
		what >>>= 8;
		where[off] = (byte) (what & 0xff); // the next 8 bits;
	}

	static int size() {
		return HEADER_SIZE;
	}

	byte type() {
		// Type is the three bits above bit 0, values 0 to 7.
		return (byte) ((bitfield >>> 1) & (0x7));
	}

	/*
	 * Return true in case current packet was among the first ones to indicate
	 * this in a burst (needs to be in non-burst for that)
	 */

	boolean upSynchBurst(int l, int current) {
		return upSynchBurst(l, current, flags);
	}

	/*
	 * Return true only in case provided header seems to be among the first ones
	 * to indicate this in a burst (M bit)
	 */

	static boolean upSynchBurst(int l, int current, byte f) {
		if (l == current && (f & RLC_F_P_BURST) == RLC_F_P_BURST)
			return true;
		else
			return false;

	}

	byte version() {
		// Version is the top four bits.
		return (byte) ((bitfield >>> 4) & (0xf));
	}

}
