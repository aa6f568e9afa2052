/*
 * Plays microphone or line input straight back through the speaker output. main prints the mixers
 * that AudioConfig reports, then builds default input and output lines. It starts the threaded
 * reader, and each block delivered to onAudioInput is written to the output line.
 */
package torvalia;

import java.util.Vector;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

/**
 * audio input -> audio output
 */
public class AudioLoop implements AudioInputListener
{
    /**
     * Static so that main can reach the lines after the constructor has created them.
     */
    static AudioInput audioInput = null;
    static AudioOutput audioOutput = null;


    public AudioLoop()
    {
        try
        {
            audioInput = new AudioInput();
            audioOutput = new AudioOutput();

        }
        catch(LineUnavailableException e)
        {
            e.printStackTrace();
            // The process ends with status 1 if either line cannot be obtained or opened.
            System.exit(1);
        }

        audioInput.addAudioInputListener(this);
    }

    public static void main(String [] args)
    {
        AudioLoop audioLoop = null;
        Vector<Mixer> sourceMixers = new Vector<Mixer>();
        Vector<Mixer> targetMixers = new Vector<Mixer>();

        Mixer mixer = null;
        Mixer.Info mixerinfo = null;

        AudioConfig.getMixers(targetMixers, sourceMixers);

        for(int i = 0; i < targetMixers.size(); i++)
        {
            mixer = targetMixers.elementAt(i);
            mixerinfo = mixer.getMixerInfo();
            System.out.printf("target %d (%s) %s %s %s %s\n", i, mixerinfo.toString(), mixerinfo.getName(), mixerinfo.getVendor(), mixerinfo.getVersion(), mixerinfo.getDescription());

        }

        for(int i = 0; i < sourceMixers.size(); i++)
        {
            mixer = sourceMixers.elementAt(i);
            mixerinfo = mixer.getMixerInfo();
            System.out.printf("source %d (%s) %s %s %s %s\n", i, mixerinfo.toString(), mixerinfo.getName(), mixerinfo.getVendor(), mixerinfo.getVersion(), mixerinfo.getDescription());

        }



        audioLoop = new AudioLoop();



        // initThread() must come before start() so that start() launches the reader and notify
        // threads.
        audioInput.initThread();
        audioInput.start();
        audioOutput.start();


    }

    /**
     * This runs on the input's notify thread, so a full output line blocks delivery of later
     * blocks until it has space.
     */
    public void onAudioInput(AudioInputEvent e)
    {
        byte[] buffer = e.getBuffer();
        audioOutput.write(buffer, 0, buffer.length);

    }



}
