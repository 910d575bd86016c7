package ucl.RLC;

/**
 * Receiver congestion control: joins a layer after a clean burst with an upward sync, and drops
 * one on losses outside bursts.
 */
class CCAgent implements Runnable {
	/* holds information on the receiver layers */
	private RecLayers layers;

	/* ordering queue for the incoming packets */
	private ordQueue queue;

	/* last index processed */
	private int lastP;

	/* leave timeout */
	private long leaveTimeout;

	/* leave deaf timeout */
	private long leaveDeaf;

	/* local info: losses in bursts */
	private int lostInBurst;

	/* on arrival timestamp */
	private long lastArrival;

	/* estimated base layer period (ms) */
	private long basePeriod;

	/* base 0 chunk last time of arrival */
	private long last0Time;

	/* base 0 chunk last sequence number */
	private short last0Idx;

	/* Bits for local flags */
	private byte flags;

	/* Upward synch has been seen */
	final static byte SEEN_UPS = 0x01;

	/* Burst at current layer has been seen */
	final static byte SEEN_BST = 0x02;

	/* There could be a join pending */
	final static byte LV_PND = 0x04;

	/* There should be a join pending (leave has just happened) */
	final static byte JN_PND = 0x08;

	/* Last packet lost to be jumped */
	final static byte LP_UNS = 0x10;

	/* Datagram counters */
	private long totCount, cleanCount, totLost;

	/* Number of cong. events */
	private long congEv;

	/* mandatory but wrong (normally an out of seq will not be bigger than this) */
	final static int DUNNO = 999999;

	/* in sequence */
	final static int INSEQ = 0;

	CCAgent(RecLayers layers, ordQueue queue) {
		this.layers = layers;
		this.queue = queue;
		// LP_UNS starts set so the first packet only sets lastP rather than counting as a loss.
		fset(LP_UNS);
		fclr(JN_PND);
		fclr(LV_PND);
		fclr(SEEN_UPS);
		fclr(SEEN_BST);
		lostInBurst = 0;
		leaveDeaf = 0;
		congEv = 0;
		totLost = 0;
		totCount = 0;
		cleanCount = 0;
		basePeriod = Defs.L0_PERIOD;
		last0Time = 0;
		last0Idx = 0;
	}

	/**
	 * Called when the layers change from outside the agent (limit, suspend): the index space
	 * changes, so the next packet resynchronises lastP, as after a drop.
	 */
	void NotifyLayer() {
		fclr(JN_PND);
		fset(LP_UNS);
	}

	/**
	 * Clears the provided flag in the local flags.
	 * 
	 * @param b
	 *            the flag to clear.
	 */
	private void fclr(byte b) {
		flags &= ~b;
	}

	/**
	 * Returns true if the provided flag is set in the local flags.
	 * 
	 * @param b
	 *            the flag to test.
	 */
	private boolean fisset(byte b) {
		// Returns true only when every bit of b is set.
		return (((flags & b) == b)) ? true : false;
	}

	/**
	 * Sets the provided flag in the local flags.
	 * 
	 * @param b
	 *            the flag to set.
	 */
	private void fset(byte b) {
		flags |= b;
	}

	/**
	 * Returns information about the current session.
	 */
	Info info() {
		Info i = new Info();

		i.nlay = layers.getAvailableLayer();
		i.clay = layers.getCurrent();
		// basePeriod is in milliseconds; Info.t0 is in microseconds, so 125 gives 125000.
		i.t0 = basePeriod * 1000;
		i.received = totCount;
		i.lost = totLost;
		i.congEv = congEv;
		return i;
	}

	/**
	 * Returns the larger of the two values.
	 */
	static int max(int a, int b) {
		return ((a > b) ? a : b);
	}

	/**
	 * Return the index difference with the previous one.
	 * 
	 * @param curr
	 *            the current packet sequence number.
	 */
	private int outseq(int curr) {
		int i;

		// The gap from the expected index; for example lastP 10 and curr 14 gives 3 lost packets.
		i = curr - (lastP + 1);

		// if we should have been waiting for this one, we reset
		if (fisset(LP_UNS)) {
			fclr(LP_UNS);
			lastP = curr;
			return DUNNO;
		}

		// A late packet leaves lastP untouched so that it does not rewind the sequence.
		if (i < 0) {
			return i;
		}

		lastP = curr;
		return i;
	}

