/*
 * Carries one packet, header included, from AmbeIO to its listeners, tagged with one of the type
 * codes below.
 */
package torvalia;

import java.util.EventObject;

public class AmbeIOEvent extends EventObject
{
	public final static int AMBEIO_EVENT_TYPE_CTRL = 1;
	public final static int AMBEIO_EVENT_TYPE_COMP = 2;
	public final static int AMBEIO_EVENT_TYPE_UNCOMP = 3;
	
	private byte[] buffer = null;
	/**
	 * The buffer is kept as passed, not copied; getAmbeIO casts the event source back to AmbeIO.
	 */
	private int type = 0;	// 1=ctrl, 2=frame compressed, 3=frame uncompressed
	
	public AmbeIOEvent (Object source, byte[] inbuffer, int intype)
	{
		super(source);
		buffer = inbuffer;
		type = intype;
	}
	
	public byte[] getBuffer ()
	{
		return buffer;
	}
	
	public int getType ()
	{
		return type;
	}
	
	public AmbeIO getAmbeIO ()
	{
		return (AmbeIO)getSource();
	}
}
