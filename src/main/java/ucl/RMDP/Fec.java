package ucl.RMDP;

// Interface to the native FEC library. Only block decoding and
// packet encoding are exported to our users.

public class Fec {
    /**
     * Handle returned by the native init and passed to every native call.
     */
    private int code;

    static {
	// Loaded once, when the class is initialised. If the library is absent, the first use of Fec
	// fails with UnsatisfiedLinkError.
	System.loadLibrary("rmdpfec");
    }

    public Fec(int k, int n) {
	// k is the number of packets per block. The receiver passes at least 256 for n, and the sender
	// passes exactly 256.
	code = initAllFec(k, n);
    }

    private native void decodeBlock(int cod, byte[][] dat, int[] indexes, int length, int k, int headersize);

    private native void encodeFec(int cod, byte[] dat, byte[] rep, int idx, int index, int length, int k, int headersize);

    private native int initAllFec(int k, int n);

    public void fecDecodeBlock(byte[][] dat, int[] indexes, int length, int k, int headersize) {
	decodeBlock(code, dat, indexes, length, k, headersize);
    }

    public void fecEncode(byte[] dat, byte[] rep, int idx, int index, int length, int k, int headersize) {
	encodeFec(code, dat, rep, idx, index, length, k, headersize);
    }

}
