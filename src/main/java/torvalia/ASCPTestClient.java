/*
 * Connects to the host and port given as two arguments, or to built-in defaults otherwise, and
 * sends every received packet straight back with write, which adds a fresh header. The main thread
 * checks the mode each second and exits once it is no longer a client mode, which includes a
 * failed connect.
 */
package torvalia;

public class ASCPTestClient implements ASCPSocketInputListener {
	static ASCPSocket ascpSocket = null;
	static int count = 0;

	public ASCPTestClient()
{
    ascpSocket = new ASCPSocket(ASCPSocketInputEvent.SOURCE_TYPE_CLIENT_SERVER);
    ascpSocket.addASCPSocketInputListener(this);
}

public static void main(String[] args)
{
	ASCPTestClient ascpTestClient=null;
	String hostname=null;
	String port=null;

    if (args.length != 2)
    {
		hostname = "ascp-server.example";
		port = "3000";
    }
		else
		{
		hostname=args[0];
		port=args[1];
		}

    // The constructor sets the static ascpSocket, so it must run before the socket is used below.
    ascpTestClient = new ASCPTestClient();

    ascpSocket.connect(hostname,port);
    ascpSocket.startDatagramReader();

	while(true)
	{
	    try { Thread.sleep(1000); } catch (InterruptedException e ) {}
		if ((ascpSocket.getMode()!=ASCPSocket.MODE_CLIENT)&&
		    (ascpSocket.getMode()!=ASCPSocket.MODE_CLIENT_CONNECTWAIT))
		{
			System.out.printf("Client disconnected mode = %d\n",ascpSocket.getMode());
			System.exit(0);
		}
	}
}

public void onASCPSocketInput(ASCPSocketInputEvent e)
{
	byte [] buffer = e.getBuffer();
	count++;
	ascpSocket.write(buffer);
}
}
