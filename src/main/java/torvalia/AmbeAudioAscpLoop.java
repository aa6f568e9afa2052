package torvalia;

import javax.sound.sampled.LineUnavailableException;


/**
 * Bridges the AMBE module and an ASCP peer. Compressed frames from the module go to the socket,
 * and frames from the socket go to the module. Microphone PCM is fed to the module, and decoded
 * PCM from the module goes to the audio output.
 */
public class AmbeAudioAscpLoop implements AmbeIOListener, AudioInputListener, ASCPSocketInputListener
{
	/**
	 * 320 bytes is 160 16-bit samples, or 20 ms at 8000 Hz. 3200 bytes, the block AudioInput
	 * delivers, is 10 such frames (200 ms), and the input buffer holds 8 of those blocks, 25600 bytes.
	 */
	final static int AUDIO_BUFFER_SIZE = 8*320*10;	// must be multiple of 320, max 10 audio I/O blocks input buffer
	final static int AUDIO_IO_SIZE = 10*320;			// AudioInput's block: target frame length of audio I/O in bytes (must be multiple 320 bytes)
	// Audio encoding: linear16, pcm rate 8000, 1 channel, little-endian
	final static int AUDIO_FRAME_SIZE = 320;		// size uncompressed voice audio
    static AmbeIO ambeIO = null;
	static AudioInput audioInput = null;
	static AudioOutput audioOutput = null;
	/**
	 * Buffers are static but their positions are instance fields, so a second instance would
	 * replace the buffers under the first one.
	 */
	static byte ambecompframe[] = null;
	static byte ambeuncompframe[] = null;
	static byte audioinbuffer[] = null;	// circular audio input buffer
	static byte audiooutbuffer[] = null;
	static Object audioInSyncObject = null;
	static Object audioOutSyncObject = null;
	/**
	 * In the input ring, head is the next write index and the oldest unread byte is at head -
	 * count, modulo the buffer length. Guard with audioInSyncObject.
	 */
	int audioinbuffercount = 0;
	int audioinbufferhead = 0;		// need to keep track of locations in a circular buffer AUDIO_BUFFER_SIZE
	/**
	 * The output buffer is linear: data runs from index 0 up to head. Guard with
	 * audioOutSyncObject.
	 */
	int audiooutbuffercount = 0;
	int audiooutbufferhead = 0;

	static ASCPSocket ascpSocket = null;
    static int count = 0;

