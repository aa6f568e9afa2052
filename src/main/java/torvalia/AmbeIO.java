/*
 * Connects a DVDongleIO device to registered listeners. open starts three threads: a native
 * reader, a parsing read thread and a write thread. The read thread appends each chunk from
 * dvDongleIO.read() to inputBuffer and splits it into packets by a two-byte header holding a
 * 13-bit length and a 3-bit type. It copies each control, compressed or uncompressed packet into
 * an AmbeIOEvent and dispatches it at once to the listeners on that same thread. write queues
 * copies of outgoing bytes, and the write thread sends them to the device in order.
 */
package torvalia;

import java.util.Vector;

/*
 Low level class for processing AMBE frames.  A reader thread collects input from
 the com port and issues an event for each complete frame received.
*/

public class AmbeIO 
{
	/**
	 * Compressed packets are checked against this total length, header included; uncompressed
	 * packets carry this many bytes plus the two-byte header, 322 in all.
	 */
	public static final int AMBE_COMP_FRAME_SIZE = 50;		// compressed frame
	public static final int AMBE_UNCOMP_FRAME_SIZE = 320;	// uncompressed frame
	/**
	 * Packet type codes, taken from the top three bits of a packet's second header byte; types 6
	 * and 7 are logged and skipped.
	 */
	static final int ASCP_CONTROL_ITEM_RESP = 0x0;	// Control Item Response Packet
	static final int ASCP_DATA_ITEM_0	= 4;		// Uncompressed Data Packet
	static final int ASCP_DATA_ITEM_1 = 5;			// Compressed Data Packet
	static final int ASCP_DATA_ITEM_2 = 6;
	static final int ASCP_DATA_ITEM_3 = 7;
	static final int PACKETS_PER_SECOND = 50;
	static final int DEFAULT_RAW_BUFFER_SIZE = 18500;
	/**
	 * Capacity of inputBuffer; a read that would push inputBufferTail past it ends the process.
	 */
	static final int MAX_INPUT_BUFFER_SIZE = 16 * 1024;
	
	private byte[] inputBuffer = null;	// data from com port
	private byte[] ctrlBuffer = null;	// a packet to send to listeners
	private byte[] compBuffer = null;	// a packet to send to listeners
	private byte[] unCompBuffer = null;	// a packet to send to listeners
	
	private byte[] readBuffer = null;	// latest read from com port
	
	/**
	 * inputBufferHead marks the start of the first unparsed packet and inputBufferTail the end of
	 * buffered data; only the read thread moves them, and unparsed bytes lie between them.
	 */
	private int inputBufferHead = 0;	// holds state of current packet
	private int inputBufferTail = 0;
	
	private static long lastnanotime = 0L;
	private static long lastnanotime2 = 0L;
	
	private String portname = null;
	private Vector<AmbeIOListener> ambeIOListeners = null;
	private Vector<AmbeIOEvent> ambeIOEventVector = null;
	/**
	 * Filled by write and drained in order by the write thread; Vector's own locking covers the
	 * two threads.
	 */
	private Vector<byte[]> ambeWriteVector = null;
	private DVDongleIO dvDongleIO = null;
	
	/**
	 * True from a successful open until close; close does nothing while it is false.
	 */
	public boolean isValid = false;
	/**
	 * Volatile so that flags cleared by close are seen by the running loops, which test them on
	 * each pass.
	 */
	public volatile boolean readThreadRunning = false;
	public volatile boolean writeThreadRunning = false;
	public volatile boolean eventThreadRunning = false;
	

	public AmbeIO()
	{
		dvDongleIO = new DVDongleIO();
		inputBuffer = new byte[MAX_INPUT_BUFFER_SIZE];
		ambeIOListeners = new Vector<AmbeIOListener>();
		ambeIOEventVector = new Vector<AmbeIOEvent>();
		ambeWriteVector = new Vector<byte[]>();
	}

