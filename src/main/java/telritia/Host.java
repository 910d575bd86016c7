package telritia;

/**
 * Starts a Telritia component: java telritia.Host CLASS [options]. The component is created,
 * configured by init with the options and run; if the program is interrupted while the component
 * still runs, stop is called.
 */
public class Host {
	public static void main(String[] args) throws Exception {
		// The class must be a Telritia with an accessible no-argument constructor, or this line
		// throws.
		final Telritia component = (Telritia) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		// The options are args without the class name. With the class name alone they are empty.
		String[] options = new String[args.length - 1];
		System.arraycopy(args, 1, options, 0, options.length);
		component.init(options);
		final Thread runner = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					// A component whose run has already returned, ending main's thread, is not
					// stopped.
					if (runner.isAlive())
						component.stop();
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		});
		component.run();
	}
}
