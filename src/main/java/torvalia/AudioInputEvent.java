/*
 * An event carrying one block of captured audio, together with the AudioInput that produced it as
 * its source.
 */
package torvalia;

import java.util.EventObject;

public class AudioInputEvent extends EventObject
{
    private byte [] buffer = null;

    /**
     * The array is stored as given, not copied.
     */
    public AudioInputEvent(Object source, byte [] inbuffer)
    {
        super(source);
        buffer = inbuffer;
    }

    public byte [] getBuffer()
    {
        return buffer;
    }

    public AudioInput getAudioInput()
    {
        return (AudioInput)getSource();
    }
}
