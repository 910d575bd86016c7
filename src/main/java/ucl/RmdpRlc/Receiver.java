/*
 * Links an RMDP receiver, which writes either into a pipe read through getInput() or into a named
 * file, to an RLC receiver listening on the given address. The RMDP side reports its end through
 * rmdpEnd, which aborts the RLC reception and stores the outcome that start and run leave in the
 * success field.
 */
package ucl.RmdpRlc;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.StringTokenizer;

import ucl.RMDP.RMDPRecClient;

/** Implements a combination of RMDP over RLC */
public class Receiver implements Runnable, RMDPRecClient {

	protected PipedInputStream pipin;
	protected ucl.RLC.Receiver rec;
	protected boolean success;
	
	private String contrAddr( String addr) {
		StringTokenizer st = new StringTokenizer( addr, "/");
		return new StringBuffer( st.nextToken()).append( "/").append( st.nextToken()).append( 1).toString();
	}
	
	/** The pipe is generated automatically. You can use getInput() to generate an InputStream */
	public Receiver( String address, byte ttl)  throws Exception
	{
		this( address, ttl, null);
	}
	
	public Receiver( String address, byte ttl, String fileName )  throws Exception
	{
		ucl.RMDP.Receiver rmdpRec= null;
		// Only the pipe variant sets pipin, so getInput() returns null when a file name was given.
		if( fileName == null)
		{
			PipedOutputStream pipout= new PipedOutputStream();
			pipin = new PipedInputStream( pipout);
			rmdpRec = new ucl.RMDP.Receiver( pipout);
		}
		else
			rmdpRec = new ucl.RMDP.Receiver( fileName);
		rmdpRec.setAddr( contrAddr( address));
		rmdpRec.setTTL( ttl);
		rec= new ucl.RLC.Receiver( address);
		rec.attach( rmdpRec);
		
		rmdpRec.attach( this);
		
		success= true;
	}
	
	public InputStream getInput()
	{
		return pipin;
	}

	public long getPeriod()
	{
		return rec.info().t0;
	}

	/**
	 * Called by the RMDP receiver this object attached itself to; any abort failure is ignored so
	 * the outcome is still recorded.
	 */
	public void rmdpEnd(boolean success) {
		try { rec.abort(); } catch( Exception e) {} 
		this.success= success;
	}
	
	public void run()
	{
		try { 
			rec.start( true); 

		} 
		catch( Exception e) 
		{ 
			System.out.println( e.getMessage()); 
			e.printStackTrace();
			success= false;
    	} 
	}
	
	/** When blocking is true, the result depends on the success of the reception */
	public boolean start( boolean block) throws Exception
	{
		// With block false, success is read before reception ends and may still be the
		// constructor's true.
		rec.start( block);
		
		return success;
	}

}
