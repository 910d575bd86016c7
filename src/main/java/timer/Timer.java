package timer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class provides a central code location to support timer listeners.
 */
public class Timer extends Thread {

    /**
     * Timer listener hash collection.
     */
    static Hashtable listeners;
    
    /**
     * Timer thread.
     */
    static Timer timer = null;

    /**
     * The first listener creates and starts the shared thread; after that thread exits because the
     * table emptied, the next add starts a new one with a fresh table.
     */
    public static synchronized void addTimerListener(TimerListener listener) {
        if (timer == null) {
            listeners = new Hashtable();
            timer = new Timer();
            timer.setName("Timer");
            timer.start();
        }
        // Listener is both key and value, so adding the same listener twice registers it once.
        listeners.put(listener, listener);
    }
    
    public static void removeTimerListener(TimerListener listener) {
        listeners.remove(listener);
    }
    
    public void run() {
    	try {
    		while (true) {
    			// Listeners fire roughly once per second, after the sleep, never immediately on
    			// registration.
    			Thread.sleep(1000);
    			// An empty table ends the thread, so removing the last listener stops ticking
    			// within a second; under the lock of addTimerListener, so no add is lost meanwhile.
    			synchronized (Timer.class) {
    				if (listeners.isEmpty()) {
    					timer = null;
    					return;
    				}
    			}
    			for (Enumeration e=listeners.elements(); e.hasMoreElements();) {
    				TimerListener timerListener = (TimerListener) e.nextElement();
    				timerListener.timer();
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace(System.err);
    		System.exit(1);
    	}
	}
}
