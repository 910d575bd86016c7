package ucl.RLC;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

/** Test helper: numbered payloads, and the packets of a sender captured from its layers. */
class Wire {
	final List<Integer> layers = new ArrayList<>();
	final List<DatagramPacket> packets = new ArrayList<>();

	static byte[] payload(int i) {
		byte[] p = new byte[64];
		for (int j = 0; j < p.length; j++)
			p[j] = (byte) (i * 7 + j);
		// The number goes big-endian into bytes 0 and 1, so numbers above 65535 wrap.
		p[0] = (byte) (i >> 8);
		p[1] = (byte) i;
		return p;
	}

	/** The number of a payload made by payload(), or -1 when it is not one. */
	static int number(byte[] p) {
		int i = (p[0] & 0xff) << 8 | p[1] & 0xff;
		// All 64 bytes are compared, so a packet that only starts like a payload gives -1.
		return p.length == 64 && java.util.Arrays.equals(p, payload(i)) ? i : -1;
	}

	final List<Long> delays = new ArrayList<>();

	/** Paced: through Sender.getNextLayer and send; otherwise straight through SenLayers, which does not wait. */
	Wire(String spec, int nLayers, long period, int count, boolean paced) throws Exception {
		InetAddress addr = InetAddress.getByName(spec.split("/")[0]);
		int port = Integer.parseInt(spec.split("/")[1]);
		Sender sen = new Sender(addr, port, (byte) 1);
		// Sender paces and SenLayers does not; only the one chosen by paced is attached.
		SenLayers s = new SenLayers(addr, port, (byte) 1);
		if (paced)
			sen.attach(nLayers, period);
		else
			s.postConst(nLayers, period);
		Layers l = new Layers(addr, port, nLayers);
		MulticastSocket[] socks = new MulticastSocket[nLayers];
		for (int i = 0; i < nLayers; i++) {
			// Every layer is joined before the first send, so no packet is missed.
			socks[i] = new MulticastSocket(l.ports[i]);
			socks[i].joinGroup(l.addrs[i]);
			// A missing packet makes receive throw after 2 s instead of hanging.
			socks[i].setSoTimeout(2000);
		}
		for (int i = 0; i < count; i++) {
			// The layer is known before the send, so the packet is read from that layer's socket.
			int layer = paced ? sen.getNextLayer() : s.whichNext();
			if (paced)
				sen.send(payload(i));
			else
				delays.add(s.sendNext(payload(i)));
			// 1500 bytes holds any packet sent here.
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			socks[layer].receive(p);
			layers.add(layer);
			packets.add(p);
		}
		for (MulticastSocket sock : socks)
			sock.close();
	}

	byte[] data(int i) {
		DatagramPacket p = packets.get(i);
		return java.util.Arrays.copyOf(p.getData(), p.getLength());
	}
}
