package torvalia;

/**
 * Echo server: every packet arriving on the ASCP socket is written straight back to the same
 * socket, unchanged.
 */
public class ASCPTestServer implements ASCPSocketInputListener
{
	static ASCPSocket ascpSocket = null;
    static int count = 0;

    public ASCPTestServer()
    {
        // instantiate an ASCP object
        ascpSocket = new ASCPSocket();
        // add a listener for ASCP socket input events
        ascpSocket.addASCPSocketInputListener(this);
    }

    public static void main(String args[])
    {
     	ASCPTestServer ascpTestServer = null;
     	String portstr = null;
     	
     	if (args.length < 1)	{ // optional listen port
     		portstr  = "3000";
     	}
     	else {
     		portstr = args[0];
     	}
     	
        // instantiate this object
        ascpTestServer = new ASCPTestServer();
        // wait for connection, dispose of this shell object after disconnect
        ascpSocket.listen(Integer.parseInt(portstr));
        ascpSocket.startDatagramReader();
        // Packets are handled in the listener callback, so this thread only polls. Checking once a
        // second means the exit can come up to a second after the mode changes.
        while(true)	{
           	try {Thread.sleep(1000);} catch(InterruptedException e) {}
           	// mode 3 waits for a connection, mode 4 serves one: anything else ends the server
           	if (ascpSocket.getMode() != ASCPSocket.MODE_SERVER_CONNECTWAIT && ascpSocket.getMode() != ASCPSocket.MODE_SERVER)  {
           		System.exit(0);
           	}
        }
    }
    
     //*************************************************************************
    // callback methods for asynchronous event handling
    //*************************************************************************

    // method to receive a received ASCP packet from the ASCP layer
    public void onASCPSocketInput(ASCPSocketInputEvent e)
    {
        byte[] buffer;

        buffer = e.getBuffer();
        count++;
        // The AMBE loop classes send compressed frames. Other lengths are
        // logged but still echoed.
        if (buffer.length != AmbeIO.AMBE_COMP_FRAME_SIZE) System.out.printf("onASCPSocketInput len %d\n", buffer.length);
        ascpSocket.write(buffer);
    }

}
