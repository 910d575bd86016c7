/*
 * Schedules and sends packets across the sender's layers. postConst fixes the address list, socket
 * and per-layer timing tables, and must run before anything else. whichNext picks the next
 * packet's layer, indexes and flags and the wait after it. sendNext sends a payload with that
 * choice, calling whichNext itself only when no choice is pending. Sender calls whichNext and then
 * sendNext, so the layer handed to getPkt is the one the payload goes out on.
 */
package ucl.RLC;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

class SenLayers extends Layers {
	
	private int nLayers;
	private short patt_idx;
	private long period;
	private int minSize;
	private int maxSize;
	private short[] idxs;
	private long[] rates;
	private long[] left;
	private long[] gap;
	private int[] cyc_l;
	private int[] bur_l;
	private int W;
	private int Y;
	private int P;
	private boolean inc_todo;
	private MulticastSocket sock;
	private byte[] tbuff;
	private OutHeader h;
	private int suid;
	private byte ttl;
	
	private short lidxNext;
	private short pidxNext;
	private long deltaNext;
	private byte flagsNext;
	private int layNext;
	private boolean haveNext;
	
	SenLayers(InetAddress addr, int port, byte ttl) throws Exception  {
		super(addr, port);
		setTtl(ttl);
		haveNext = false;
	}
	
	SenLayers(InetAddress[] addrList, int port, byte ttl) throws Exception {
		super(addrList, port);
		setTtl(ttl);
		haveNext = false;
	}
	
	SenLayers(InetAddress[] addrList, int[] portList, byte ttl) throws Exception {
		super(addrList, portList);
		setTtl(ttl);
		haveNext = false;
	}
	
	private int max(int a, int b) {
		if (a > b) return(a);
		return(b);
	}
	
	private int min(int a, int b) {
		if (a < b) return(a);
		return(b);
	}
	
	private long min(long a, long b) {
		if (a < b) return(a);
		return(b);
	}
	
	void postConst(int nLayers, long period) throws Exception {
		if(addrListSize > 1) {
		if(addrListSize < nLayers) throw new Exception("Don't have enough addresses for "+
			nLayers+" layers");}
		else setConsecutive(nLayers);
		this.nLayers = nLayers;
		sock = new MulticastSocket();
		sock.setTTL(ttl);
		tbuff = new byte[1500];
		suid = 0;
		h = new OutHeader(suid);
		minSize = Defs.MIN_PAYLOAD_SIZE;
		maxSize = Defs.MAX_PAYLOAD_SIZE;
		idxs = new short[this.nLayers];
		rates = new long[this.nLayers];
		left = new long[this.nLayers];
		gap = new long[this.nLayers];
		cyc_l = new int[this.nLayers];
		bur_l = new int[this.nLayers];
		this.period = period;
		int cycle = (1<<(this.nLayers-1))*8;
		int burst = (1<<(this.nLayers-1))*2;
		patt_idx = 0;
		inc_todo = false;
		W = Defs.THE_W;
		Y = Defs.THE_Y;
		P = Defs.THE_P;		
		long rate = 1L;
		long quantum = 1L;
		// Fills the tables from the top layer down, the interval doubling below each layer except
		// layer 0. For three layers, rates is 4, 4, 2 period units, bursts are 2, 2, 4 and cycles
		// 8, 8, 16. left starts at 3, 1, 0, so the top layer sends first.
		for (int l = this.nLayers-1; l >= 0; l--) {
			left[l] = rate-quantum;
			if(l != 0) {
				rate *=2L;
				cycle /= 2;
				burst /= 2;
			}
			rates[l] = rate;
			idxs[l] = (short)(patt_idx*(1<<max(0,l-1)));
			cyc_l[l] = cycle;
			bur_l[l] = burst;
			gap[l] = rates[l]*((bur_l[l]>>>1)+1);
		}	
	} 
	
	long sendNext(byte[] buf) {
		if(!haveNext) this.whichNext();
		h.fill(nLayers, lidxNext, pidxNext, flagsNext, tbuff);
		int i = 0;
		int len = buf.length;
		while( i < len) {
			tbuff[Header.HEADER_SIZE+i] = buf[i];
			i++;
		}
		DatagramPacket p = new DatagramPacket(h.getBuf(), len+Header.HEADER_SIZE, addrs[layNext], ports[layNext]);
		try {
			sock.send(p);
		} catch (IOException e) {}
		haveNext = false;
		return deltaNext;
	}
	
	int setMaxPktSize(int s) {
		maxSize = s;
		return maxSize;
	}
	
	int setMinPktSize(int s) {
		minSize = s;
		return minSize;
	}
	
	private void setTtl(byte ttl) throws Exception {
		this.ttl = ttl;
	}

	int whichNext() {
		
		byte fG = 0;
		long w = (16L<<32)-1L;
		int l;
		int nextLayer = -1;
		
		for(l=nLayers-1; l >= 0; l--) {
			// The highest layer whose countdown has reached 0 is chosen. Inside a burst, an even
			// position makes that layer due again at once, an odd one waits one interval, and the
			// burst's last packet waits gap.
			if (nextLayer == -1 && left[l] == 0) {
				nextLayer = l;
				int tmp = idxs[l]%cyc_l[l];
				if (tmp < bur_l[l]) {
					fG |= Header.RLC_F_IN_BURST;
					if (tmp == 0) fG |= Header.RLC_F_S_F_BURST;
					if (tmp == bur_l[l]-1) {
						if (l == 0) fG |= Header.RLC_F_L_BURST;
						left[l] = gap[l];
					}
					else {
						if (tmp%2 == 0) left[l] = 0;
						else left[l] = rates[l];
					}
				}
				else {
					if(tmp == bur_l[l]) fG |= Header.RLC_F_S_F_BURST;
					left[l] = rates[l];
				}
			}		
			w = min(w, left[l]);
        }
      
		// The smallest countdown w is the wait before the next packet and is taken off every
		// layer.
		if (w != 0) {
			for (l=0; l < nLayers; l++) {
				left[l] -= w;
			}
		}
		
		this.lidxNext = idxs[nextLayer];
		idxs[nextLayer] += 1;
		this.pidxNext = patt_idx;
		// deltaNext is in period units times period; Sender divides it by 1000, carrying the remainder.
		this.deltaNext = w*period; 
		this.layNext = nextLayer;
	
		
        // Only layer-0 packets advance the pattern index: each multiple of W is used twice and the
        // next value is skipped, so with W = 4 successive layer-0 packets carry 0, 0, 2, 3, 4, 4,
        // 6.
        if (nextLayer == 0) {
			if (patt_idx%W == 0) {
				if (!inc_todo) inc_todo = true;
				else {
					inc_todo = false;
					patt_idx += 2;
				} 
			} else patt_idx++;
		}
		
		if ((fG&Header.RLC_F_IN_BURST) == Header.RLC_F_IN_BURST && ((pidxNext/W)%((1<<nextLayer)*P)) == 0) fG |= Header.RLC_F_P_BURST;
		
		// Every packet says that the layers have consecutive addresses.
		fG |= Header.RLC_F_CONS_ADDR;
		this.flagsNext = fG;
		haveNext = true;
		return(nextLayer);
		
	}

	
}