	/**
	 * Returns false without starting any thread if the device open throws or fails. The running
	 * flags are set before their threads start so the loops do not exit at once. The event thread
	 * is not started here.
	 */
	public boolean open (String comportname)
	{
		boolean portopened = false;
				
		portname = comportname;
		try{
			portopened = dvDongleIO.open(comportname);
		}catch(Exception e){
			System.out.println("com port " + comportname + " error " + e.getMessage());
			return false;
		}

		if (!portopened) {
			System.out.println("cannot open com port " + comportname);
			return false;
		}

		System.out.println("com port " + comportname + " opened");
		isValid = true;

		// start the threads to read and write the dongle
		readThreadRunning = true;
		startNativeReaderThread();
		startReadThread();
		writeThreadRunning = true;
		startWriteThread();
		
		return true;
	}
	
	/**
	 * The flags are cleared before the native reader stops, so a read thread returning from a
	 * blocked read sees the cleared flag and exits without parsing.
	 */
	public void close ()
	{
		if (isValid) {
			try{
				
				eventThreadRunning = false;
				readThreadRunning = false;
				writeThreadRunning = false;
				stopNativeReaderThread();
				dvDongleIO.close();
				
				System.out.println("com port " + portname + " closed");
			}catch(Exception e){
				System.out.println("com port " + portname + " close error " + e.getMessage());
			}
			isValid = false;
		}
	}
	
