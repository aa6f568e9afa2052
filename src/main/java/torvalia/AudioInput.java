/*
 * Captures 16-bit mono audio at 8000 frames per second from a default or chosen input line and
 * hands it out in 3200-byte blocks, 200 ms each at 2 bytes per frame. A caller can either poll
 * readAudio(), which builds blocks from whatever the line has ready, or call initThread() before
 * start() so a reader thread queues each block in notifyVector. A second thread drains that queue
 * and gives each block to every registered listener. Both read paths share one scratch buffer, and
 * the volatile lineRunning flag, set by start() and cleared by stop(), gates both of them.
 */
package torvalia;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * mic/line input
 */


public class AudioInput
{
    private static final float DEFAULT_FRAME_RATE = 8000.0f;
    public static final int DEFAULT_BUFFER_SIZE = 3200;
    private static final int DEFAULT_BUFFER_COUNT = 10;
    private static final int DEFAULT_CHANNEL_COUNT = 1;
    private static final int DEFAULT_BITS_PER_CHANNEL = 16;
    private static final AudioFormat.Encoding DEFAULT_FORMAT = AudioConfig.DEFAULT_FORMAT;

    private Thread t = null;
    private TargetDataLine m_targetLine;

    /**
     * Scratch array that both read paths fill; callers only ever receive copies of it, except
     * through notifyAudioInput().
     */
    private byte [] buffer = null;
    private Vector<AudioInputListener> audioInputListeners = null;
    /**
     * Queue of finished blocks, written by the reader thread and drained in order by the notify
     * thread.
     */
    private Vector<byte[]> notifyVector = null;

    private Mixer mixer = null;



    AudioFormat audioFormat = null;

    /**
     * Volatile because the reader and notify threads poll it while start() and stop() change it
     * from other threads.
     */
    private volatile boolean lineRunning = false;
    private volatile boolean notifyThreadRunning = false;

    private long lasttimeinmillis = 0;

    /**
     * Bytes of a partial block that readAudio() holds at the front of buffer; it stays between 0
     * and 3199 between calls.
     */
    private int currentBufferCount = 0;


    public AudioInput() throws LineUnavailableException
    {
        buffer = new byte[DEFAULT_BUFFER_SIZE];
        audioInputListeners = new Vector<AudioInputListener>();
        notifyVector = new Vector<byte[]>();

        // Frame size 2 is one 16-bit sample on one channel, little-endian.
        audioFormat = new AudioFormat(DEFAULT_FORMAT, DEFAULT_FRAME_RATE, DEFAULT_BITS_PER_CHANNEL, DEFAULT_CHANNEL_COUNT, 2, DEFAULT_FRAME_RATE, false);
        DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, audioFormat, DEFAULT_BUFFER_SIZE);


        try
        {
            m_targetLine = (TargetDataLine) AudioSystem.getLine(targetInfo);


        }
        catch(IllegalArgumentException eia)
        {
            throw new LineUnavailableException("m_targetLine unavailable");
        }

        System.out.println("max input buf size " + Integer.toString(m_targetLine.getBufferSize()));
        lasttimeinmillis =java.lang.System.currentTimeMillis();
        // The line is opened here but does not deliver data until start().
        m_targetLine.open(audioFormat, DEFAULT_BUFFER_SIZE);



