/*
 * Writes the packet header into a caller's buffer at fixed offsets: version, flags, magic, suid,
 * layer and pattern indexes, layer count, BT_EXP_1 and a zero short, and keeps that buffer for
 * getBuf.
 */
package ucl.RLC;

class OutHeader extends Header {
	
	static final byte bitfData_v = 16;
	
	private byte[] buff;
	
	OutHeader(int suid) {
		super();
		this.suid = suid;
	}
	
	void fill (int layer_n, short lIndex, short pIndex, byte nextFlags, byte[] buff) {
		this.buff = buff;
		buff[0] = bitfData_v;
		buff[1] = nextFlags;
		putShort(RLC_MAGIC, buff, 2);
		putInt(suid, buff, 4);
		putShort(lIndex, buff, 8);
		putShort(pIndex, buff, 10);
		buff[12] = (byte)layer_n;
		buff[13] = BT_EXP_1;
		putShort((short)0, buff, 14);
	}
	
	byte[] getBuf() {
		return buff;
	}
}