	/**
	 * This is the congestion control agent of the RLC module, implemented as a
	 * thread.
	 * 
	 * @see ordQueue
	 * @see RecLayers
	 */
	public void run() {
		InHeader h;
		long now;

		while (true) {
			now = System.currentTimeMillis();
			/* wait for packet arrival */
			while (queue.length() < Defs.MIN_PLAYOUT) {
				synchronized (queue) {
					try {
						queue.wait(Defs.WATCHDOG_TIMEOUT);
					} catch (InterruptedException w) {
						Defs
								.DEB("$$$ we cought an InterruptedException!!");
					}
				}
				// The loop leaves only when MIN_PLAYOUT packets are queued or 60 s pass with no
				// progress.
				if (System.currentTimeMillis() - now > Defs.WATCHDOG_TIMEOUT) {
					break;
				}
			}
			if (queue.length() < Defs.MIN_PLAYOUT) {
				System.err
						.println("Something is wrong with the transmission: no progress for "
								+ Defs.WATCHDOG_TIMEOUT + " ms");
				try {
					layers.dropAll();
					layers.finish();
					return;
				} catch (Exception e) {
				}
			}

			/* extract the packet */

			h = (InHeader) queue.extract();

			totCount++;

			// Right after a join, packets from lower layers are still indexed against the previous
			// current layer until one arrives on the new layer.
			int tempCur = (fisset(JN_PND) && h.layer != layers.getCurrent()) ? 1
					: 0;
			int index = h.globalIndex(h.layer, layers.getCurrent() - tempCur);

			if (fisset(JN_PND) && h.layer == layers.getCurrent()) {
				fclr(JN_PND);
				fset(LP_UNS);
			}

			/* if the packet we received is at a layer we should not be getting */
			if (h.layer > layers.getCurrent()) {
				if (fisset(LV_PND)) { /* 'pending leave ?' */
					int tmp = max(0, layers.getCurrent() - 1);
					// The leave window shrinks with the layer: 3 * 125 ms gives 375 ms at layer 0
					// or 1 and 93 ms at layer 3.
					leaveTimeout = h.time + (3 * basePeriod) / (1 << tmp);
				}
				// Packets above the current layer are counted in totCount but take no part in loss
				// detection.
				continue;
			}

			/* if this packet allows us to loose some leave... */
			if (fisset(LV_PND) && leaveTimeout < h.time) {
				fclr(LV_PND);
			}

			cleanCount++;

			/*
			 * Yet another coding to reflect the fact that this packet was
			 * synchronizing
			 */
			boolean firstNonBurst = false;
			boolean firstBurst = false;
			boolean endBurst = false;

			boolean outBand = false;

			boolean packetIsInBurst = false;
			outBand = h.IsFirstNonBurst(layers.getCurrent() - tempCur);
			if ((packetIsInBurst = h.IsInBurst())) {
				firstBurst = h.IsFirstBurst(layers.getCurrent() - tempCur);
				endBurst = h.IsBurstEnding();
				if (h.UpSyncBurst(layers.getCurrent() - tempCur))
					fset(SEEN_UPS);
			}

			int oos = outseq(index);

			if (oos < 0) {
				Defs.DEB("Outseq (" + oos + ")" + "(" + totCount + ")" + "["
						+ queue.length() + "]");
				// it will be recorded as an out sequence packet
				// and we will have to reevaluate later on
				oos = 0;
			}

			if (firstBurst) {
				packetIsInBurst = false;
				lostInBurst = 0;
				fset(SEEN_BST);
			} else if (!packetIsInBurst) {
				fclr(SEEN_BST);
			}

			/*
			 * coding for the fact that each burst indicates the start of the
			 * cycle
			 */
			if (h.layer == 0 && !packetIsInBurst) {
				// Only layer 0 packets outside a burst feed the base period estimate.
				t0Guess(h.time, h.lsn);
			}

			boolean procAlive = true;
			if (oos != DUNNO) {
				if (oos == INSEQ) {
					/* the packet was in order */
					if (packetIsInBurst && endBurst && lostInBurst == 0
							&& fisset(SEEN_UPS) && !fisset(JN_PND)) {
						Defs.DEB("??? we should join: curr= "
								+ layers.getCurrent() + " allowed = "
								+ layers.getAllowedLayer());

						// An upward sync permits at most one join attempt.
						fclr(SEEN_UPS);
						if ((layers.getCurrent() < layers.getAllowedLayer())) {
							Defs.DEB(">>> go up to "
									+ (layers.getCurrent() + 1) + "("
									+ totCount + ")" + "[" + queue.length()
									+ "]", 1);
							try {
								layers.addLayer();
							} catch (Exception e) {
								Defs.DEB("$$$ we cought an Exception!!");
							}
							fset(JN_PND);
							fclr(LV_PND);

							leaveDeaf = System.currentTimeMillis();
						}
					}
					// congestion : oos != INSEQ
				} else {
					totLost += oos;
					if (packetIsInBurst && fisset(SEEN_BST)) {
						lostInBurst += oos;
					} else if (!fisset(LV_PND) && h.time >= leaveDeaf
							&& layers.getCurrent() > 0) {
						procAlive = false;
						congEv++;
						Defs.DEB("<<< go down to " + (layers.getCurrent() - 1)
								+ "(" + totCount + ")" + "[" + queue.length()
								+ "]", 1);

						try {
							layers.dropLayer();
						} catch (Exception e) {
							Defs.DEB("$$$ we cought an Exception!!");
						}
						fclr(JN_PND);
						fset(LV_PND);
						// The next packet resynchronises lastP because the index space changes
						// after a drop.
						fset(LP_UNS);

						fclr(SEEN_UPS);

						int tmp = max(0, layers.getCurrent() - 1);
						leaveTimeout = System.currentTimeMillis()
								+ (3 * basePeriod) / (1 << tmp);
						leaveDeaf = System.currentTimeMillis()
								+ Defs.LEAVE_DEAF;
					}
				}
			}
			if (procAlive) {
				lastArrival = h.time;
			}
		}
	}

	private void t0Guess(long currTime, short idx) {
		// Adjacent layer 0 numbers only, with a gap between 1/100 and 100 times the estimate, so
		// an outlier cannot skew it.
		if (idx - last0Idx == 1
				&& currTime - last0Time < 100 * basePeriod
				&& currTime - last0Time > basePeriod / 100) {
			// Weighted average: estimate 125 and gap 150 give 130.
			basePeriod = (long) (0.8 * basePeriod + 0.2 * (currTime - last0Time));
		}
		last0Time = currTime;
		last0Idx = idx;
	}
}
