/*
 * Tests RMDP from the FEC code up: encoding and rebuilding a block, control packets bound to a
 * session, and a sender that extends its stream on a valid repair request. Receivers must drop
 * duplicates and foreign sessions, fail when no one answers, and complete a Telbelia transfer
 * while held at layer 0. End counts its latch down when the transfer ends and supplies the period
 * the receiver asks for.
 */
package ucl.RMDP;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.junit.Test;

import telbelia.Telbelia;
import ucl.Programs;

/** Repair requests, FEC and the RMDP rules under them. */
public class RMDPTest {

	/** An RMDP client that records how the transfer ended. */
	static class End implements RMDPRecClient {
		final CountDownLatch ended = new CountDownLatch(1);
		final LongSupplier period;
		boolean success;

		End(LongSupplier period) {
			this.period = period;
		}

		public long getPeriod() {
			return period.getAsLong();
		}

		public void rmdpEnd(boolean success) {
			this.success = success;
			ended.countDown();
		}
	}

	/**
	 * Bytes 16-19 of a sender packet hold the count of packets left.
	 */
	static int left(byte[] pkt) {
		return ByteBuffer.wrap(pkt, 16, 4).getInt();
	}

	@Test
	public void anyKDistinctPacketsOfABlockRebuildIt() {
		int k = 8, len = 32, hs = 20;
		byte[] src = Programs.data(2 * k * len);
		int[] idx = { 200, 1, 9, 4, 255, 6, 100, 8 }; // sources 0, 2, 3, 5 and 7 are missing
		byte[][] pkts = new byte[k][hs + len];
		Fec enc = new Fec(k, 256);
		for (int r = 0; r < k; r++)
			enc.fecEncode(src, pkts[r], idx[r], 1, len, k, hs);
		assertArrayEquals(Arrays.copyOfRange(src, (k + 1) * len, (k + 2) * len), Arrays.copyOfRange(pkts[1], hs, hs + len));
		// Decoding in place must rebuild every source j of the block into pkts[j], from the 3
		// sources present (1, 4, 6) and 5 indexes of k or more.
		new Fec(k, 256).fecDecodeBlock(pkts, idx, len, k, hs);
		for (int j = 0; j < k; j++)
			assertArrayEquals(Arrays.copyOfRange(src, (k + j) * len, (k + j + 1) * len), Arrays.copyOfRange(pkts[j], hs, hs + len));
	}

	@Test
	public void controlPacketsReadBackAndCheckTheirSession() {
		DatagramPacket out = new ContPkt(7, null, 0).newPkt(40, 12);
		ContPkt in = new ContPkt(7);
		// Copying the bytes into in.inp lets the packet be parsed without a socket.
		System.arraycopy(out.getData(), 0, in.inp.getData(), 0, ContPkt.PKTSIZE);
		assertTrue(in.isValid());
		assertEquals(40, in.extension());
		assertEquals(12, in.wasleft());
		ContPkt other = new ContPkt(8);
		System.arraycopy(out.getData(), 0, other.inp.getData(), 0, ContPkt.PKTSIZE);
		// A packet built for session 7 is invalid to a ContPkt of session 8, and so is one with
		// its first byte flipped.
		assertFalse(other.isValid());
		in.inp.getData()[0] ^= 1;
		assertFalse(in.isValid());
	}

	@Test(timeout = 30000)
	public void theSenderExtendsOnlyOnAValidRequestByAtMostItsFirstRound() throws Exception {
		InetAddress group = InetAddress.getByName("239.12.2.1");
		Sender sen = new Sender(new ByteArrayInputStream(Programs.data(1000)), 1000);
		sen.setAddr(group, 5201);
		MulticastSocket out = new MulticastSocket();
		DatagramPacket bad = new ContPkt(0, group, 5201).newPkt(1000, 0);
		bad.getData()[0] ^= 1;
		DatagramPacket[] reqs = { bad, new ContPkt(5, group, 5201).newPkt(1000, 0), new ContPkt(0, group, 5201).newPkt(1000, 0) };
		// Each getPkt takes one packet, so left falls 40, 39, 38. Only the valid session-0 request
		// adds anything, and though it asks for 1000 it adds just 40, the size of the first round.
		int[] left = { 40, 39, 38 + 40 };
		for (int i = 0; i < 3; i++) {
			out.send(reqs[i]);
			Thread.sleep(100);
			assertEquals(left[i], left(sen.getPkt(0)));
		}
		out.close();
	}

