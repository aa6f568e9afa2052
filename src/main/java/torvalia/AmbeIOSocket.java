package torvalia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;

/**
 * Client for a UDP server using a 2-byte header: byte0 is the length LSB, byte1 bits 0-4 the
 * length MSB and bits 5-7 the packet type. The stated length counts the header itself.
 */
public class AmbeIOSocket {

    // ASCP packet types
    static final int ASCP_CONTROL_ITEM			= 0;
    static final int ASCP_CONTROL_ITEM_RESP		= 0;
    static final int ASCP_PING				= 3;
    static final int ASCP_DATA_ITEM_0   		= 4;
    static final int ASCP_DATA_ITEM_1   		= 5;
    static final int ASCP_DATA_ITEM_2   		= 6;
    static final int ASCP_DATA_ITEM_3   		= 7;

    /**
     * The 13-bit length field can state at most 8191 bytes, so any well-formed datagram fits in
     * this buffer.
     */
    static final int DEFAULT_BUFFER_SIZE		= 8194;
    public static final int MODE_NONE			= 0;
    public static final int MODE_CONNECTED		= 1;
    public static final int MODE_CONNECTWAIT		= 2;

    static final int RX_WATCHDOG_TIMEOUT		= 4; // 4 second check
    static final int TX_WATCHDOG_TIMEOUT		= 1; // 1 second check

    private DatagramSocket				dgramSock		= null;
    private DatagramPacket				rxPacket		= null;
    private DatagramPacket				txPacket		= null;
    private InetAddress					dgramAddress		= null;
    private int						dgramPort		= 0;
    private byte[]					readBuffer		= null;
    private byte[]					startBuffer		= null;
    private byte[]					stopBuffer		= null;
    private byte[]					writeBuffer		= null;
    private byte[]					ibuffer			= null;
    private Vector<AmbeIOListener>			ambeIOListeners		= null;
    private Vector<AmbeIOEvent>				ambeIOEventVector	= null;
    private int						ambeIOMode		= MODE_NONE;
    private boolean					staterunning		= false;
    private volatile Thread				watchdogThread		= null;
    private int						rxWatchdogTimer		= 0;
    private int						txWatchdogTimer		= 0;
    private boolean					initNotify		= true;

    public AmbeIOSocket () {

	// allocated datagram read/write packets

	readBuffer			= new byte[DEFAULT_BUFFER_SIZE];
	writeBuffer			= new byte[DEFAULT_BUFFER_SIZE];

	ambeIOListeners = new Vector<AmbeIOListener>();
	ambeIOEventVector = new Vector<AmbeIOEvent>();
	rxPacket = new DatagramPacket(readBuffer,readBuffer.length);
	txPacket = new DatagramPacket(writeBuffer,writeBuffer.length);

	// Header 5,0 states length 5, type 0 (control item). The last byte is 1 here, 0 in the stop
	// packet and 255 in the shutdown packet.
	startBuffer			= new byte[5];
	startBuffer[0]			= (byte)5;
	startBuffer[1]			= (byte)0;
	startBuffer[2]			= (byte)24;
	startBuffer[3]			= (byte)0;
	startBuffer[4]			= (byte)1;

	stopBuffer			= new byte[5];
	stopBuffer[0]			= (byte)5;
	stopBuffer[1]			= (byte)0;
	stopBuffer[2]			= (byte)24;
	stopBuffer[3]			= (byte)0;
	stopBuffer[4]			= (byte)0;

	dgramAddress			= null;
	initNotify			= true;
	// Made here, and anew by startWatchdogThread for a later connection. It is started once the
	// server answers, and runs only while staterunning holds.
	createWatchdogThread();
	startDatagramReader();

    }

    public void connect(String remoteaddrstr, String portstr) {
	/* connect to AmbeServer port, do nothing but say so if the port is invalid */

	int port = 0;
	try {
	    port				= Integer.parseInt(portstr);
	} catch(Exception e) {
	    System.out.println("socket port "+portstr+" error "+e.getMessage());
	    return;
	}

	connect(remoteaddrstr,port);
    }

    public void connect(String remoteaddrstr, int port) {

	// A connection already made ends first. On any failure below, the mode is left at none.
	disconnect();
	dgramPort	= port;
	try {
	    dgramAddress = InetAddress.getByName(remoteaddrstr);
	} catch(Exception e) {
	    System.out.println("host "+remoteaddrstr+" not found, error "+e.getMessage());
	    return;
	}

	try {
	    dgramSock = new DatagramSocket();
	} catch (SocketException e) {
	    System.out.println("cannot use socket port "+Integer.toString(port)+", error "+e.getMessage());
	    return;
	}

	// tell the server to start sending to us

	txPacket.setData(startBuffer);
	txPacket.setPort(dgramPort);
	txPacket.setAddress(dgramAddress);

	try {
	    dgramSock.send(txPacket);
	} catch(IOException e) {
	    System.out.println("Socket IO error during write "+e.getMessage());
	    dgramSock.close();
	    dgramSock = null;
	    return;
	}

	// Becomes MODE_CONNECTED only when the reader sees a valid control reply.
	ambeIOMode = MODE_CONNECTWAIT;
	staterunning = true;
    }

