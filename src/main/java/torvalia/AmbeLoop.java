package torvalia;

/**
 * Test harness: asks the device to start, echoes its data events back for 10 seconds, then stops.
 */
public class AmbeLoop implements AmbeIOListener {
    static AmbeIO			ambeIO		= null;

    public AmbeLoop() {
	/* constructor */

	ambeIO = new AmbeIO();
	ambeIO.addAmbeIOListener(this);
	ambeIO.open("/dev/ttyUSB4");
    }

    public static void main(String args[]) {

	AmbeLoop 			ambeLoop	= null;

	ambeLoop = new AmbeLoop();
	if (ambeLoop == null || !ambeIO.isValid) {
	    System.out.println("ambeIO error");
	    System.exit(1);
	}

	byte[] startbuffer			= new byte[5];
	byte[] stopbuffer			= new byte[5];
	byte[] ctrlbuffer			= new byte[10];
	byte[] compbuffer			= new byte[AmbeIO.AMBE_COMP_FRAME_SIZE];
	byte[] uncompbuffer			= new byte[AmbeIO.AMBE_UNCOMP_FRAME_SIZE+2];

	// create the start and stop control packets

	startbuffer[0]				= (byte)5;
	startbuffer[1]				= (byte)0;
	startbuffer[2]				= (byte)24;
	startbuffer[3]				= (byte)0;
	startbuffer[4]				= (byte)1;

	stopbuffer[0]				= (byte)5;
	stopbuffer[1]				= (byte)0;
	stopbuffer[2]				= (byte)24;
	stopbuffer[3]				= (byte)0;
	stopbuffer[4]				= (byte)0;


	ambeIO.write(startbuffer,0,5);

	try {
	    Thread.sleep(10000);
	}
	catch (InterruptedException e) {
	    // do nothing
	}

	// send the stop packet

	ambeIO.write(stopbuffer,0,5);

	try {
	    // Gives the stop packet time to go out before the JVM exits.
	    Thread.sleep(1000);
	}
	catch (InterruptedException e) {
	    // do nothing
	}
	System.exit(0);
    }

    public void onAmbeIOInput(AmbeIOEvent e) {

	// send incoming data back out of the AmbeIO serial port

	byte[] buffer = e.getBuffer();
	int type = e.getType();

	switch(type) {
	    case AmbeIOEvent.AMBEIO_EVENT_TYPE_UNCOMP:
		// this is a 20ms Ambe data packet so just send it back out
		ambeIO.write(buffer,0,buffer.length);
		break;
	    case AmbeIOEvent.AMBEIO_EVENT_TYPE_COMP:
		// just send it out
		ambeIO.write(buffer,0,buffer.length);
		break;

	    case AmbeIOEvent.AMBEIO_EVENT_TYPE_CTRL:
		// control packet so just report it here
		System.out.println("AmbeIO control packet received");
		break;

	    default:
		System.out.println("Unknow AmbeIOEvent type "+Integer.toString(type));
		break;
	}
    }
}
