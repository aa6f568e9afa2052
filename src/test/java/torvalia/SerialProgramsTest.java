/*
 * Starts each program in its own process and judges it by a tone heard through the sound devices
 * or by the dongle program's output lines. For programs that use the dongle, the DVDongleStandIn
 * program sits behind a pseudo-terminal linked at /dev/ttyUSB4. After each test the processes are
 * ended, their children first.
 */
package torvalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valtavo.Sound;

/** The audio and dongle programs, each run as a user runs it, with the serial dongle on /dev/ttyUSB4. */
class SerialProgramsTest
{
	final List<String> dongleLog = Programs.output();
	Process dongle;
	Process program;

	/** The serial dongle stand-in, as stubs/serial-dongle.sh starts it, for one program. */
	void startDongle() throws Exception
	{
		// A link left by an earlier run is deleted, so the wait below passes only once this socat
		// has made its own.
		new File("/dev/ttyUSB4").delete();
		// socat joins the pseudo-terminal to the serial-mode dongle program's standard input and
		// output; wait-slave holds off until something opens the terminal.
		dongle = Programs.runCommand(dongleLog, "socat", "PTY,link=/dev/ttyUSB4,raw,echo=0,wait-slave",
			"EXEC:java stubs/DVDongleStandIn.java serial");
		Programs.waitFor(() -> new File("/dev/ttyUSB4").exists(), 5000);
	}

	@AfterEach
	void stop()
	{
		for (Process p : new Process[] { program, dongle })
			if (p != null)
			{
				// Destroying a process does not end its children, such as the program socat runs,
				// so those are destroyed first.
				p.descendants().forEach(ProcessHandle::destroy);
				p.destroy();
			}
	}

	void assertCarriesATone(double settleSeconds) throws Exception
	{
		// Seconds become milliseconds here, so 1.5 passes 1500.
		Sound.assertHeardTheTone(Sound.listenToTone((long) (settleSeconds * 1000), 3000));
	}

	@Test
	void audioLoopCarriesTheMicrophoneToTheSpeaker() throws Exception
	{
		List<String> out = Programs.output();
		program = Programs.run(out, "torvalia.AudioLoop");
		// Listening starts only after the program reports its default target line.
		Programs.waitFor(() -> out.stream().anyMatch(l -> l.startsWith("target 0 (default [default]")), 10000);
		assertCarriesATone(1.5);
	}

	@Test
	void ambeLoopStartsTheDongleEchoesItsFramesAndStopsIt() throws Exception
	{
		startDongle();
		program = Programs.run(Programs.output(), "torvalia.AmbeLoop");
		assertTrue(program.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		Programs.waitFor(() -> dongleLog.stream().anyMatch(l -> l.startsWith("dongle stopped")), 5000);
		assertTrue(dongleLog.get(0).startsWith("dongle started"), dongleLog.toString());
		String stopped = dongleLog.stream().filter(l -> l.startsWith("dongle stopped")).findFirst().get();
		// Removing every non-digit leaves the stopped line's digits as one number, which must
		// exceed 300.
		int echoed = Integer.parseInt(stopped.replaceAll("\\D", ""));
		assertTrue(echoed > 300, stopped);
	}

	@Test
	void ambeAudioLoopCarriesAToneThroughTheDongle() throws Exception
	{
		startDongle();
		program = Programs.run(Programs.output(), "torvalia.AmbeAudioLoop");
		Programs.waitFor(() -> dongleLog.stream().anyMatch(l -> l.startsWith("dongle started")), 20000);
		assertCarriesATone(1.5);
	}

	@Test
	void ambeAudioAscpLoopCarriesAToneOutToAPeerAndBack() throws Exception
	{
		startDongle();
		int port = Programs.freeUdpPort();
		List<String> serverOut = Programs.output();
		Process server = Programs.run(serverOut, "torvalia.ASCPTestServer", Integer.toString(port));
		try
		{
			Thread.sleep(1500);
			program = Programs.run(Programs.output(), "torvalia.AmbeAudioAscpLoop", "127.0.0.1", Integer.toString(port));
			Programs.waitFor(() -> serverOut.stream().anyMatch(l -> l.startsWith("remote connect")), 20000);
			Programs.waitFor(() -> dongleLog.stream().anyMatch(l -> l.startsWith("dongle started")), 20000);
			assertCarriesATone(1.5);
		}
		finally
		{
			server.destroy();
		}
	}
}
