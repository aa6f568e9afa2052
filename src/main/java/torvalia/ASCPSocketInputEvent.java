/*
 * Carries one received packet from ASCPSocket to its listeners: the byte array it was given,
 * stored as is, and a SOURCE_TYPE_ value, with the raising ASCPSocket as its source.
 */
package torvalia;

import java.util.EventObject;

public class ASCPSocketInputEvent extends EventObject
{
	public final static int SOURCE_TYPE_UNKNOWN = 0;
	public final static int SOURCE_TYPE_AMBE = 1;
	public final static int SOURCE_TYPE_CLIENT_SERVER = 2;

	private byte [] buffer = null;
	private int sourceType = SOURCE_TYPE_UNKNOWN;

	public ASCPSocketInputEvent(Object source,byte [] inbuffer, int type)
	{
		super(source);
		buffer=inbuffer;
		sourceType=type;
	}
	
	public byte [] getBuffer()
	{
		return buffer;
	}
		
	/**
	 * The count includes the packet's own header bytes.
	 */
	public int getLength()
	{
		return buffer.length;
	}

	public int getSourceType()
	{
		return sourceType;
	}

	public ASCPSocket getASCPSocket()
	{
		return (ASCPSocket)(getSource());
	}
}
