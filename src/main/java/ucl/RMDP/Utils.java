/*
 * Packs and unpacks big-endian ints and shorts at a byte offset in packet buffers, and gives int
 * min and max.
 */
package ucl.RMDP;

/** Small big-endian byte conversion and arithmetic helpers
 */
class Utils {

    static int makeInt(byte[] b, int p) {
	// Each byte is masked after shifting so a negative byte's sign extension cannot set higher
	// bits; bytes 00 00 01 FF give 511.
	return ((b[p] << 24) & 0xff000000 |
		(b[p + 1] << 16) & 0x00ff0000 |
		(b[p + 2] << 8) & 0x0000ff00 |
		(b[p + 3]) & 0x000000ff);
    }

    static short makeShort(byte[] b, int p) {
	// The short cast makes 0x8000 and above negative.
	return (short) ((b[p] << 8) & 0xff00
		| (b[p + 1]) & 0x00ff);
    }

    static int max(int i, int j) {
	return (i > j ? i : j);
    }

    static int min(int i, int j) {
	return (i < j ? i : j);
    }

    static void putInt(int val, byte[] b, int p) {

	b[p + 3] = (byte) (val & 255);
	val >>>= 8;
	b[p + 2] = (byte) (val & 255);
	val >>>= 8;
	b[p + 1] = (byte) (val & 255);
	val >>>= 8;
	b[p] = (byte) (val & 255);
    }

    static void putShort(int val, byte[] b, int p) {

	b[p + 1] = (byte) (val & 255);
	val >>>= 8;
	b[p] = (byte) (val & 255);
    }

    static void putShort(short val, byte[] b, int p) {

	putShort((int)val, b, p);
    }

}