	@Test
	public void theReceiverIgnoresDuplicatesAndOtherSessions() throws Exception {
		byte[] file = Programs.data(1000);
		// a stream that hands its bytes over in two reads
		Sender sen = new Sender(new SequenceInputStream(new ByteArrayInputStream(file, 0, 500), new ByteArrayInputStream(file, 500, 500)), 1000);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		Receiver rec = new Receiver(got);
		End end = new End(() -> 125000);
		rec.attach(end);
		byte[][] pkts = new byte[8][];
		for (int i = 0; i < 8; i++)
			pkts[i] = sen.getPkt(0);
		for (int i = 0; i < 7; i++) {
			rec.havePkt(pkts[i]);
			// Each packet arrives twice; the clone must not count again, so the transfer is still
			// open after 7.
			rec.havePkt(pkts[i].clone());
		}
		byte[] otherSession = pkts[7].clone();
		// Changing byte 11 gives another session, so this copy of packet 7 must not complete the
		// transfer.
		otherSession[11] ^= 1;
		rec.havePkt(otherSession);
		assertEquals(1, end.ended.getCount());
		rec.havePkt(pkts[7]);
		assertTrue(end.success);
		assertArrayEquals(file, got.toByteArray());
	}

	/** Nobody answers its requests: after the last retry the receiver reports a failure. */
	@Test(timeout = 30000)
	public void aReceiverWhoseRequestsGoUnansweredEndsUnsuccessfully() throws Exception {
		Receiver rec = new Receiver(new ByteArrayOutputStream());
		rec.setAddr("239.12.3.1/5301");
		End end = new End(() -> 1000000);
		rec.attach(end);
		Sender sen = new Sender(new ByteArrayInputStream(Programs.data(1000)), 1000);
		// Skipping 39 packets leaves only the 40th, the last of the first round, for the receiver.
		for (int i = 1; i < 40; i++)
			sen.getPkt(0);
		rec.havePkt(sen.getPkt(0)); // the last of the first round: 7 more are needed
		assertTrue(end.ended.await(20, TimeUnit.SECONDS));
		assertFalse(end.success);
	}

	/** Telbelia at its default period; the receiver kept at layer 0 gets 40 of the 64 packets it needs. */
	@Test(timeout = 60000)
	public void aReceiverKeptAtLayerZeroAsksForMoreAndCompletes() throws Exception {
		byte[] file = Programs.data(15000);
		java.io.File in = Programs.file(file);
		final ucl.RLC.Receiver rlc = new ucl.RLC.Receiver("239.12.4.1/5400");
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		Receiver rmdp = new Receiver(got);
		rmdp.setAddr("239.12.4.1/5401");
		// The receiver's period is the RLC agent's current t0 estimate.
		End end = new End(() -> rlc.info().t0);
		rmdp.attach(end);
		rlc.attach(rmdp);
		rlc.start(false);
		// Held at layer 0, the receiver sees only part of each round and must request repairs to
		// complete.
		rlc.limit(0);
		final Telbelia tel = new Telbelia();
		tel.init(new String[] { "-d", "239.12.4.1/5400", "-f", in.toURI().toString(), "-t", "1" });
		new Thread(tel).start();
		assertTrue(end.ended.await(50, TimeUnit.SECONDS));
		assertTrue(end.success);
		assertEquals(0, rlc.info().clay);
		assertArrayEquals(file, got.toByteArray());
		rlc.abort();
		tel.stop();
	}
}
