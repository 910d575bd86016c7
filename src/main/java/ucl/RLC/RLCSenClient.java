package ucl.RLC;

/**
 *
 * Interface to be provided by a RLC Client on the Sender side 
 *
 */

public interface RLCSenClient {
	
	/** This method is called by the RLC Sender to retrieve a new packet.
	 */

	byte[] getPkt(int layerNo);
}
