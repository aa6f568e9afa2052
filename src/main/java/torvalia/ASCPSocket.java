/*
 * Runs a datagram link in which every packet starts with a two-byte header, 13 bits of length and
 * 3 bits of type, and keeps a small connection state machine over it. A client calls connect,
 * which sends a start control packet and waits in CLIENT_CONNECTWAIT for a valid control reply; a
 * server calls listen and moves to SERVER when a start control packet arrives, echoing it back.
 * startDatagramReader polls readPacket, which checks each datagram's stated length against its
 * real length and passes it to processPacket, whose data packets are queued as events and
 * delivered to the registered listeners. A watchdog thread sends pings and ends the link when
 * nothing valid arrives for about four seconds; it, the reader thread and callers of write share
 * the socket, mode, flag and timer fields.
 */
package torvalia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class ASCPSocket {
	/**
	 * Datagram types, taken from bits 5 to 7 of header byte 1; write sends type 4 and sendPing
	 * sends type 3.
	 */
	public static final int ASCP_CONTROL_ITEM = 0;
	public static final int ASCP_PING = 3;
	public static final int ASCP_DATA_ITEM_0 = 4;
	public static final int ASCP_DATA_ITEM_1 = 5;
	public static final int ASCP_DATA_ITEM_2 = 6;
	public static final int ASCP_DATA_ITEM_3 = 7;
	/**
	 * The header can state at most 8191 bytes, so any datagram longer than that, including one cut
	 * to this buffer size, fails the length check in processPacket.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 8194;

	/**
	 * Connection states held in ascpMode; in MODE_NONE readPacket returns at once and the reader
	 * thread only sleeps.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_CLIENT = 1;
	public static final int MODE_CLIENT_CONNECTWAIT = 2;
	public static final int MODE_SERVER_CONNECTWAIT = 3;
	public static final int MODE_SERVER = 4;

	/**
	 * Watchdog limits, counted in loop ticks of about one second each.
	 */
	static final int RX_WATCHDOG_TIMEOUT = 4;
	static final int TX_WATCHDOG_TIMEOUT = 1;


	private DatagramSocket dgramSock = null;
	private DatagramPacket rxPacket = null;
	private DatagramPacket txPacket = null;
	private InetAddress dgramAddress = null;
	private int dgramPort = 0;
	private byte [] readBuffer = null;
	private byte [] startBuffer = null;
	private byte [] stopBuffer = null;
	private byte [] writeBuffer = null;
	/**
	 * Payload of the latest data packet; the array itself is placed inside the event handed to
	 * listeners.
	 */
	private byte [] ibuffer = null;
	private Vector<ASCPSocketInputListener> ascpSocketInputListeners = null;
	/**
	 * Events wait here until notifyASCPSocketInputListeners drains them in arrival order.
	 */
	private Vector<ASCPSocketInputEvent> ascpIOEventVector = null;
	private int ascpMode = MODE_NONE;
	/**
	 * True while a connection is up; it gates delivery of DATA_ITEM_0 packets and keeps the
	 * watchdog loop running.
	 */
	private boolean staterunning = false;

	private volatile Thread watchdogThread = null;
	/**
	 * The watchdog adds one to each timer every tick; processPacket clears rx on every datagram
	 * whose length checks out, and write clears tx.
	 */
	private int rxWatchdogTimer = 0;
	private int txWatchdogTimer = 0;
	private boolean initNotify = true;
	private int socketType = 0;

	private long lastctimeinmillis = 0;
	private long lastutimeinmillis = 0;
	private long uncompcount = 0;
	private long compcount = 0;


	/**
	 * A client/server socket: every data packet reaches the listeners.
	 */
	public ASCPSocket()
	{
		this(ASCPSocketInputEvent.SOURCE_TYPE_CLIENT_SERVER);
	}

	/**
	 * type is a SOURCE_TYPE_ value from ASCPSocketInputEvent and decides in processPacket whether
	 * every embedded packet is delivered or only inner types 0, 4 and 5; the watchdog thread is
	 * built here but started only once a connection is confirmed.
	 */
	public ASCPSocket(int type)
	{
		readBuffer = new byte[DEFAULT_BUFFER_SIZE];
		writeBuffer = new byte[DEFAULT_BUFFER_SIZE];
		ascpSocketInputListeners = new Vector<ASCPSocketInputListener>();
		ascpIOEventVector = new Vector<ASCPSocketInputEvent>();
		rxPacket = new DatagramPacket(readBuffer,readBuffer.length);
		txPacket = new DatagramPacket(writeBuffer,writeBuffer.length);

		socketType = type;

		lastctimeinmillis = System.currentTimeMillis();
		lastutimeinmillis = System.currentTimeMillis();

		// Start and stop packets differ only in the last byte; header bytes 0x05,0x00 decode to
		// length 5, type 0, a control packet.
		startBuffer = new byte[5];
		startBuffer[0] = 0x05;
		startBuffer[1] = 0x00;
		startBuffer[2] = 0x18;
		startBuffer[3] = 0x00;
		startBuffer[4] = 0x01;

		stopBuffer = new byte[5];
		stopBuffer[0] = 0x05;
		stopBuffer[1] = 0x00;
		stopBuffer[2] = 0x18;
		stopBuffer[3] = 0x00;
		stopBuffer[4] = 0x00;

		dgramAddress = null;
		initNotify = true; // reset notify each time ASCPSocket is created
		createWatchdogThread();
	}

	/**
	 * A port that does not parse is logged and the socket stays as it was.
	 */
	public void listen(String portstr)
	{
		int port = 0;
		try {
			port = Integer.parseInt(portstr);
		}
		catch (Exception e)
		{
			System.out.println("socket port "+portstr+" error " + e.getMessage());
			return;
		}
		listen(port);
	}

	/**
	 * The peer address is not known yet and is taken from each datagram processPacket receives; on
	 * any failure the mode is left unchanged.
	 */
	public void listen(int port)
	{
		try {
			dgramSock = new DatagramSocket(port);
		}
		catch (Exception e)
		{
			System.out.println("socket port "+Integer.toString(port)+" error " + e.getMessage());
			return;
		}

		dgramAddress = null;
		if (watchdogThread == null)
			createWatchdogThread();
		try {
			// setSoTimeout takes milliseconds, so receive blocks at most 1 ms and readPacket
			// returns on timeout instead of holding the reader thread.
			dgramSock.setSoTimeout(TX_WATCHDOG_TIMEOUT);
		} catch (SocketException e)
		{
			System.out.println("socket port "+Integer.toString(port)+" set timeout error " + e.getMessage());
			dgramSock.close();
			dgramSock = null;
			return;
		}
		ascpMode = MODE_SERVER_CONNECTWAIT;
	}

	public void connect(String remoteaddrstr, String portstr)
	{
		int port = 0;
		try {
			port = Integer.parseInt(portstr);
		}
		catch (Exception e)
		{
			System.out.println("socket port "+portstr+" error " + e.getMessage());
			return;
		}
		connect(remoteaddrstr, port);
	}
	/**
	 * staterunning becomes true as soon as the start packet is sent, so data packets are accepted
	 * before the reply arrives; if the lookup, socket creation or send fails the mode stays
	 * MODE_NONE.
	 */
	public void connect(String remoteaddrstr, int port)
	{
		disconnect();	// a connection already made ends first
		dgramPort = port;
		try {
			dgramAddress = InetAddress.getByName(remoteaddrstr);
		}
		catch (Exception e)
		{
			System.out.println("host "+remoteaddrstr+" not found, error " + e.getMessage() );
			return;
		}
		try {
			dgramSock = new DatagramSocket();
		}
		catch (SocketException e)
		{
			System.out.println("cannot use socket port "+Integer.toString(port)+", error " + e.getMessage());
			return;
		}

		try {
			dgramSock.setSoTimeout(TX_WATCHDOG_TIMEOUT);
		} catch (SocketException e)
		{
			System.out.println("socket port "+Integer.toString(port)+" set timeout error " + e.getMessage());
			dgramSock.close();
			dgramSock = null;
			return;
		}
		txPacket.setData(startBuffer);
		txPacket.setPort(dgramPort);
		txPacket.setAddress(dgramAddress);
		try {
			dgramSock.send(txPacket);
		} catch (IOException e) {
			System.out.println("Socket IO error during write " + e.getMessage());
			dgramSock.close();
			dgramSock = null;
			return;
		}
		ascpMode = MODE_CLIENT_CONNECTWAIT;
		staterunning = true;
	}

	/**
	 * Only the client modes send the stop packet to the peer; the server modes just close the
	 * socket, and MODE_NONE does nothing.
	 */
	public void disconnect()
	{
		if (ascpMode == MODE_NONE) return;
		if ((ascpMode == MODE_CLIENT)||(ascpMode == MODE_CLIENT_CONNECTWAIT))
		{
			txPacket.setData(stopBuffer);
			txPacket.setPort(dgramPort);
			txPacket.setAddress(dgramAddress);
			try
			{
				dgramSock.send(txPacket);
			}
			catch (IOException e)
			{
				System.out.println("Socket IO error during write " + e.getMessage());
			}
		}
		ascpMode = MODE_NONE;

		if (dgramSock != null)
		{
			dgramSock.close();
			dgramSock = null;
		}
		staterunning = false;
		if (dgramAddress != null)
		System.out.println("disconnected from " + dgramAddress);
	}

	/**
	 * Like disconnect, but in every mode it sends no stop packet; shutdownServer calls it after
	 * sending its own control packet.
	 */
	public void cleanup()
	{
		ascpMode = MODE_NONE;
		if (dgramSock != null)
		{
			dgramSock.close();
			dgramSock = null;
		}
		staterunning=false;
		if (dgramAddress != null)
		System.out.println("disconnected from " + dgramAddress);
	}

	/**
	 * InetAddress.toString gives host name and literal address joined by a slash; the result is
	 * empty before any address is known.
	 */
	public String getHostname()
	{
		if (dgramAddress == null) return "";
		return dgramAddress.toString();
	}

	public String getPort()
	{
		if (dgramPort==0) return "";
		return Integer.toString(dgramPort);
	}

	public void readPacket()
	{
		// the watchdog or disconnect() may close and drop the socket at any time
		DatagramSocket sock = dgramSock;
		if (ascpMode == MODE_NONE || sock == null) return;
		// A fresh buffer on each call, so a receive never overwrites data from the previous
		// packet.
		byte [] buf = new byte[DEFAULT_BUFFER_SIZE];
		DatagramPacket dgPacket = new DatagramPacket(buf,buf.length);

		try {
			sock.receive(dgPacket);
		} catch (SocketTimeoutException f) {
			return;
		}
		catch (IOException e) {
			System.out.println("IOException receive " + e.getMessage());
			if (dgramSock != sock) return;	// closed for a newer connection, which stays
			if (dgramSock != null)
			{
				dgramSock.close();
				dgramSock=null;
			}
			ascpMode = MODE_NONE;
			staterunning=false;
			return;
		}
		processPacket(dgPacket);
	}

	/**
	 * Runs on the thread that called readPacket, and every listener callback runs on that thread
	 * too, so a slow listener delays the next receive.
	 */
	void processPacket(DatagramPacket dgPacket)
	{
		short bcount = 0; // byte count in packet
		byte btype = 0; // datagram type
		byte [] buffer = null;
		int len = 0;


		// In the server modes the reply address follows whichever host sent the latest datagram.
		if ((ascpMode==MODE_SERVER) || (ascpMode==MODE_SERVER_CONNECTWAIT))
		{
			dgramAddress = dgPacket.getAddress();
			dgramPort = dgPacket.getPort();
		}

		buffer = dgPacket.getData();
		len = dgPacket.getLength();

		// Example: bytes 0x03,0x60 give length 3 and type (0x60>>5)&7 = 3, a ping; bytes 0x05,0x00
		// give length 5 and type 0.
		bcount = (short)(((short)buffer[1] & 0x001f) << 8);
		bcount |= (short)(buffer[0] & 0xff);
		btype = (byte)((buffer[1] >> 5) & 0x07);

		// A datagram whose size differs from its header is dropped before it can clear the receive
		// watchdog.
		if (len!=bcount)
		{
			System.out.println("ascpio datagram length incorrect received("
				+Integer.toString(len)+") stated ("+Short.toString(bcount)+")");
			return;
		}
		rxWatchdogTimer = 0;

		ASCPSocketInputEvent asievent = null;
		switch (btype)
		{
		case ASCP_CONTROL_ITEM:
			System.out.println("ascpio socket control datagram received");
			if (len!=5)
			{
				System.out.println("ascpio Unknown control packet");
				return;
			}
			// Only start (last byte 0x01) and stop (0x00) are accepted; the 0xff packet sent by
			// shutdownServer falls to the unknown branch.
			if ((buffer[2] == 0x18) && (buffer[3] == 0x00) &&
			    ((buffer[4]==0x00)||(buffer[4]==0x01)))
			{
				// A client takes any valid start or stop reply as confirmation, and in CLIENT or
				// NONE ignores further control packets; only the server path below echoes them.
				if (ascpMode==MODE_CLIENT_CONNECTWAIT)
				{
					ascpMode = MODE_CLIENT;
					System.out.println("ASCPSocket changed from CONNECTWAIT to CONNECTED");
					startWatchdogThread();
					return;
				}
				else if ((ascpMode==MODE_CLIENT)||(ascpMode==MODE_NONE))
				{
					return;
				}
				// The server echoes the control packet to its sender before acting on it; if the
				// echo fails nothing changes.
				txPacket.setData(buffer,0,5);
				txPacket.setAddress(dgPacket.getAddress());
				txPacket.setPort(dgPacket.getPort());
				try {
					dgramSock.send(txPacket);
				} catch (IOException e) {
					System.out.println("Socket IO error during write " + e.getMessage());
					return;
				}

				if (buffer[4]==0x01)
				{
					if (ascpMode==MODE_SERVER_CONNECTWAIT)
					{
						ascpMode = MODE_SERVER;
						System.out.println("ASCPSocket changed from CONNECTWAIT to SERVER");
					}
					System.out.println("remote connect from " + dgramAddress);
					staterunning = true;
					startWatchdogThread();
				} else if (buffer[4]==0x00)
				{
					// A stop from the peer closes the listening socket and sets MODE_NONE, so from
					// then on the reader thread only sleeps.
					dgramSock.close();
					dgramSock = null;
					staterunning = false;
					if (ascpMode==MODE_SERVER)
						System.out.println("ASCPSocket changed from SERVER to NONE");
					else
						System.out.println("ASCPSocket changed to NONE");
					ascpMode = MODE_NONE;
					System.out.println("remote disconnect from " + dgramAddress);
				}
			}
			else
			{
				System.out.println("ascpio Unknown control packet");
				return;
			}
			break;
		case ASCP_PING:
			break;
		case ASCP_DATA_ITEM_0:
			// Data is ignored until a connection is up, and needs the outer two-byte header plus
			// an inner two-byte header.
			if (!staterunning) return;
			if (bcount < 4)
			{
				System.out.println("ascpio data packet too short ("+Short.toString(bcount)+")");
				return;
			}
			// Strips the outer header: a 10-byte datagram yields an 8-byte ibuffer that starts
			// with its own length and type header.
			ibuffer = new byte[bcount-2];
			System.arraycopy(buffer,2,ibuffer,0,bcount-2);
			// decode the header of the embedded packet
			bcount = (short)(((short)ibuffer[1] & 0x001f) << 8);
			bcount |= (short)(ibuffer[0] & 0xff);
			btype = (byte)((ibuffer[1] >> 5) & 0x07);
			// Client/server sockets deliver every embedded packet whatever its inner type; other
			// socket types deliver inner types 0, 4 and 5 and only log the rest.
			if (socketType == ASCPSocketInputEvent.SOURCE_TYPE_CLIENT_SERVER)
			{
				asievent = new ASCPSocketInputEvent(this,ibuffer,socketType);
				ascpIOEventVector.add(asievent);
				notifyASCPSocketInputListeners();
				break;
			}
			switch (btype)
			{
			case ASCP_CONTROL_ITEM:
				asievent = new ASCPSocketInputEvent(this,ibuffer,socketType);
				ascpIOEventVector.add(asievent);
				notifyASCPSocketInputListeners();
				break;
			case ASCP_DATA_ITEM_0:
				asievent = new ASCPSocketInputEvent(this,ibuffer,socketType);
				ascpIOEventVector.add(asievent);
				notifyASCPSocketInputListeners();
				break;
			case ASCP_DATA_ITEM_1:
				asievent = new ASCPSocketInputEvent(this,ibuffer,socketType);
				ascpIOEventVector.add(asievent);
				notifyASCPSocketInputListeners();
				break;
			case ASCP_DATA_ITEM_2:
				System.out.println("ASCP packet type Data Item 2 len="+Short.toString(bcount));
				break;
			case ASCP_DATA_ITEM_3:
				System.out.println("ASCP packet type Data Item 3 len="+Short.toString(bcount));
				break;
			default:
				System.out.println("unknown ASCP packet type "+Byte.toString(btype)+
					" len="+Short.toString(bcount));
				break;
			}
			notifyASCPSocketInputListeners();
			break;
		// Type 5 datagrams are only logged.
		case ASCP_DATA_ITEM_1:
			System.out.println("datagram type DATA_ITEM_1 received");
			break;
		case ASCP_DATA_ITEM_2:
			// Two known type-6 prefixes are copied whole, header included, and delivered, the
			// first also printing bytes 4 to 19 as two eight-character fields; any other type-6
			// datagram is dumped as hex and printable ASCII.
			if ((buffer[0]==0x18)&&(buffer[1]==(byte)0xC0)&&(buffer[2]==0x03)&&(buffer[3]==0x00))
			{
				System.out.printf("user update (%c%c%c%c%c%c%c%c) rpt (%c%c%c%c%c%c%c%c)\n",buffer[4],buffer[5],buffer[6],buffer[7],buffer[8],buffer[9],buffer[10],buffer[11],buffer[12],buffer[13],buffer[14],buffer[15],buffer[16],buffer[17],buffer[18],buffer[19]);
				// ibuffer is kept when its length already equals bcount, so this event can share
				// its array with an earlier event.
				if ((ibuffer == null)||(ibuffer.length!=bcount))
				ibuffer = new byte[bcount];
				System.arraycopy(buffer,0,ibuffer,0,bcount);
				asievent = new ASCPSocketInputEvent(this,ibuffer,socketType);
				ascpIOEventVector.add(asievent);
				notifyASCPSocketInputListeners();
			}
			else if ((buffer[0]==0x08)&&(buffer[1]==(byte)0xC0)&&(buffer[2]==0x04)&&(buffer[3]==0x00))
			{
				if ((ibuffer == null)||(ibuffer.length!=bcount))
				ibuffer = new byte[bcount];
				System.arraycopy(buffer,0,ibuffer,0,bcount);
				asievent = new ASCPSocketInputEvent(this,ibuffer,socketType);
				ascpIOEventVector.add(asievent);
				notifyASCPSocketInputListeners();
			}
			else
			{
				System.out.printf("type2 0x%02x 0x%02x 0x%02x 0x%02x\n",buffer[0],buffer[1],buffer[2],buffer[3]);
			System.out.println("datagram type DATA_ITEM_2 received");
			for (int i=0;i<bcount;i++)
				System.out.printf("%02x ",buffer[i]);
			System.out.print("\n");

			for (int i=0;i<bcount;i++)
			{
				if ((buffer[i]>=32)&&(buffer[i]<=126))
					System.out.printf("%c",buffer[i]);
				else
					System.out.print(".");
			}
			System.out.print("\n");
			}
			break;
		default:
			System.out.println("datagram type ("+Byte.toString(btype)+") unknown");
			break;
		}
	}

	/**
	 * The thread is not a daemon and never returns, so the process must end with System.exit; it
	 * sleeps a second at a time in MODE_NONE and otherwise calls readPacket with a 5 ms pause
	 * between calls.
	 */
	public void startDatagramReader()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				while(true)
				{
					if (ascpMode == MODE_NONE)
					{
						try { Thread.sleep(1000); } catch (InterruptedException e ) {}
						continue;
					}
					readPacket();
					try { Thread.sleep(5); } catch (InterruptedException e ) {}
				}
			}
		};
		t.start();
	}

    /**
     * Builds the thread and makes it the current watchdog but does not start it.
     */
    public void createWatchdogThread()
    {
        watchdogThread = new Thread()
		{
            public void run()
			{
				// Trace with no traffic: tick 1 only counts, tick 2 and every later tick send a
				// ping, and at tick 5 rx equals 4, so the socket is closed and the mode set to
				// NONE.
				rxWatchdogTimer = 0;
				txWatchdogTimer = 0;
				// a newer watchdog, started for a later connect, takes over from this one
				while (staterunning && watchdogThread == this)
				{
					if (rxWatchdogTimer == RX_WATCHDOG_TIMEOUT)
					{
						if (dgramSock != null)
						{
							dgramSock.close();
							dgramSock=null;
						}
						ascpMode = MODE_NONE;
						staterunning=false;
						System.out.println("receive watchdog timeout from "+dgramAddress);
						break;
			    	}
					if (txWatchdogTimer == TX_WATCHDOG_TIMEOUT)
					{
						sendPing();
						txWatchdogTimer = 0;
			    	}
					txWatchdogTimer++;
					rxWatchdogTimer++;
					try { Thread.sleep(1000); } catch (InterruptedException e ) {}
				}
				System.out.println("watchdog thread exit");
				if (watchdogThread == this)
					watchdogThread = null;
			}
        };
	}

    /**
     * Called when either side confirms a connection.
     */
    public void startWatchdogThread()
    {
		// a Thread starts only once: a watchdog still running from an earlier connect request
		// gets a new one in its place
		if (watchdogThread == null || watchdogThread.getState() != Thread.State.NEW)
			createWatchdogThread();
		watchdogThread.start();
	}

	public int getMode()
	{
		return ascpMode;
	}

	/**
	 * Sends the whole buffer as one DATA_ITEM_0 datagram.
	 */
	public void write(byte [] buffer)
	{
		write(buffer,0,buffer.length);
	}
	/**
	 * For len 3 the total is 5, giving header bytes 0x05 and 0x80, which decode to length 5 and
	 * type 4; a total above 8191 does not fit the 13-bit length and fails the receiver's check.
	 * Holding txPacket's lock keeps another writer from changing its data, address or port
	 * mid-send, and clearing tx, even after a failed send, skips the ping on the next tick.
	 */
	public void write(byte [] buffer, int offset, int len)
	{
		if (dgramSock==null)
		{
			System.out.println("Socket write while disconnected");
			return;
		}
		synchronized(txPacket)
		{
			byte [] rawBuffer;
			rawBuffer = new byte[len+2];

			System.arraycopy(buffer,offset,rawBuffer,2,len);
			len += 2;
			rawBuffer[0]=(byte)(len & 0xff);
			rawBuffer[1]=(byte)((len >> 8) & 0x1f);
			rawBuffer[1]|=0x80;
			txPacket.setData(rawBuffer,0,len);
			txPacket.setPort(dgramPort);
			txPacket.setAddress(dgramAddress);
			try {
				dgramSock.send(txPacket);
			} catch (IOException e) {
				System.out.println("Socket IO error during write " + e.getMessage());
			}
			txWatchdogTimer = 0;
		}
	}

	public void rawWrite(byte [] buffer)
	{
		rawWrite(buffer,0,buffer.length);
	}
	/**
	 * Sends the bytes as given, with no header added and no watchdog reset; a socket must already
	 * be open.
	 */
	public void rawWrite(byte [] buffer, int offset, int len)
	{
		synchronized(txPacket)
		{
			txPacket.setData(buffer,offset,len);
			txPacket.setPort(dgramPort);
			txPacket.setAddress(dgramAddress);
			try {
				dgramSock.send(txPacket);
			} catch (IOException e) {
				System.out.println("Socket IO error during write " + e.getMessage());
			}
		}
	}

	/**
	 * Needs a known peer address, and targets the current peer and port.
	 */
	public void shutdownServer()
	{
		shutdownServer(dgramAddress.getHostName(),dgramPort);
	}

	/**
	 * Sends a five-byte control packet ending in 0xff from a temporary socket, closes that socket
	 * and then tears down this link with cleanup; if the lookup or socket creation fails it
	 * returns before cleanup and the link stays up.
	 */
	public void shutdownServer(String remoteaddrstr, int port)
	{
		InetAddress dgAddr = null;
		DatagramSocket dgSock = null;

		try {
			dgAddr = InetAddress.getByName(remoteaddrstr);
		}
		catch (Exception e)
		{
			System.out.println("host "+remoteaddrstr+" not found, error " + e.getMessage() );
			return;
		}
		try {
			dgSock = new DatagramSocket();
		}
		catch (SocketException e)
		{
			System.out.println("cannot use socket port "+Integer.toString(port)+", error " + e.getMessage());
			return;
		}

		byte [] shutdownBuffer = new byte [5];

		shutdownBuffer[0] = 0x05;
		shutdownBuffer[1] = 0x00;
		shutdownBuffer[2] = 0x18;
		shutdownBuffer[3] = 0x00;
		shutdownBuffer[4] = (byte)0xff;
		txPacket.setData(shutdownBuffer);
		txPacket.setPort(port);
		txPacket.setAddress(dgAddr);
		try {
			dgSock.send(txPacket);
		} catch (IOException e) {
			System.out.println("Socket IO error during write " + e.getMessage());
		}
		dgSock.close();
		cleanup();
	}

	/**
	 * Header 0x03,0x60 decodes to length 3, type 3, which the receiver accepts only to clear its
	 * receive watchdog.
	 */
	public void sendPing()
	{
		byte [] pingbuf = new byte [3];
		pingbuf[0] = 0x03;
		pingbuf[1] = 0x60;
		pingbuf[2] = 0x00;
		DatagramPacket pkt = new DatagramPacket(pingbuf,3);
		pkt.setData(pingbuf,0,3);
		pkt.setPort(dgramPort);
		pkt.setAddress(dgramAddress);
		DatagramSocket sock = dgramSock;	// null once the connection has ended
		if (sock == null) return;
		try {
			sock.send(pkt);
		} catch (IOException e) {
			System.out.println("Socket IO error during write " + e.getMessage());
		}
	}

	public synchronized void addASCPSocketInputListener(ASCPSocketInputListener l) {
		ascpSocketInputListeners.addElement(l);
	}

	public synchronized void removeASCPSocketInputListener(ASCPSocketInputListener l) {
		ascpSocketInputListeners.removeElement(l);
	}

	/**
	 * Drains the queue front first and hands each event to every listener in the order they were
	 * added; the first call per socket raises the calling thread's priority to MAX_PRIORITY - 3,
	 * which is 7.
	 */
	public void notifyASCPSocketInputListeners()
	{
		if (initNotify)
		{
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 3);
			initNotify = false;
		}
		ASCPSocketInputEvent e;
		while (ascpIOEventVector.size() > 0)
		{
			e =  ascpIOEventVector.remove(0);
			if (ascpSocketInputListeners.size() > 0)
			{
				for (int i=0; i < ascpSocketInputListeners.size(); i++)
				{
					ASCPSocketInputListener l =
						ascpSocketInputListeners.elementAt(i);
					l.onASCPSocketInput(e);
				}
			}
		}
	}
}
