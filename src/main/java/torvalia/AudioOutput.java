/*
 * Plays 16-bit mono audio at 8000 frames per second on a default or chosen output line. Callers
 * start the line and then call write(), which passes data straight to the line under the object's
 * monitor and rejects calls made while stopped or longer than 3200 bytes. initThread() builds a
 * thread that copies audioBuffer to the line under writeSyncObject whenever audioBufferCount is
 * positive. syncWait() and syncNotify() use the same monitor as write().
 */
package torvalia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * speaker output
 */


public class AudioOutput
{
    private static final float DEFAULT_FRAME_RATE = 8000.0f;
    public static final int DEFAULT_BUFFER_SIZE = 3200;
    private static final int DEFAULT_BUFFER_COUNT = 10;
    private static final int DEFAULT_CHANNEL_COUNT = 1;
    private static final int DEFAULT_BITS_PER_CHANNEL = 16;
    private static final AudioFormat.Encoding DEFAULT_FORMAT = AudioConfig.DEFAULT_FORMAT;

    private static final int BUFFER_STATE_EMPTY = 0;
    private static final int BUFFER_STATE_DIRTY = 1;
    private static final int BUFFER_STATE_READING = 2;


    private Thread t = null;
    /**
     * Lock for the thread from initThread(), so that writing audioBuffer and resetting its count
     * happen as one step.
     */
    private Object writeSyncObject = null;

    private SourceDataLine m_sourceLine;

    private byte[] audioBuffer = null;

    /**
     * Number of valid bytes in audioBuffer; the thread from initThread() plays them once this is
     * above zero.
     */
    private int audioBufferCount = 0;


    private int ocount = 0;


    private boolean lineRunning = false;

    private Mixer mixer;

    AudioFormat audioFormat = null;

    public AudioOutput() throws LineUnavailableException
    {

        writeSyncObject = new Object();

        audioBuffer = new byte[DEFAULT_BUFFER_SIZE];


        audioFormat = new AudioFormat(DEFAULT_FORMAT, DEFAULT_FRAME_RATE, DEFAULT_BITS_PER_CHANNEL, DEFAULT_CHANNEL_COUNT, 2, DEFAULT_FRAME_RATE, false);
        DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, audioFormat, DEFAULT_BUFFER_SIZE);


        try
        {
            m_sourceLine = (SourceDataLine) AudioSystem.getLine(sourceInfo);

        }
        catch(IllegalArgumentException eia)
        {
            // Turns the no-matching-line IllegalArgumentException into the checked exception the
            // constructor already declares.
            throw new LineUnavailableException("m_sourceLine unavailable");
        }

        System.out.println("max output buf size " + Integer.toString(m_sourceLine.getBufferSize()));

        m_sourceLine.open(audioFormat, DEFAULT_BUFFER_SIZE);

    }
    public AudioOutput(Mixer outputMixer) throws LineUnavailableException
    {

        writeSyncObject = new Object();

        audioBuffer = new byte[DEFAULT_BUFFER_SIZE];


        audioFormat = new AudioFormat(DEFAULT_FORMAT, DEFAULT_FRAME_RATE, DEFAULT_BITS_PER_CHANNEL, DEFAULT_CHANNEL_COUNT, 2, DEFAULT_FRAME_RATE, false);
        DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, audioFormat, DEFAULT_BUFFER_SIZE);


        m_sourceLine = (SourceDataLine) outputMixer.getLine(sourceInfo);


        System.out.println("mixer " + outputMixer.getMixerInfo().getDescription() + " max output buf size " + Integer.toString(m_sourceLine.getBufferSize()));

        m_sourceLine.open(audioFormat, DEFAULT_BUFFER_SIZE);

        mixer=outputMixer;
    }


    public void initThread()
    {

        t =  new Thread()
        {
            public void run()
            {
                while(true)
                {
                    if(lineRunning == false)
                    {
                        try
                        {
                            Thread.sleep(5);
                        }

                        catch(InterruptedException e)
                        {

                        }

                        continue;
                    }


                    // Polls every 5 ms for data and leaves the wait early if the line is stopped
                    // meanwhile.
                    while (audioBufferCount == 0)
                    {
                        try
                        {
                            Thread.sleep(5);
                        }

                        catch(InterruptedException e)
                        {

                        }

                        if(lineRunning == false) break;



                    }

                    if(lineRunning == false) continue;

                    synchronized (writeSyncObject)
                    {


                        // Checked again inside the lock because start() can reset the count after
                        // the polling loop ends.
                        if(audioBufferCount > 0)
                        {

                            m_sourceLine.write(audioBuffer, 0, audioBufferCount);
                            audioBufferCount = 0;
                        }
                    }
                }
            }
        };

    }

    public void start()
    {
        audioBufferCount = 0;
        m_sourceLine.start();
        // Flushing after start discards any data left in the line from before.
        m_sourceLine.flush();
        lineRunning = true;
    }

    public void stop()
    {
        lineRunning = false;
        // Clearing the flag first makes write() return at once; SourceDataLine.stop pauses
        // playback without discarding queued data.
        m_sourceLine.stop();
    }

    public void open()
    {
        try
        {
            m_sourceLine.open(audioFormat, DEFAULT_BUFFER_SIZE);
        }
        catch(LineUnavailableException e)
        {
            System.out.println("Cannot open audio output device " + e.getMessage());

        }
    }


    public void close()
    {
        if(lineRunning == true)
        {
            stop();
        }
        m_sourceLine.close();
    }


    public synchronized void write(byte[] buffer)
    {
        write(buffer, 0, buffer.length);
    }

    /**
     * Synchronized, so calls from several threads reach the line one whole block at a time.
     */
    public synchronized void write(byte [] buffer, int bufferoffset, int buffercount)
    {
        if(lineRunning == false)
        {

            return;

        }
        // A length other than a full 3200-byte block or AudioConfig.DEFAULT_FRAME_SIZE only prints
        // a warning, and the data is still written.
        if(buffercount != DEFAULT_BUFFER_SIZE && buffercount != AudioConfig.DEFAULT_FRAME_SIZE)

        {
            System.out.println("AudioOutput write buffer size error, len= " + Integer.toString(buffercount));
        }





        // Example: 3200 bytes pass this check, but 3202 bytes are dropped entirely.
        if(buffercount > audioBuffer.length)
        {
            System.out.println("AudioOutput write length overrun");
            return;
        }




        // SourceDataLine.write blocks until the line has room for all the bytes.
        m_sourceLine.write(buffer, bufferoffset, buffercount);



    }

    public synchronized void syncNotify()
    {
        notify();
    }

    /**
     * wait() releases this object's monitor while parked; any exception, including an interrupt,
     * just returns.
     */
    public synchronized void syncWait()
    {
        try
        {

            wait();
        }

        catch(Exception e)
        {

        }
    }



}
