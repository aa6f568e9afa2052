/*
 * Listens on the port given as its only argument and answers each delivered packet whose length
 * equals AmbeIO.AMBE_COMP_FRAME_SIZE with a fixed template frame in which only bytes 26 to 34 come
 * from the received packet. Packets of other lengths are only logged. The main thread checks the
 * mode each second and exits once it leaves both server modes, which follows a failed listen, a
 * stop packet from the peer or a watchdog timeout.
 */
package torvalia;

public class ASCPTestLoop implements ASCPSocketInputListener {
	static ASCPSocket ascpSocket = null;
	static int count = 0;
	static byte [] ambecompframe = null;

	public ASCPTestLoop()
{
	ambecompframe = new byte [] { 
		0x32, (byte)0xa0, (byte)0xec, 0x13, 0x00, 0x00, 0x30, 0x10,
		0x00, 0x40, 0x00, 0x00, 0x00, 0x00, (byte)0x48, 0x00, 
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xff, 0x00,
		0x20, (byte)0xf0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00
	};


    ascpSocket = new ASCPSocket(ASCPSocketInputEvent.SOURCE_TYPE_CLIENT_SERVER);
    ascpSocket.addASCPSocketInputListener(this);
}

public static void main(String[] args)
{
	ASCPTestLoop ascpTestLoop=null;

    if (args.length != 1)
    {
		System.out.println("Usage: ASCPTestLoop port");
		System.exit(1);
    }

    // The constructor sets the static ascpSocket, so it must run before listen is called.
    ascpTestLoop = new ASCPTestLoop();

    ascpSocket.listen(Integer.parseInt(args[0]));
    ascpSocket.startDatagramReader();

	while(true)
	{
	    try { Thread.sleep(1000); } catch (InterruptedException e ) {}
		if ((ascpSocket.getMode()!=ASCPSocket.MODE_SERVER_CONNECTWAIT)&&
		    (ascpSocket.getMode()!=ASCPSocket.MODE_SERVER))
		{
			System.exit(0);
		}
	}
}

public void onASCPSocketInput(ASCPSocketInputEvent e)
{
	byte [] buffer = e.getBuffer();
	int len = buffer.length;

	count++;
	if (len==AmbeIO.AMBE_COMP_FRAME_SIZE)
	{
		// Copies 9 bytes at offset 26 into the template in place; the reply is the first len bytes
		// of the template, so len must not exceed its size.
		System.arraycopy(buffer,26,ambecompframe,26,9);
		ascpSocket.write(ambecompframe,0,len);
	}
	else
	{
		System.out.println("Bad receive length "+Integer.toString(len));
	}
}
}
