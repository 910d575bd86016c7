/*
 * Callback that timer.Timer invokes about once a second from its own thread.
 */
package timer;

public interface TimerListener {
	void timer();
}
