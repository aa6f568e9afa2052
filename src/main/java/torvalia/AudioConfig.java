/*
 * Sorts the system's audio mixers by whether they can play or capture 8 kHz mono 16-bit signed
 * PCM, using the constants below to build that one format. getMixers fills two vectors the caller
 * supplies.
 */
package torvalia;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class AudioConfig 
{

    public static final float DEFAULT_FRAME_RATE 	= 8000.0F;
    public static final int DEFAULT_BUFFER_SIZE 	= 3200;
    public static final int DEFAULT_FRAME_SIZE 	= 320;
    public static final int DEFAULT_BUFFER_COUNT 	= 10;
    public static final int DEFAULT_CHANNEL_COUNT 	= 1;
    public static final int DEFAULT_BITS_PER_CHANNEL = 16;
    public static final AudioFormat.Encoding DEFAULT_FORMAT = AudioFormat.Encoding.PCM_SIGNED;
    public static final boolean debug = false;

    public AudioConfig() {
    }

    public static void getMixers(Vector<Mixer> targetMixers, Vector<Mixer> sourceMixers) {

	int i=0;
	// If either vector is null, nothing is added to either; matches are appended after any
	// existing entries.
	if (targetMixers == null || sourceMixers == null)
	    return;

	// Frame size works out as 1 channel times 16/8 = 2 bytes, the frame rate equals the sample
	// rate, and false selects little-endian byte order.
	AudioFormat audioFormat = new AudioFormat(DEFAULT_FORMAT,DEFAULT_FRAME_RATE,
		DEFAULT_BITS_PER_CHANNEL, DEFAULT_CHANNEL_COUNT,
		DEFAULT_CHANNEL_COUNT * (DEFAULT_BITS_PER_CHANNEL / 8),
		DEFAULT_FRAME_RATE, false);

	Mixer.Info[] mixerInfoArray = AudioSystem.getMixerInfo();

	DataLine.Info sourceLineInfo= new DataLine.Info(SourceDataLine.class,audioFormat);
	DataLine.Info targetLineInfo= new DataLine.Info(TargetDataLine.class,audioFormat);

	Mixer mixer			= null;

	for (i=0;i<mixerInfoArray.length;i++) {

	    mixer = AudioSystem.getMixer(mixerInfoArray[i]);
	    // A mixer that supports both line kinds is added to both vectors.
	    if (mixer.isLineSupported(sourceLineInfo)) {
		sourceMixers.addElement(mixer);
	    }
	    if (mixer.isLineSupported(targetLineInfo)) {
		targetMixers.addElement(mixer);
	    }
	}
    }
}