    public void disconnect() {
	/* disconnect from the AmbeServer */

	if (ambeIOMode == MODE_NONE) return;

	// The stop packet must go out before the socket is closed below.
	if (ambeIOMode == MODE_CONNECTED 
		|| ambeIOMode == MODE_CONNECTWAIT) {
	    txPacket.setData(stopBuffer);
	    txPacket.setPort(dgramPort);
	    txPacket.setAddress(dgramAddress);
	    try {
		dgramSock.send(txPacket);
	    } catch(IOException e) {
		System.out.println("Socket IO error during write "+e.getMessage());
	    }
	}

	ambeIOMode = MODE_NONE;
	// Closing the socket also makes the reader's blocked receive throw, which drops the reader
	// back to its idle polling.
	if (dgramSock != null) {
	    dgramSock.close();
	    dgramSock = null;
	}
	staterunning = false;
	if (dgramAddress != null)
	    System.out.println("disconnected from "+dgramAddress);
    }

    /**
     * Used by shutdownServer, where the server is told to exit rather than to stop sending.
     */
    public void cleanup() {
	/* disconnect without notifying the AmbeServer */

	ambeIOMode = MODE_NONE;
	if (dgramSock != null) {
	    dgramSock.close();
	    dgramSock = null;
	}
	staterunning = false;
	if (dgramAddress != null)
	    System.out.println("disconnected from "+dgramAddress);
    }

    public String getHostname() {
	if (dgramAddress == null) return "";
	// InetAddress.toString gives "hostname/address", with an empty hostname if it was never
	// resolved.
	return dgramAddress.toString();
    }

    public String getPort() {
	if (dgramPort == 0) return "";
	return Integer.toString(dgramPort);
    }

