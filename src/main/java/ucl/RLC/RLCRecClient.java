package ucl.RLC;

/**
 *
 * Interface to be provided by a RLC Client
 *
 */

public interface RLCRecClient {
	
/**
 *
 * This method is called by RLC upon receiving a packet.
 *
 */

	void havePkt(byte[] buf);
}