        currentBufferCount = 0;


    }

    public AudioInput(Mixer inputMixer) throws LineUnavailableException
    {
        buffer = new byte[DEFAULT_BUFFER_SIZE];
        audioInputListeners = new Vector<AudioInputListener>();
        notifyVector = new Vector<byte[]>();

        audioFormat = new AudioFormat(DEFAULT_FORMAT, DEFAULT_FRAME_RATE, DEFAULT_BITS_PER_CHANNEL, DEFAULT_CHANNEL_COUNT, 2, DEFAULT_FRAME_RATE, false);

        DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, audioFormat, DEFAULT_BUFFER_SIZE);


        // Unlike the default constructor, an IllegalArgumentException from the mixer is not
        // converted here.
        m_targetLine = (TargetDataLine) inputMixer.getLine(targetInfo);

        System.out.println("mixer " + inputMixer.getMixerInfo().getDescription() + " max input buf size " + Integer.toString(m_targetLine.getBufferSize()));
        lasttimeinmillis =java.lang.System.currentTimeMillis();
        m_targetLine.open(audioFormat, DEFAULT_BUFFER_SIZE);

        mixer=inputMixer;


        currentBufferCount = 0;

    }


    /* non-threaded read */

    public byte[] readAudio()
    {
        byte[] buf = null;

        // Returns null until start() has run, and also whenever no full block is ready yet.
        if(lineRunning == false) return null;


        int avail = m_targetLine.available();

        if(avail == 0) return null;

        // Example: with 3000 bytes held and 100 available, the 100 are appended and the count
        // becomes 3100. With 500 available, only 200 are read to finish the block, and the other
        // 300 stay in the line for the next call.
        if(avail + currentBufferCount < DEFAULT_BUFFER_SIZE)
        {
            m_targetLine.read(buffer, currentBufferCount, avail);
            currentBufferCount += avail;
            return null;
        }


        m_targetLine.read(buffer, currentBufferCount, DEFAULT_BUFFER_SIZE - currentBufferCount);
        buf = new byte[DEFAULT_BUFFER_SIZE];
        // Copied so that later reads into buffer cannot change a block already returned.
        System.arraycopy(buffer, 0, buf, 0, DEFAULT_BUFFER_SIZE);

        currentBufferCount = 0;
        return buf;

    }


    /* threaded read */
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
                            Thread.sleep(1);
                        }

                        catch(InterruptedException e)
                        {



                        }

                        continue;
                    }

                    // Blocks until a full 3200-byte block has been read.
                    m_targetLine.read(buffer, 0, DEFAULT_BUFFER_SIZE);
                    // A block whose read finished after stop() is dropped rather than queued.
                    if(lineRunning == false)
                    {
                        continue;
                    }




                    // A fresh array for each block, because buffer is overwritten by the next read
                    // while the block is still queued.
                    byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
                    System.arraycopy(buffer, 0, buf, 0, DEFAULT_BUFFER_SIZE);

                    notifyVector.add(buf);

                    try
                    {
                        Thread.sleep(5);
                    }

                    catch(InterruptedException e)
                    {



                    }
                }
            }


        };

    }

    public void start()
    {
        // Drops any partial block left by readAudio() before a stop.
        currentBufferCount = 0;
        m_targetLine.start();
        // Flushing after start discards audio the line held from before this run.
        m_targetLine.flush();
        lineRunning = true;
        // The threaded reader, when initThread() made it, and its notify thread start on the first
        // start() only.
        if(t != null && t.getState() == Thread.State.NEW) {
            t.start();
            startNotifyThread();
        }
    }

    public void stop()
    {
        // Discards buffered input and clears the flag; both read paths then go idle until start()
        // runs again.
        m_targetLine.flush();
        lineRunning = false;
    }

    public void open()
    {
        // Stopping first resets the flag, so readers stay idle until the next start().
        if(lineRunning == true)
        {
            stop();
        }

        try
        {
            m_targetLine.open(audioFormat, DEFAULT_BUFFER_SIZE);
        }
        catch(LineUnavailableException e)
        {
            System.out.println("Cannot open audio input device " + e.getMessage());

        }
    }

    public void close()
    {
        if(lineRunning == true)
        {
            stop();
        }
        m_targetLine.close();
    }

    public synchronized void addAudioInputListener(AudioInputListener l)
    {
        audioInputListeners.addElement(l);
    }

    public synchronized void removeAudioInputListener(AudioInputListener l)
    {
        audioInputListeners.removeElement(l);
    }

    /**
     * All listeners get a single event wrapping the shared scratch buffer itself, not a copy.
     */
    protected void notifyAudioInput()
    {
        if(audioInputListeners.size() == 0) return;


        AudioInputEvent e = new AudioInputEvent(this, buffer);


        AudioInputListener l = null;
        for(int i = 0; i < audioInputListeners.size(); i++)
        {
            l = audioInputListeners.elementAt(i);


            l.onAudioInput(e);

        }

    }

    void startNotifyThread()
    {
        Thread t = new Thread()
        {
            public void run()
            {

                notifyThreadRunning = true;

                // Priority 8 lies between Thread.NORM_PRIORITY (5) and Thread.MAX_PRIORITY (10),
                // so delivery is favoured over normal threads.
                long prio = Thread.currentThread().getPriority();

                if(prio != 8) Thread.currentThread().setPriority(8);


                AudioInputListener l = null;
                AudioInputEvent e = null;
                byte[] buf = null;


                while(notifyThreadRunning == true)
                {
                    while(notifyVector.size() > 0)
                    {


                        // Removes from the head, so blocks reach listeners in the order they were
                        // read.
                        buf = notifyVector.remove(0);

                        if(audioInputListeners.size() > 0)
                        {
                            // a copy, as another thread may remove a listener meanwhile
                            Object[] listeners = audioInputListeners.toArray();
                            for(int i = 0; i < listeners.length; i++)
                            {
                                l = (AudioInputListener) listeners[i];
                                // Each listener gets its own event, but all of them wrap the same
                                // block array.
                                e = new AudioInputEvent(AudioInput.this, buf);


                                l.onAudioInput(e);

                            }
                        }
                    }


                    // Polls again after 1 ms once the queue is empty.
                    try
                    {
                        Thread.sleep(1);
                    }

                    catch(InterruptedException f)
                    {



                    }
                }


            }
        };

        t.start();

    }

}
