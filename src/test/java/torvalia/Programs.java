package torvalia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the torvalia programs as a user does, each in its own process. */
public final class Programs
{
	/** Starts java MAIN ARGS on this class path; its output lines are collected in output. */
	public static Process run(List<String> output, String main, String... args) throws IOException
	{
		List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"), main));
		cmd.addAll(List.of(args));
		return start(output, main.substring(main.lastIndexOf('.') + 1), cmd);
	}

	/** Starts a command; its output lines are collected in output. */
	static Process runCommand(List<String> output, String... cmd) throws IOException
	{
		return start(output, cmd[0], List.of(cmd));
	}

	private static Process start(List<String> output, String label, List<String> cmd) throws IOException
	{
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread t = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(l -> {
			output.add(l);
			System.out.println(label + ": " + l);
		}));
		t.setDaemon(true);
		t.start();
		return p;
	}

	public static List<String> output()
	{
		return new CopyOnWriteArrayList<>();
	}

	public static int freeUdpPort() throws SocketException
	{
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static void waitFor(java.util.function.BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				org.junit.jupiter.api.Assertions.fail("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}
}