	/**
	 * Parses buffered input on its own thread until close. Each pass appends one read, checks the
	 * complete headers and delivers every whole packet. A partial packet waits at the front of
	 * inputBuffer.
	 */
	void startReadThread ()
	{
		Thread t = new Thread() {
			public void run () {
				
				short bcount = 0;
				byte btype = 0;
				
				while (readThreadRunning) {
					
					long nanotime = System.nanoTime();
					long timediff = nanotime - lastnanotime;
					lastnanotime = nanotime;

					// read into buffer
					readBuffer = dvDongleIO.read();
					
					// Checked again because close can clear the flag while read is blocked.
					if (!readThreadRunning) {
						break;
					} else if (readBuffer == null || readBuffer.length == 0) {
						System.out.printf("AmbeIO read buffer empty.");
						System.exit(1);
					} else if (inputBufferTail + readBuffer.length > MAX_INPUT_BUFFER_SIZE) {
						System.out.printf("AmbeIO read buffer too large.  inputBufferTail=%1$d read=%2$d\n", inputBufferTail, readBuffer.length);
						System.exit(1);
					}
					
					// New bytes always go after any partial packet left from earlier reads.
					System.arraycopy(readBuffer, 0, inputBuffer, inputBufferTail, readBuffer.length);
					inputBufferTail += readBuffer.length;
					
					// check the bcount and btype for errors, of each packet whose two header bytes are in
					for (int i = inputBufferHead; i + 1 < inputBufferTail; i += bcount) {
						// The header is little-endian: the length is the low 13 bits and the type
						// is the top 3. For bytes 0x32 0xA0 the length is (0xA0 & 0x1f) << 8 |
						// 0x32 = 50 and the type is (0xA0 >> 5) & 7 = 5, a compressed packet. The
						// mask discards the sign bits that the shift copies from the signed byte.
						bcount = (short)((short)inputBuffer[i+1] & 0x1f);
						bcount = (short)(bcount << 8);
						bcount |= (short)(inputBuffer[i+0] & 0xff);
						btype = (byte)((inputBuffer[i+1] >> 5) & 7);
						
						// Only types 4 and 5 can end the process here, and a length of either 50
						// or 322 passes for both; the switch below only warns when a length does
						// not suit its type.
						if (bcount != AMBE_COMP_FRAME_SIZE && bcount != (AMBE_UNCOMP_FRAME_SIZE+2)
							&& (btype == ASCP_DATA_ITEM_0 ||  btype == ASCP_DATA_ITEM_1)) {
							System.out.print("Invalid packet count\n");
							System.out.printf("\ni %1$d tail %2$d bcount %3$d btype %4$d read %5$d\n", i, inputBufferTail, bcount, btype, readBuffer.length);
							System.exit(1);
						}
						
						switch (btype) {
						case ASCP_CONTROL_ITEM_RESP:
							// A control response over 30 bytes gets a warning but is still
							// delivered below.
							if (bcount > 30)
								System.out.printf("Warning, bcount=%d for ctrl\n", bcount);
							break;
						case ASCP_DATA_ITEM_0:
							if (bcount != (AMBE_UNCOMP_FRAME_SIZE+2))
								System.out.printf("Warning, bcount=%d for uncomp\n", bcount);
							break;
						case ASCP_DATA_ITEM_1:
							if (bcount != AMBE_COMP_FRAME_SIZE)
								System.out.printf("Warning, bcount=%d for comp\n", bcount);
							break;
						case ASCP_DATA_ITEM_2:
						case ASCP_DATA_ITEM_3:
							System.out.printf("Warning, btype=0x%x\n", btype);
							break;
						default:
							System.out.printf("Warning, btype=0x%x\n", btype);
						}
						
						
					}
					
					// a packet whose second header byte is still to come waits for the next read
					while (inputBufferHead + 1 < inputBufferTail) {
						
						// get packet length from bits 12-0
						bcount = (short)((short)inputBuffer[inputBufferHead + 1] & 0x1f);
						bcount = (short)(bcount << 8);
						bcount |= (short)(inputBuffer[inputBufferHead + 0] & 0xff);
						
						// Lengths include the two header bytes, so a value under 2 could not move
						// the head past its own header.
						if (bcount < 2) {
							System.out.println("AmbeIO bcount " + Short.toString(bcount));
							System.exit(1);
						}
						
						// we wait for the entire packet before using it
						if (inputBufferHead + bcount <= inputBufferTail) {
							// get packet type from bits 15-13
							btype = (byte)((inputBuffer[inputBufferHead + 1] >> 5) & 7);
							
							// Each delivered packet is copied, header included, into a new array,
							// so the event keeps its bytes after inputBuffer is reused. The event
							// is queued and then dispatched synchronously on this thread.
							AmbeIOEvent e = null;
							switch (btype) {
							case ASCP_CONTROL_ITEM_RESP:
								ctrlBuffer = new byte[bcount];
								System.arraycopy(inputBuffer, inputBufferHead, ctrlBuffer, 0, bcount);
								inputBufferHead += bcount;
								
								e = new AmbeIOEvent(AmbeIO.this, ctrlBuffer, AmbeIOEvent.AMBEIO_EVENT_TYPE_CTRL);
                                ambeIOEventVector.add(e);
                                notifyAmbeIOListeners();
								break;
							case ASCP_DATA_ITEM_0: // uncompressed packet
								unCompBuffer = new byte[bcount];
								System.arraycopy(inputBuffer, inputBufferHead, unCompBuffer, 0, bcount);
								inputBufferHead += bcount;
								
								e = new AmbeIOEvent(AmbeIO.this, unCompBuffer, AmbeIOEvent.AMBEIO_EVENT_TYPE_UNCOMP);
                                ambeIOEventVector.add(e);
                                notifyAmbeIOListeners();
								break;
                            case ASCP_DATA_ITEM_1: // compressed packet
                            	compBuffer = new byte[bcount];
								System.arraycopy(inputBuffer, inputBufferHead, compBuffer, 0, bcount);
								inputBufferHead += bcount;
								
								e = new AmbeIOEvent(AmbeIO.this, compBuffer, AmbeIOEvent.AMBEIO_EVENT_TYPE_COMP);
                                ambeIOEventVector.add(e);
                                notifyAmbeIOListeners();
								break;
							// Types 6 and 7 and unknown types are stepped over by their length
							// with only a log line.
							case ASCP_DATA_ITEM_2:
								inputBufferHead += bcount;
								System.out.println("AmbeIO packet type Data Item 2 len=" + Short.toString(bcount));
								break;
							case ASCP_DATA_ITEM_3:
								inputBufferHead += bcount;
								System.out.println("AmbeIO packet type Data Item 3 len=" + Short.toString(bcount));
								break;
							default:
								System.out.println("unknown AmbeIO packet type " + Byte.toString(btype) + " len=" + Short.toString(bcount));
								inputBufferHead += bcount;
							}
						} else if (inputBufferHead != 0) {
							// wait for the entire packet, shift the input buffer, recycles memory
							int remaining = inputBufferTail - inputBufferHead;
							// For head 300 and tail 340, the 40 bytes at 300 to 339 move to 0 to
							// 39 and tail becomes 40, leaving room for the next read.
							for (int i = 0; i < remaining; i++) {
								inputBuffer[i] = inputBuffer[inputBufferHead + i];
							}
							inputBufferHead = 0;
							inputBufferTail = remaining;
							break;
						} else
							break;
					}
					
					// reset the buffer pointers once all data is consumed
					if (inputBufferHead == inputBufferTail)
						inputBufferHead = inputBufferTail = 0;	// buffer is empty
					else if (inputBufferHead != 0)
						System.out.printf("buffer pointer error, head=%1$d tail=%2$d\n", inputBufferHead, inputBufferTail);
					
					try {
						// Sleeps 0 ms plus 1000 ns between reads.
						Thread.sleep(0L, 1000);
					}catch (InterruptedException f) {
						// ignore
					}
				}
			}
		};
		t.start();
	}

