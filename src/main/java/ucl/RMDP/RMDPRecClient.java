package ucl.RMDP;

/**
 * The interface implemented by the class that has to be notified
 * when the reception ends.
 */
public interface RMDPRecClient {

    /**
    * Returns the current error recovery period.
    *
    * @return the period.
    */
     long getPeriod();
    
    /**
     * Called once, when decoding finishes or when retries are exhausted. success is false on a
     * decode error or give-up.
     */
    public void rmdpEnd(boolean success);
}