    public void startDatagramReader() {
	Thread t = new Thread() {
	    public void run() {
		short				bcount		= 0;
		byte				btype		= 0;
		byte				buffer[]	= null;
		int				len		= 0;

		for (;;) {

		    // This thread never ends. While disconnected it polls the mode once a second.
		    if (ambeIOMode == MODE_NONE) {

			// no socket so nothing to read...
			// suspend this thread for a bit

			try {
			    Thread.sleep(1000);
			}
			catch (InterruptedException e) {
			    // do nothing
			}
			continue;
		    }

		    // disconnect() or the watchdog may close and drop the socket at any time
		    DatagramSocket sock = dgramSock;
		    if (sock == null) continue;
		    try {
			sock.receive(rxPacket);
		    } catch (IOException e) {
			System.out.println("IOException receive "+e.getMessage());
			// a socket closed for a newer connection leaves that one be
			if (dgramSock != sock) continue;
			if (dgramSock != null) {
			    dgramSock.close();
			    dgramSock = null;
			}
			ambeIOMode = MODE_NONE;
			staterunning = false;
			continue;
		    }

		    // we got something lets see what it is

		    buffer	= rxPacket.getData();
		    len		= rxPacket.getLength();
		    if (len < 2) {
			System.out.println("ambeio datagram too short ("+Integer.toString(len)+")");
			continue;
		    }
		    // Example: a ping arrives as 0x03,0x60, so length = (0x60 & 0x1f) << 8 | 0x03 = 3 and
		    // type = 0x60 >> 5 = 3.
		    bcount	= (short)(buffer[1] & 0x1f);
		    bcount	= (short)(bcount << 8);
		    bcount	|= (short)(buffer[0] & 0xff);
		    btype	= (byte)(buffer[1] >> 5);
		    btype	&= 7;

		    // Datagrams whose stated length differs from the received length are dropped and do
		    // not reset the watchdog.
		    if (len != bcount) {
			System.out.println("ambeio datagram length incorrect received("
				+ Integer.toString(len)+") stated ("+Short.toString(bcount)+")");
			continue;
		    }

		    // ok got a good packet so reset the watchdog timeout

		    rxWatchdogTimer = 0;

		    switch(btype) { 

			case ASCP_CONTROL_ITEM: 

			    System.out.println("ambeio socket control datagram received");

			    if (len != 5) {
				System.out.println("ambeio Unknown control packet");
				continue;
			    }
			    // Accepts only the start or stop reply shape (last byte 0 or 1).
			    if (buffer[2] != 24 || buffer[3] != 0
				    || (buffer[4] != 0 && buffer[4] != 1)) {
				System.out.println("ambeio Unknown control packet");
				continue;
			    }
			    // Starting the watchdog only on the first reply stops a repeated reply from
			    // starting the same thread twice.
			    if (ambeIOMode == MODE_CONNECTWAIT) {
				ambeIOMode = MODE_CONNECTED;
				System.out.println("AmbeIOSocket changed from CONNECTWAIT to CONNECTED");
				startWatchdogThread();
			    }
			    break;

			case ASCP_PING: 

			    // the watchdog timer has already been reset
			    System.out.println("ping received");
			    break;

			case ASCP_DATA_ITEM_0: 

			    if (!staterunning) continue;
			    // At least 4 bytes keeps the inner 2-byte header inside ibuffer.
			    if (bcount < 4) {
				System.out.println("ambeio data packet too short ("+Short.toString(bcount)+")");
				continue;
			    }
			    // strip the 2 byte length from the packet
			    ibuffer		= new byte[bcount-2];
			    System.arraycopy(buffer, 2, ibuffer, 0, (bcount-2));
			    bcount		= (short)(ibuffer[1] & 0x1f);
			    bcount		= (short)(bcount << 8);
			    bcount		= (short)(bcount | (ibuffer[0] & 0xff));
			    btype		= (byte)(ibuffer[1] >> 5);
			    btype		&= 7;
			    AmbeIOEvent e = null;

			    switch (btype) {
				case ASCP_CONTROL_ITEM: 
				    e = new AmbeIOEvent(this,ibuffer,AmbeIOEvent.AMBEIO_EVENT_TYPE_CTRL);
				    ambeIOEventVector.add(e);
				    notifyAmbeIOListeners();
				    break;
				case ASCP_DATA_ITEM_1: 
				    e = new AmbeIOEvent(this,ibuffer,AmbeIOEvent.AMBEIO_EVENT_TYPE_COMP);
				    ambeIOEventVector.add(e);
				    notifyAmbeIOListeners();
				    break;
				case ASCP_DATA_ITEM_2: 
				    System.out.println("AmbeIO packet type Data Item 2 len="+Short.toString(bcount));
				    break;
				case ASCP_DATA_ITEM_3: 
				    System.out.println("AmbeIO packet type Data Item 3 len="+Short.toString(bcount));
				    break;
				case ASCP_DATA_ITEM_0: 
				    e = new AmbeIOEvent(this,ibuffer,AmbeIOEvent.AMBEIO_EVENT_TYPE_UNCOMP);
				    ambeIOEventVector.add(e);
				    notifyAmbeIOListeners();
				    break;
				default:
				    System.out.println("unknown AmbeIO packet type "+Byte.toString(btype)+" len="+Short.toString(bcount));
				    break;
			    }
			    notifyAmbeIOListeners();
			    break;

			default:
			    System.out.println("datagram type ("+Byte.toString(btype)+") unknown");
			    break;
		    }
		    try {
			// Yields briefly so listener-driven threads get CPU between datagrams.
			Thread.sleep(5);		// allow our inputs to do things
		    }
		    catch (InterruptedException e) {
			// do nothing
		    }
		}
	    }
	};
	t.start();
    }

    public void createWatchdogThread() {
	watchdogThread = new Thread() {
	    public void run() {

		rxWatchdogTimer = 0;
		txWatchdogTimer = 0;

		// Runs once a second. The receive timer is zeroed by every valid datagram, so about 4
		// silent seconds drop the connection.
		// a newer watchdog, started for a later connect, takes over from this one
		while (staterunning && watchdogThread == this) {
		    if (rxWatchdogTimer == RX_WATCHDOG_TIMEOUT) {
			if (dgramSock != null) {
			    dgramSock.close();
			    dgramSock = null;
			}
			ambeIOMode = MODE_NONE;
			staterunning = false;
			System.out.println("receive watchdog timeout from "+dgramAddress);
			break;
		    }
		    // check for the transmit watchdog
		    if (txWatchdogTimer == TX_WATCHDOG_TIMEOUT) {
			// we havent tx'd anything in TX_WATCHDOG_TIMEOUT seconds 
			// so send the server a ping packet to keep it happy
			sendPing();
			txWatchdogTimer = 0;
		    }
		    txWatchdogTimer++;
		    rxWatchdogTimer++;
		    try {
			Thread.sleep(1000);
		    }
		    catch (InterruptedException e) {
			// do nothing
		    }
		}
		System.out.println("watchdog thread exit");
		// A Thread can be started only once, so clearing this makes startWatchdogThread build a
		// fresh one on the next connect.
		if (watchdogThread == this)
		    watchdogThread = null;
	    }
	};
    }

    public void startWatchdogThread() {
	// one still running from the last connection (a reconnect within its second) is replaced
	if (watchdogThread == null || watchdogThread.getState() != Thread.State.NEW)
	    createWatchdogThread();
	watchdogThread.start();
    }

