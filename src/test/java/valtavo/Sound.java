/*
 * Tests sound end to end with the PulseAudio tools. Recorder runs parec on the speaker monitor,
 * and a reader thread collects the raw bytes. play writes a sine tone into a WAV file and plays it
 * with paplay. stop turns the bytes into samples and passes them to analyse, which takes the
 * medians over the loud 20 ms windows. assertHeardTheTone compares them with the tone that was
 * played.
 */
package valtavo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Plays a tone into the sound stand-in's microphone and reads what reaches its speaker. */
public final class Sound
{
	/**
	 * The one rate for recording, the tone and the analysis. RATE / 50 = 160 samples gives a 20 ms
	 * window.
	 */
	static final int RATE = 8000;

	/** What was heard: the median RMS and pitch of the loud 20 ms windows. */
	public static final class Heard
	{
		final double rms;
		final double pitch;

		Heard(double rms, double pitch)
		{
			this.rms = rms;
			this.pitch = pitch;
		}

		@Override
		public String toString()
		{
			return String.format("rms %.0f pitch %.0f Hz", rms, pitch);
		}
	}

	/** A recording of the speaker, started now, ended by {@link #stop()}. */
	public static final class Recorder
	{
		final Process process;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final Thread reader;

		Recorder() throws IOException
		{
			process = new ProcessBuilder("parec", "-d", "speaker.monitor", "--format=s16le", "--rate=" + RATE,
				"--channels=1", "--raw", "--latency-msec=20").start();
			// Drains parec's output until end of stream (read returns -1) or an IOException. It
			// locks bytes because stop copies the buffer from another thread.
			reader = new Thread(() -> {
				byte[] buf = new byte[4096];
				try
				{
					InputStream in = process.getInputStream();
					int n;
					while ((n = in.read(buf)) > 0)
						synchronized (bytes)
						{
							bytes.write(buf, 0, n);
						}
				}
				catch (IOException e)
				{
				}
			});
			reader.start();
		}

		public Heard stop() throws InterruptedException
		{
			// Ending parec closes its output, which lets the reader finish. join waits at most 2 s
			// for that.
			process.destroy();
			reader.join(2000);
			byte[] b;
			synchronized (bytes)
			{
				b = bytes.toByteArray();
			}
			// An odd trailing byte is dropped. Little-endian order matches the s16le format asked
			// of parec.
			short[] s = new short[b.length / 2];
			ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
			return analyse(s);
		}
	}

	public static Recorder record() throws IOException
	{
		return new Recorder();
	}

	/** The test tone: a sine of this pitch and peak, whose RMS is peak / sqrt(2). */
	static final double PITCH = 440;
	/**
	 * The expected RMS is 8000 / sqrt(2), about 5657.
	 */
	static final int PEAK = 8000;

	/** Plays the test tone into the microphone, and waits until it has played. */
	public static void play(double seconds) throws IOException, InterruptedException
	{
		// For example, 3 s gives 24000 samples and 48000 data bytes after the 44-byte header.
		int n = (int) (RATE * seconds);
		ByteBuffer wav = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
		// The standard PCM WAV header: RIFF size 36 + data, fmt chunk of 16, format 1, mono, rate,
		// byte rate 2 * RATE, block align 2, 16 bits, then the data size.
		wav.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
			.putShort((short) 1).putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes()).putInt(2 * n);
		for (int i = 0; i < n; i++)
			wav.putShort((short) Math.round(PEAK * Math.sin(2 * Math.PI * PITCH * i / RATE)));
		File f = File.createTempFile("tone", ".wav");
		f.deleteOnExit();
		Files.write(f.toPath(), wav.array());
		// waitFor blocks until paplay exits, so play returns after the tone has played.
		new ProcessBuilder("paplay", "-d", "mic", f.getPath()).start().waitFor();
	}

	static Heard analyse(short[] s)
	{
		int w = RATE / 50;
		List<double[]> windows = new ArrayList<>();
		double loudest = 0;
		// A trailing partial window is skipped. A zero sample counts as non-negative in the sign
		// test below.
		for (int start = 0; start + w <= s.length; start += w)
		{
			double sum = 0;
			int crossings = 0;
			double first = -1, last = -1;
			for (int i = start; i < start + w; i++)
			{
				sum += (double) s[i] * s[i];
				if (i > start && (s[i - 1] < 0) != (s[i] < 0))
				{
					// Linear interpolation of where the sign changes. With s[i-1] = 100 and s[i] =
					// -300, at = i - 1 + 0.25.
					double at = i - 1 + (double) s[i - 1] / (s[i - 1] - s[i]);
					if (first < 0)
						first = at;
					last = at;
					crossings++;
				}
			}
			double rms = Math.sqrt(sum / w);
			// The crossings - 1 half-periods span last - first samples. For 440 Hz, 17 crossings
			// span about 145.45 samples, giving 8 * 8000 / 145.45 = 440.
			double pitch = crossings > 1 ? (crossings - 1) / 2.0 * RATE / (last - first) : 0;
			windows.add(new double[] { rms, pitch });
			loudest = Math.max(loudest, rms);
		}
		final double threshold = loudest / 2;
		// A window counts when its RMS is at least half the loudest and above 100, so quiet
		// stretches around the tone are left out.
		double[] rms = windows.stream().filter(x -> x[0] >= threshold && x[0] > 100).mapToDouble(x -> x[0]).sorted().toArray();
		double[] pitch = windows.stream().filter(x -> x[0] >= threshold && x[0] > 100).mapToDouble(x -> x[1]).sorted().toArray();
		// Fewer than 10 loud windows (200 ms) gives Heard(0, 0), which assertHeardTheTone rejects.
		if (rms.length < 10)
			return new Heard(0, 0);
		// The two arrays are sorted separately, so each is its own median, the upper one when the
		// length is even.
		return new Heard(rms[rms.length / 2], pitch[pitch.length / 2]);
	}

	/** What the speaker gives while the tone plays for 3 s after settle ms, and for after ms more. */
	public static Heard listenToTone(long settle, long after) throws IOException, InterruptedException
	{
		Thread.sleep(settle);
		// Recording starts before the tone plays, and after ms more of recording can catch sound
		// that arrives late.
		Recorder speaker = record();
		play(3);
		Thread.sleep(after);
		return speaker.stop();
	}

	public static void assertHeardTheTone(Heard heard)
	{
		double rms = PEAK / Math.sqrt(2);
		// The pitch must lie strictly between 396 and 484 Hz, and the RMS strictly between about
		// 2828 and 11314.
		org.junit.jupiter.api.Assertions.assertTrue(Math.abs(heard.pitch - PITCH) < PITCH * 0.1
			&& heard.rms > rms / 2 && heard.rms < rms * 2, "heard " + heard + ", played pitch " + PITCH + " rms " + rms);
	}
}
