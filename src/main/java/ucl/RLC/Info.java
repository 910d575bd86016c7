package ucl.RLC;

/**
 * A snapshot of receiver statistics, filled by CCAgent.info.
 */
public class Info {
	/**
	 * The number of layers available to this receiver session.
	 */
	public int nlay;
	/**
	 * The current layer.
	 */
	public int clay;
	/**
	 * The base layer period (microseconds).
	 */
	public long t0;
	/**
	 * The total number of packet received.
	 */
	public long received;
	/**
	 * The total number of lost packet.
	 */
	public long lost;
	/**
	 * The total number of congestion events.
	 */
	public long congEv;
}
