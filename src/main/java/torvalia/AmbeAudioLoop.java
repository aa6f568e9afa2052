package torvalia;

import javax.sound.sampled.LineUnavailableException;

/**
 * Local loopback: compressed frames from the AMBE module are written back to the same module.
 * Microphone PCM is encoded, and decoded PCM goes to the audio output.
 */
public class AmbeAudioLoop implements AmbeIOListener, AudioInputListener
{
	/**
	 * 320 bytes is 160 16-bit samples, or 20 ms at 8000 Hz. A 3200-byte I/O block, the size
	 * AudioInput delivers, is 10 frames, and the ring holds 8 blocks, 25600 bytes.
	 */
	final static int AUDIO_BUFFER_SIZE = 8*320*10;	// must be multiple of 320, max 10 audio I/O blocks input buffer
	final static int AUDIO_IO_SIZE = 10*320;			// AudioInput's block: target frame length of audio I/O in bytes (must be multiple 320 bytes)
	// Audio encoding: linear16, pcm rate 8000, 1 channel, little-endian
	final static int AUDIO_FRAME_SIZE = 320;		// size uncompressed voice audio
    static AmbeIO ambeIO = null;
	static AudioInput audioInput = null;
	static AudioOutput audioOutput = null;
	/**
	 * Buffers are static but their positions are instance fields, so only one instance should
	 * exist.
	 */
	static byte ambecompframe[] = null;
	static byte ambeuncompframe[] = null;
	static byte audioinbuffer[] = null;	// circular audio input buffer
	static byte audiooutbuffer[] = null;
	static Object audioInSyncObject = null;
	static Object audioOutSyncObject = null;
	/**
	 * Input ring: head is the next write index, and the oldest unread byte is at head - count,
	 * wrapped by the length.
	 */
	int audioinbuffercount = 0;
	int audioinbufferhead = 0;		// need to keep track of locations in a circular buffer AUDIO_BUFFER_SIZE
	/**
	 * Output buffer: data runs linearly from 0 to head. Guard with audioOutSyncObject.
	 */
	int audiooutbuffercount = 0;
	int audiooutbufferhead = 0;