    public AmbeAudioAscpLoop()
    {
    	// ambecompframe is set up to just sending control packets to start compressed output
        ambecompframe = new byte[] {0x32, (byte) 0xa0, (byte) 0xec, 0x13, 0x00, 0x00, 0x30, 0x10, 0x00, 0x40, 0x00, 0x00, 0x00, 0x00, 0x48, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, 0x00, 0x20, (byte) 0xf0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        ambeuncompframe = new byte[AUDIO_FRAME_SIZE+2];	// 2 byte header + signed 16 bit*160 samples
        ambeuncompframe[0] = 0x42;	// corresponding control packet
        ambeuncompframe[1] = (byte) 0x81;
        audioinbuffer = new byte[AUDIO_BUFFER_SIZE];	// size of audio input buffer
        // 5120 bytes holds 16 decoded frames, or two output blocks.
        audiooutbuffer = new byte[5*1024];
        audioInSyncObject = new Object();   // thread sync
        audioOutSyncObject = new Object();   // thread sync
        // instantiate an Ambelib object
        ambeIO = new AmbeIO();
        // add a listener for AmbePacketReceived events
        ambeIO.addAmbeIOListener(this);
        // begin serial port monitoring
        ambeIO.open("/dev/ttyUSB4");      //this must be the correct port
        
        //instantiate objects
        try {
            audioInput = new AudioInput();
            audioOutput = new AudioOutput();
	    }
	    catch(LineUnavailableException e) {
			e.printStackTrace();
			System.exit(1);
		}
		ascpSocket = new ASCPSocket();
        ascpSocket.addASCPSocketInputListener(this);        
        audioInput.addAudioInputListener(this);
    }

    public static void main(String args[])
    {
    	AmbeAudioAscpLoop ambeAudioAscpLoop = null;
    	byte startbuffer[] = new byte[5];
    	
    	// check arguments
    	if (args.length != 2)	{
    		System.out.println("Usage: AmbeAudioAscpLoop hostname port");
    		System.exit(1);
    	}
    
    	// instantiate this object
    	ambeAudioAscpLoop = new AmbeAudioAscpLoop();
    	if ((ambeAudioAscpLoop == null) || (!ambeIO.isValid))	{
    		System.out.println("ambeIO error");
    		System.exit(1);
    	}

    	// start compressed frame input from AMBE, packet type 0x0013, index 24 (decimal) CHAND, 1 (1/2 rate coding)
        startbuffer[0] = 0x05;	 startbuffer[1] = 0x00; startbuffer[2] = 0x18;
        startbuffer[3] = 0x00;   startbuffer[4] = 0x01;
        // begin monitoring microphone input
        audioInput.initThread();
        audioInput.start();
        // Audio I/O runs before the socket connects and before the module is started, so early
        // callbacks find empty buffers.
        audioOutput.start();

        // connect the input socket
        ascpSocket.connect(args[0], Integer.parseInt(args[1]));
        ascpSocket.startDatagramReader();

        // start the AMBE+2 module
        ambeIO.write(startbuffer, 0, 5);
        
        while(true)	{
           	try {Thread.sleep(1000);} catch(InterruptedException e) {}
         	// exit once the socket leaves connected input mode
         	if (ascpSocket.getMode() != ASCPSocket.MODE_CLIENT)  {
           		System.exit(0);
           	}
        }
    }

    //*************************************************************************
    // callback methods for asynchronous event handling
    //*************************************************************************

    // method to receive a received AMBE packet from the serial port
    public void onAmbeIOInput(AmbeIOEvent e)
    {
    	byte[] buffer;
    	int type;
    	int len;
    	int tail;
    	int index_len;

        buffer = e.getBuffer();
        type = e.getType();
        switch(type) {
       	case AmbeIOEvent.AMBEIO_EVENT_TYPE_CTRL:
       		// process control packets
       		System.out.println("AmbeIO control packet received");
       		break;
       	case AmbeIOEvent.AMBEIO_EVENT_TYPE_COMP:
       		// Only frames matching the 50-byte template are forwarded; any other length is
       		// dropped.
       		if (buffer.length != ambecompframe.length) {
       			System.out.println("AmbeIO invalid compressed frame len ("+Integer.toString(buffer.length)+")");
       			break;
       		}
       		// copy the compressed voice bits into the frame and forward it
       		System.arraycopy(buffer, 26, ambecompframe, 26, 9);
       		ascpSocket.write(ambecompframe, 0, buffer.length);
       		break;
       	case AmbeIOEvent.AMBEIO_EVENT_TYPE_UNCOMP:
       		len = buffer.length - 2; // 2 bytes of header
       		// A wrong length is only logged; the frame is still buffered with len = length - 2.
       		if (buffer.length != AUDIO_FRAME_SIZE + 2) {
       			System.out.println("AmbeIO invalid compressed frame len ("+Integer.toString(buffer.length)+")");
       		}
       		// load buffer with output data (may concat with previous data)
       		synchronized (audioOutSyncObject) {
       			// When the frame does not fit, head is pulled back so the newest frame overwrites
       			// the end of the buffer.
       			if ((audiooutbuffer.length - audiooutbufferhead) < len)	{
       				// report overrun and overwrite the end of the buffer
       				System.out.println("Ambe uncompressed output overrun head ("+Integer.toString(audiooutbufferhead)+") len ("+Integer.toString(len)+")");
       				audiooutbufferhead = audiooutbuffer.length - len;
       				audiooutbuffercount = audiooutbufferhead;
       			}
       			System.arraycopy(buffer, 2, audiooutbuffer, audiooutbufferhead, len);
       			audiooutbufferhead += len;
       			audiooutbuffercount += len;
       		}
       		// process input after output so timing (other than response time) is unaffected
       		// check input buffer for data
       		synchronized (audioInSyncObject) {
       			// One 320-byte microphone frame is sent per decoded frame received, so the
       			// module's output paces encoding. For example, with head 160 and count 400, tail =
       			// 160 - 400 + 25600 = 25360. index_len is then 240, so 240 bytes come from the end
       			// and 80 from the start.
       			if (audioinbuffercount >= AUDIO_FRAME_SIZE)	{
					// load uncompressed input data into frame
					// need to handle wrap around
					tail = audioinbufferhead-audioinbuffercount;
					if (tail < 0) tail += audioinbuffer.length;	// adjust because of circular
					index_len = audioinbuffer.length-tail;
					if (index_len < AUDIO_FRAME_SIZE)	{
						System.arraycopy(audioinbuffer, tail, ambeuncompframe, 2, index_len);
						System.arraycopy(audioinbuffer, 0, ambeuncompframe, 2+index_len, AUDIO_FRAME_SIZE-index_len);
					}
					else	System.arraycopy(audioinbuffer, tail, ambeuncompframe, 2, AUDIO_FRAME_SIZE);
					// adjust input count, reinitialize if empty
					audioinbuffercount -= AUDIO_FRAME_SIZE;
					// Restarting at 0 when empty keeps the next writes away from the wrap point.
					if (audioinbuffercount == 0) audioinbufferhead = 0;
					ambeIO.write(ambeuncompframe, 0, ambeuncompframe.length);
				}
			}
			break;
       	default:
       		System.out.println("Unknow AmbeIOEvent type "+Integer.toString(type));
       		break;
       	}
    }

    // method to receive audio input
    public void onAudioInput(AudioInputEvent e)
    {
		byte[] buffer;
		int lentoend;

        buffer = e.getBuffer();
        // A misaligned block is logged but still stored.
        if (buffer.length % AUDIO_IO_SIZE != 0) System.out.println("Audio invalid input frame len ("+Integer.toString(buffer.length)+")");	// input buffer error
        // put buffer in circular input buffer
        // set up to ignore overwrites
        synchronized (audioInSyncObject) {
        	System.arraycopy(buffer, 0, audioinbuffer, audioinbufferhead, buffer.length);
        	audioinbufferhead += buffer.length;
        	audioinbuffercount += buffer.length;
        	// an overwritten block is gone: the ring never holds more than its length
        	if (audioinbuffercount > audioinbuffer.length) audioinbuffercount = audioinbuffer.length;
        	// Head wraps only when it lands exactly on the end. That requires blocks to divide
        	// 25600, as 3200-byte blocks do.
        	if (audioinbufferhead == audioinbuffer.length) audioinbufferhead = 0;
        }
        // retrieve from output buffer, if none, pad with last sample data
        // (may need to add buffering to catch up later)
        byte[] outblock = new byte[AUDIO_IO_SIZE];
        synchronized (audioOutSyncObject) {
        	// Each input block triggers exactly one 3200-byte output write, so speaker timing
        	// follows the microphone clock. A short buffer is topped up before writing.
        	if (audiooutbufferhead < AUDIO_IO_SIZE)	{
        		lentoend = AUDIO_IO_SIZE-audiooutbufferhead;
        		if (lentoend <= audiooutbuffercount)	{	// not wrapped buffer, just use (more recent) old data
       				System.arraycopy(audiooutbuffer, audiooutbufferhead-lentoend, audiooutbuffer, audiooutbufferhead, lentoend);
       			}
       			else	{
       				// in underflow taking wrap into account is tricky, let's skip it
       				// pad with silence when there is no previous sample
       				byte lastht = (audiooutbufferhead >= 2) ? audiooutbuffer[audiooutbufferhead-2] : 0;
       				byte lastlt = (audiooutbufferhead >= 2) ? audiooutbuffer[audiooutbufferhead-1] : 0; 
       				for (int i=audiooutbufferhead; i<AUDIO_IO_SIZE; i+=2)	{
       					audiooutbuffer[i] = lastht;
       					audiooutbuffer[i+1] = lastlt; 
       				}
       			}
       			// generate warning, but write out
       			System.out.println("output underrun head ("+Integer.toString(audiooutbufferhead)+") lentoend ("+Integer.toString(lentoend)+")");
       		}
       		// write out in multiples of 1 Audio I/O frame block, once the lock is released: the
       		// speaker takes a block in real time, and the dongle's frames must not wait for it
       		System.arraycopy(audiooutbuffer, 0, outblock, 0, AUDIO_IO_SIZE);
       		// Bytes past the block just written move to the start, keeping data anchored at index
       		// 0.
       		if (audiooutbuffercount > AUDIO_IO_SIZE)	{
       			// need to recompact output buffer
       			System.arraycopy(audiooutbuffer, AUDIO_IO_SIZE, audiooutbuffer, 0, audiooutbuffercount-AUDIO_IO_SIZE);
	       		audiooutbuffercount -= AUDIO_IO_SIZE;
    	   	}
    		else audiooutbuffercount = 0;
       		audiooutbufferhead = audiooutbuffercount;
		}
		audioOutput.write(outblock, 0, AUDIO_IO_SIZE);
    }

	
	 // method to receive an ascp packet which will be played out
    // over the AMBE to analog interface
    public void onASCPSocketInput(ASCPSocketInputEvent e)
    {
		byte[] buffer;
		int len;

        buffer = e.getBuffer();
        len = e.getLength();
       	// Only 50-byte packets, the compressed frame length, reach the module.
       	if (len != ambecompframe.length) {
       		System.out.println("Bad socket receive length "+Integer.toString(len));
       		return;
       	}
        count++;
   		ambeIO.write(buffer, 0, len);
	}
	
}
