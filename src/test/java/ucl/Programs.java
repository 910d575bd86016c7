package ucl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Test helper: starts a program of this project as its user does, in a JVM of its own; its data. */
public class Programs {
	public static Process java(String... args) throws Exception {
		// The build must have produced both target/classes and target/native.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", "target/classes", "-Djava.library.path=target/native"));
		cmd.addAll(Arrays.asList(args));
		// Error output is merged, so output() also sees stack traces and error messages.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** All that the program prints, once it has ended. */
	public static String output(Process p) throws Exception {
		// Reading to end of stream before waitFor keeps a full pipe from blocking the child.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	/** length random bytes, the same for the same length. */
	public static byte[] data(int length) {
		byte[] d = new byte[length];
		// Seeded with the length, so the same size always gives the same bytes.
		new Random(length).nextBytes(d);
		return d;
	}

	/** A new temporary file that holds data. */
	public static File file(byte[] data) throws Exception {
		File f = File.createTempFile("rlc", ".data");
		Files.write(f.toPath(), data);
		return f;
	}
}
