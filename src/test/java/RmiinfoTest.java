/*
 * Runs Rmiinfo in a JVM of its own against a local RMI registry holding two names. It must print
 * the server URL and each name and exit 0, and for an unresolvable host it must print an error
 * line and exit 1.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.junit.Test;

import ucl.Programs;

/** Rmiinfo run as a process. */
public class RmiinfoTest {

	@Test(timeout = 30000)
	public void listsTheBoundNamesOrFailsOnAnUnknownHost() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket closes before the registry takes it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Registry reg = LocateRegistry.createRegistry(port);
		reg.bind("alpha", reg);
		reg.bind("beta", reg);
		Process p = Programs.java("Rmiinfo", "localhost:" + port);
		String out = Programs.output(p);
		assertEquals(0, p.exitValue());
		assertTrue(out.startsWith("Server: rmi://localhost:" + port + "\n"));
		assertTrue(out.contains("/alpha\n") && out.contains("/beta\n"));

		p = Programs.java("Rmiinfo", "nosuchhost.invalid");
		assertTrue(Programs.output(p).contains("\nrmiinfo: "));
		assertEquals(1, p.exitValue());
	}
}
