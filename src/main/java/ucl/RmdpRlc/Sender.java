/*
 * Wires an RMDP sender reading the given file into an RLC sender on the given address and TTL,
 * with the RMDP sender's address derived from that address. Sending is started either directly
 * through start or on a thread through run.
 */
package ucl.RmdpRlc;

import java.util.StringTokenizer;

/** Generates automatically a RMDP over RLC Sender */
public class Sender implements Runnable
{
	protected ucl.RLC.Sender sen;
	
	private String contrAddr( String addr) {
		StringTokenizer st = new StringTokenizer( addr, "/");
		return new StringBuffer( st.nextToken()).append( "/").append( st.nextToken()).append( 1).toString();
	}
	
	public Sender( String address, byte ttl, String file) throws Exception
	{
		ucl.RMDP.Sender rmdpsen= new ucl.RMDP.Sender( file);
		rmdpsen.setAddr( contrAddr( address));
		
		sen= new ucl.RLC.Sender( address, ttl);
		// The RMDP sender's layer count is passed as the number of RLC layers.
		sen.attach( ucl.RMDP.Sender.N_LAYERS, 3906L, rmdpsen);
	}
	
	public void run()
	{
		try { sen.start(); } catch( Exception e) { System.out.println( e.getMessage()); e.printStackTrace();}
	}
	
	public void start() throws Exception
	{
		sen.start();
	}
}
