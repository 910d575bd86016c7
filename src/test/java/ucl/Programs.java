package ucl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: starts a program of this project as its user does, in a JVM of its own. */
public class Programs {
	public static Process java(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", "target/classes", "-Djava.library.path=target/native"));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** All that the program prints, once it has ended. */
	public static String output(Process p) throws Exception {
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
