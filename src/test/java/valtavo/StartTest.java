/*
 * Tests the program's start: the window title, the device choices, the status line, the About box,
 * and File > Exit. The window is started once for all tests, after a "targetmixer" preference
 * naming no mixer has been stored.
 */
package valtavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest
{
	@BeforeAll
	static void start()
	{
		// Written before Gui.start, so the value is already stored when the program starts.
		java.util.prefs.Preferences.userNodeForPackage(ValtaVoView.class).put("targetmixer", "no such mixer");
		Gui.start();
	}

	@Test
	void windowOpensWithDevicesAndStatusLine()
	{
		assertEquals("ValtaVo", Gui.onEdt(() -> Gui.app.getMainFrame().getTitle()));
		JComboBox<?> input = (JComboBox<?>) Gui.field("jComboBox1");
		JComboBox<?> output = (JComboBox<?>) Gui.field("jComboBox2");
		assertEquals("default [default]", Gui.onEdt(() -> input.getSelectedItem()));
		assertEquals("default [default]", Gui.onEdt(() -> output.getSelectedItem()));
		Gui.click("Audio Loopback Only");
		assertEquals("Audio Loopback Only", Gui.status());
	}

	@Test
	void aboutBoxOpensAndCloses()
	{
		Gui.clickLater("About...");
		Gui.waitFor(() -> Gui.find(javax.swing.JLabel.class, "Version: 1.05") != null, 5000);
		// The dialog is found as the window that holds the version label.
		JDialog box = (JDialog) javax.swing.SwingUtilities.getWindowAncestor(Gui.find(javax.swing.JLabel.class, "Version: 1.05"));
		assertTrue(box.getTitle().contains("ValtaVo"));
		// click's invokeAndWait still runs while the modal dialog pumps events. The test then
		// waits up to 5 s for the box to hide.
		Gui.click("Close");
		Gui.waitFor(() -> !box.isShowing(), 5000);
	}

	@Test
	void exitEndsTheProgram() throws Exception
	{
		// The exit runs in a child JVM with the same class path and preference root, so this test
		// JVM survives the program ending.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), ExitDriver.class.getName())
			.redirectErrorStream(true).redirectOutput(new java.io.File("target/exit-driver.log")).start();
		try
		{
			assertTrue(p.waitFor(30, TimeUnit.SECONDS), "program still running after File > Exit");
			// Exit value 0 tells a real exit apart from ExitDriver's fallback exit 3.
			assertEquals(0, p.exitValue());
		}
		finally
		{
			// Kills the child if it is still running. An exited process is left as it was.
			p.destroyForcibly();
		}
	}

	/** Starts the program in its own process and chooses File > Exit. */
	static class ExitDriver
	{
		public static void main(String[] args)
		{
			Gui.start();
			// Both lookups happen at once on this thread, and the menu walk finds Exit while File
			// is closed. The clicks then run in queue order on the event thread.
			Gui.clickLater("File");
			Gui.clickLater("Exit");
			// If Exit has not ended the process within 20 s, exit value 3 makes the test fail.
			try { Thread.sleep(20000); } catch (InterruptedException e) {}
			System.exit(3);
		}
	}
}
