/*
 * Holds the RLC module's tuning constants and console helpers for debug output, warnings and
 * exception reports.
 */
package ucl.RLC;

class Defs {
	static final int MAX_LAYERS = 10;

	static final int MIN_PAYLOAD_SIZE = 128;

	static final int MAX_PAYLOAD_SIZE = 1484;

	static final int TTL = 255;

	static final int NLAY = 5;

	static final int DATA_SIZE = 256;

	static final int THE_W = 8;

	static final int THE_Y = 2;

	static final int THE_P = 1;

	static final long L0_PERIOD = 125;

	static final int LEAVE_DEAF = 2100;

	/**
	 * Sixty seconds, in milliseconds.
	 */
	static final int WATCHDOG_TIMEOUT = 60 * 1000;

	static final int MIN_PLAYOUT = 6;

	static final int MAX_PLAYOUT = 32;

	static final int TARGET_PLAYOUT = 24;

	static final int DEBLevel = 1;

	static void DEB(String s) {
		DEB(s, 0);
	}

	static void DEB(String s, int Pri) {
		// Only messages with priority at least DEBLevel, which is 1, are printed, so the
		// one-argument DEB at priority 0 stays silent.
		if (Pri >= DEBLevel) {
			System.out.println(s);
			System.out.flush();
		}
	}

	static void exceptionH(Exception e) {
		exceptionH(e, null);
	}

	static void exceptionH(Exception e, String message) {
		// A null message falls back to a generic heading before the exception text and stack
		// trace.
		if (message != null)
			System.out.println(message);
		else
			System.out.println("We have got the following exception:");
		System.out.println(e.getMessage());
		e.printStackTrace();
	}

	static void warn(String s) {
		System.out.println(s);
	}
}
