/*
 * Checks how Layers derives each layer's multicast address and port from a base and a layer count,
 * how setAddrList adjusts a given list, and which inputs it refuses.
 */
package ucl.RLC;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

/** Layer addresses and ports. */
public class LayersTest {

	static InetAddress addr(String a) throws Exception {
		return InetAddress.getByName(a);
	}

	@Test
	public void oddPortsRoundDownAndConsecutiveAddressesCarry() throws Exception {
		// The odd base port 10001 rounds down to 10000, and ports step by 2: 10000, 10002, 10004,
		// 10006. Addresses count up from .254, so .255 carries into 239.1.2.0.
		Layers l = new Layers(addr("239.1.1.254"), 10001, 4);
		assertTrue(l.haveAddrList());
		String[] addrs = { "239.1.1.254", "239.1.1.255", "239.1.2.0", "239.1.2.1" };
		for (int i = 0; i < 4; i++) {
			assertEquals(addr(addrs[i]), l.addrs[i]);
			assertEquals(10000 + 2 * i, l.ports[i]);
		}
		l = new Layers(addr("239.0.0.1"), 10000, 3); // zero bytes do not carry
		assertEquals(addr("239.0.0.2"), l.addrs[1]);
		assertEquals(addr("239.0.0.3"), l.addrs[2]);
		int[] ports = { 10000, 10003 };
		l = new Layers(addr("239.1.1.1"), 10000);
		// setAddrList is expected to change the caller's array: the odd 10003 becomes 10002 in
		// ports itself as well as in l.ports.
		l.setAddrList(new InetAddress[] { addr("239.1.1.1"), addr("239.9.9.9") }, ports);
		assertEquals(10002, ports[1]);
		assertEquals(10002, l.ports[1]);
		assertEquals(addr("239.9.9.9"), l.addrs[1]);
	}

	@Test
	public void addressListsAreRefusedUnlessTheyFitLayerZeroOnce() throws Exception {
		InetAddress a = addr("239.1.1.1"), b = addr("239.1.1.2");
		// Refused: a non-multicast base, a list whose first entry is not the base address and
		// port, arrays of different lengths, a non-multicast entry, 11 layers either way, and
		// setConsecutive or setAddrList on a Layers built with a count.
		assertThrows(Exception.class, () -> new Layers(addr("10.0.0.1"), 10000));
		assertThrows(Exception.class, () -> new Layers(a, 10000).setAddrList(new InetAddress[] { b, a }, new int[] { 10000, 10002 }));
		assertThrows(Exception.class, () -> new Layers(a, 10000).setAddrList(new InetAddress[] { a, b }, new int[] { 10004, 10002 }));
		assertThrows(Exception.class, () -> new Layers(a, 10000).setAddrList(new InetAddress[] { a, b }, new int[] { 10000 }));
		assertThrows(Exception.class, () -> new Layers(a, 10000).setAddrList(new InetAddress[] { a, addr("10.0.0.1") }, new int[] { 10000, 10002 }));
		assertThrows(Exception.class, () -> new Layers(a, 10000).setAddrList(new InetAddress[11], new int[11]));
		assertThrows(Exception.class, () -> new Layers(a, 10000, 11));
		Layers l = new Layers(a, 10000, 2);
		assertThrows(Exception.class, () -> l.setConsecutive(3));
		assertThrows(Exception.class, () -> l.setAddrList(new InetAddress[] { a, b }, new int[] { 10000, 10002 }));
	}
}
