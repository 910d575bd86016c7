/*
 * Life cycle of a runnable service: init with arguments, run, control commands, stop.
 */
package telritia;

public interface Telritia extends Runnable {
	public void init(String[] args) throws Exception;
	public void control(String cmd) throws Exception;
	public void stop() throws Exception;
}