    public int getMode() {
	return ambeIOMode;
    }

    public void write(byte[] buffer) {
	write(buffer,0,buffer.length);
    }

    public void write(byte[] buffer, int offset, int len) {
	/* prepend a 2 byte header to the data
	 * byte0 length LSB
	 * byte1 bit0-4 length MSB
	 *       bit7   set
	 */

	if (dgramSock == null) {
	    System.out.println("Socket write while disconnected");
	    return;
	}

	synchronized(txPacket) {

	    // copy the buffer into a new one preceded with a 2 byte header
	    byte[] rawBuffer = new byte[len + 2];
	    System.arraycopy(buffer, offset, rawBuffer, 2, len);
	    len	+= 2;
	    rawBuffer[0] = (byte)(len & 0xff);
	    // Example: len 320 becomes 322 = 0x142, giving 0x42 then 0x81. 0x80 sets type 4,
	    // ASCP_DATA_ITEM_0. Data longer than 8189 bytes does not fit the 13-bit length.
	    rawBuffer[1] = (byte)((len >> 8) & 0x1f);
	    rawBuffer[1] = (byte)(rawBuffer[1] | 0x80);

	    txPacket.setData(rawBuffer,0,len);
	    txPacket.setPort(dgramPort);
	    txPacket.setAddress(dgramAddress);

	    try {
		dgramSock.send(txPacket);
	    } catch(IOException e) {
		System.out.println("Socket IO error during write "+e.getMessage());
	    }

	    // reset the watchdog timer

	    txWatchdogTimer = 0;
	}
    }

    public void shutdownServer() {

	// shut down the current server
	shutdownServer(dgramAddress.getHostName(),dgramPort);
    }

    public void shutdownServer(String remoteaddrstr, int port) {

	// send shutdown to the given server
	InetAddress dgAddr	= null;
	DatagramSocket dgSock	= null;
	try {
	    dgAddr = InetAddress.getByName(remoteaddrstr);
	} catch(Exception e) {
	    System.out.println("host "+remoteaddrstr+" not found, error "+e.getMessage());
	    return;
	}

	try {
	    dgSock = new DatagramSocket();
	} catch (SocketException e) {
	    System.out.println("cannot use socket port "+Integer.toString(port)+", error "+e.getMessage());
	    return;
	}

	byte[] shutdownBuffer		= new byte[5];
	shutdownBuffer[0]		= (byte)5;
	shutdownBuffer[1]		= (byte)0;
	shutdownBuffer[2]		= (byte)24;
	shutdownBuffer[3]		= (byte)0;
	shutdownBuffer[4]		= (byte)255;

	// The shared txPacket is left pointing at this buffer and address. write() and connect() set
	// both again before sending.
	txPacket.setData(shutdownBuffer);
	txPacket.setPort(port);
	txPacket.setAddress(dgAddr);

	try {
	    dgSock.send(txPacket);
	} catch(IOException e) {
	    System.out.println("Socket IO error during write "+e.getMessage());
	}
	dgSock.close();

	// The main socket is closed without a stop packet, since the server was told to shut down.
	cleanup();
    }

    public void sendPing() {

	// Length 3, type 3 (0x60 >> 5). It uses its own packet, so the watchdog thread never changes
	// txPacket's data.
	byte[] pingbuf			= new byte[3];
	pingbuf[0]			= (byte)3;
	pingbuf[1]			= (byte)0x60;
	pingbuf[2]			= (byte)0;
	DatagramPacket pkt	= new DatagramPacket(pingbuf,3);
	pkt.setData(pingbuf,0,3);
	pkt.setPort(dgramPort);
	pkt.setAddress(dgramAddress);
	DatagramSocket sock = dgramSock;	// null once the connection has ended
	if (sock == null) return;

	try {
	    sock.send(pkt);
	} catch(IOException e) {
	    System.out.println("Socket IO error during write "+e.getMessage());
	}
    }

    public synchronized void addAmbeIOListener(AmbeIOListener l) {
	ambeIOListeners.addElement(l);
    }

    public synchronized void removeAmbeIOListener(AmbeIOListener l) {
	ambeIOListeners.removeElement(l);
    }

    public void notifyAmbeIOListeners() {
	AmbeIOEvent							e = null;
	AmbeIOListener							l = null;

	if (initNotify) {
	    // Raises only the thread that first delivers, in practice the reader thread, by 2 above
	    // normal.
	    Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
	    initNotify = false;
	}

	// deliver every queued event to all listeners
	while (ambeIOEventVector.size() > 0) {
	    e = ambeIOEventVector.remove(0);
	    if (ambeIOListeners.size() > 0) {
		for (int i=0;i<ambeIOListeners.size();i++) {
		    l = ambeIOListeners.elementAt(i);
		    l.onAmbeIOInput(e);
		}
	    }
	}
    }
}