    public AmbeAudioLoop()
    {
    	// ambecompframe is set up to just sending control packets to start compressed output
        ambecompframe = new byte[] {0x32, (byte) 0xa0, (byte) 0xec, 0x13, 0x00, 0x00, 0x30, 0x10, 0x00, 0x40, 0x00, 0x00, 0x00, 0x00, 0x48, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff, 0x00, 0x20, (byte) 0xf0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        ambeuncompframe = new byte[AUDIO_FRAME_SIZE+2];	// 2 byte header + signed 16 bit*160 samples
        ambeuncompframe[0] = 0x42;	// corresponding control packet
        ambeuncompframe[1] = (byte) 0x81;
        audioinbuffer = new byte[AUDIO_BUFFER_SIZE];	// size of audio input buffer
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
        audioInput.addAudioInputListener(this);
    }

    public static void main(String args[])
    {
     	AmbeAudioLoop ambeAudioLoop = null;
    	byte startbuffer[] = new byte[5];
    	
    	// instantiate this object
    	ambeAudioLoop = new AmbeAudioLoop();
    	if ((ambeAudioLoop == null) || (!ambeIO.isValid))	{
    		System.out.println("ambeIO error");
    		System.exit(1);
    	}

    	// start compressed frame input from AMBE, packet type 0x0013, index 24 (decimal) CHAND, 1 (1/2 rate coding)
        startbuffer[0] = 0x05;	 startbuffer[1] = 0x00; startbuffer[2] = 0x18;
        startbuffer[3] = 0x00;   startbuffer[4] = 0x01;
        // begin monitoring microphone input
        audioInput.initThread();
        audioInput.start();
        // No wait loop follows. The program stays alive only while threads started by these
        // objects keep running.
        audioOutput.start();
        // start the AMBE+ module
        ambeIO.write(startbuffer, 0, 5);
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
       		// A length mismatch is only logged. The frame is still patched and written with its
       		// own length.
       		if (buffer.length != ambecompframe.length) {
       			System.out.println("AmbeIO invalid compressed frame len ("+Integer.toString(buffer.length)+")");
       		}
       		// copy the compressed voice bits into the frame and loop it back
       		System.arraycopy(buffer, 26, ambecompframe, 26, 9);
       		ambeIO.write(ambecompframe, 0, buffer.length);
       		break;
       	case AmbeIOEvent.AMBEIO_EVENT_TYPE_UNCOMP:
       		len = buffer.length - 2; // 2 bytes of header
       		if (buffer.length != AUDIO_FRAME_SIZE + 2) {
       			System.out.println("AmbeIO invalid compressed frame len ("+Integer.toString(buffer.length)+")");
       		}
       		// load buffer with output data (may concat with previous data)
       		synchronized (audioOutSyncObject) {
       			// An oversized write pulls head back so the newest frame overwrites the end of the
       			// buffer.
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
       			// One microphone frame goes to the module per decoded frame returned, so the
       			// module paces encoding. For example, with head 160 and count 400, tail is 25360
       			// and index_len 240, so 240 bytes come from the end and 80 from the start.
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
					// Restarting at 0 when empty keeps writes clear of the wrap.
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
        if (buffer.length % AUDIO_IO_SIZE != 0) System.out.println("Audio invalid input frame len ("+Integer.toString(buffer.length)+")");	// input buffer error
        // put buffer in circular input buffer
        // set up to ignore overwrites
        synchronized (audioInSyncObject) {
        	System.arraycopy(buffer, 0, audioinbuffer, audioinbufferhead, buffer.length);
        	audioinbufferhead += buffer.length;
        	audioinbuffercount += buffer.length;
        	// an overwritten block is gone: the ring never holds more than its length
        	if (audioinbuffercount > audioinbuffer.length) audioinbuffercount = audioinbuffer.length;
        	// Wrapping happens only on an exact hit of the end, which holds while block sizes
        	// divide 25600.
        	if (audioinbufferhead == audioinbuffer.length) audioinbufferhead = 0;
        }
        // retrieve from output buffer, if none, pad with last sample data
        // (may need to add buffering to catch up later)
        byte[] outblock = new byte[AUDIO_IO_SIZE];
        synchronized (audioOutSyncObject) {
        	// One 3200-byte output write per input block ties speaker timing to the microphone
        	// clock.
        	if (audiooutbufferhead < AUDIO_IO_SIZE)	{
        		lentoend = AUDIO_IO_SIZE-audiooutbufferhead;
        		if (lentoend <= audiooutbuffercount)	{	// not wrapped buffer, just use (more recent) old data
       				System.arraycopy(audiooutbuffer, audiooutbufferhead-lentoend, audiooutbuffer, audiooutbufferhead, lentoend);
       			}
       			else	{
       				// in underflow taking wrap into account is tricky, let's skip it
       				// pad with silence when there is no previous sample
       				byte ht = (audiooutbufferhead >= 2) ? audiooutbuffer[audiooutbufferhead-2] : 0;
       				byte lt = (audiooutbufferhead >= 2) ? audiooutbuffer[audiooutbufferhead-1] : 0; 
       				for (int i=audiooutbufferhead; i<AUDIO_IO_SIZE; i+=2)	{
       					audiooutbuffer[i] = ht;
       					audiooutbuffer[i+1] = lt; 
       				}
       			}
       			// generate warning, but write out
       			System.out.println("output underrun head ("+Integer.toString(audiooutbufferhead)+") lentoend ("+Integer.toString(lentoend)+")");
       		}
       		// write out in multiples of 1 Audio I/O frame block, once the lock is released: the
       		// speaker takes a block in real time, and the dongle's frames must not wait for it
       		System.arraycopy(audiooutbuffer, 0, outblock, 0, AUDIO_IO_SIZE);
       		// Bytes past the written block move to the front so data stays anchored at 0.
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
}