	/**
	 * dvDongleIO.runReader occupies this thread until stopNativeReaderThread calls stopReader.
	 */
	void startNativeReaderThread ()
	{
		Thread t = new Thread() {
			public void run () {
				dvDongleIO.runReader();
			}
		};
		t.start();
	}
	
	void stopNativeReaderThread ()
	{
		dvDongleIO.stopReader();
	}

	public void write (byte[] buffer)
	{
		write (buffer, 0, buffer.length);
	}

	/**
	 * Queues a copy of the slice, so the caller may reuse its array at once. System.arraycopy
	 * throws IndexOutOfBoundsException when offset and len fall outside buffer.
	 */
	public synchronized void write (byte[] buffer, int offset, int len)
	{
		byte[] buff = new byte[len];
		System.arraycopy(buffer, offset, buff, 0, len);
		
		ambeWriteVector.add(buff);
	}
	
	// extracts data from the write queue and writes it to the com port
	void startWriteThread ()
	{
		Thread t = new Thread() {
			public void run () {
				// The inner loop rechecks the flag, so close stops sending between packets and
				// leaves any rest of the queue unsent. An empty queue is polled once a
				// millisecond.
				while (writeThreadRunning) {

					byte[] buff;
					
					while (ambeWriteVector.size() > 0 && writeThreadRunning) {
						buff = ambeWriteVector.remove(0);
						dvDongleIO.write(buff, 0, buff.length);
					}

					try {
						Thread.sleep(1L);
					}catch (InterruptedException f) {
						// ignore
					}
				}
			}
		};
		t.start();
	}
	
	public synchronized void addAmbeIOListener (AmbeIOListener l)
	{
		ambeIOListeners.addElement(l);
	}
	
	public synchronized void removeAmbeIOListener (AmbeIOListener l)
	{
		ambeIOListeners.removeElement(l);
	}
	
	/**
	 * Removes queued events first-in first-out and passes each to every listener in registration
	 * order, on the calling thread. Events queued while no listener is registered are removed and
	 * lost. It shares the instance lock with add and remove.
	 */
	public synchronized void notifyAmbeIOListeners ()
	{
        while (ambeIOEventVector.size() > 0) {
			AmbeIOEvent e = ambeIOEventVector.remove(0);

			if (ambeIOListeners.size() > 0) {
				for (int i = 0; i < ambeIOListeners.size(); i++) {
					AmbeIOListener l = ambeIOListeners.elementAt(i); // get the listener
					l.onAmbeIOInput(e);
				}
			}
        }
	}
	
	// use this thread to generate events immediately
	void startEventThread ()
	{
		// Drains the same event queue once a millisecond at thread priority 8, without taking the
		// instance lock. It runs only until eventThreadRunning is cleared.
		Thread t = new Thread() {
			public void run () {
				eventThreadRunning = true;
				
				long prio = Thread.currentThread ().getPriority(), newprio = 8L;
				if (prio != newprio ) {
					Thread.currentThread ().setPriority ((int)newprio);
				}

				long nanotime = System.nanoTime();
				lastnanotime2 = nanotime;
				while (eventThreadRunning) {

					while (ambeIOEventVector.size() > 0) {
						AmbeIOEvent e = ambeIOEventVector.remove(0);

						if (ambeIOListeners.size() > 0) {
							for (int i = 0; i < ambeIOListeners.size(); i++) {
								AmbeIOListener l = ambeIOListeners.elementAt(i); // get the listener
								l.onAmbeIOInput(e);
							}
						}
					}

					try {
						Thread.sleep(1L);
					}catch (InterruptedException f) {
						// ignore
					}
				}
			}
		};
		t.start();
	}
	
}
