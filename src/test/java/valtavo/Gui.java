/*
 * Drives the running program's Swing window from the test thread. start launches the program,
 * waits for a showing frame, then for the view in app.DVTV, and hooks a listener that keeps every
 * status text in said; every other method needs start to have run first. Components are found by
 * walking the component trees of the showing windows, including menu items, and matching their
 * type and text. Clicks, typing and reads all run on the event thread. Private view fields are
 * reached by reflection, and the wait methods poll until a deadline.
 */
package valtavo;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the real window as a user does: finds components by their text and clicks them. */
final class Gui
{
	/**
	 * Set once by start; field, type and the status helpers read app.DVTV through it.
	 */
	static ValtaVoApp app;
	/** Every text the status line has shown. */
	static final List<String> said = new CopyOnWriteArrayList<>();

	static ValtaVoView start(String... args)
	{
		ValtaVoApp.main(args);
		// the application instance is asked for only once its window shows: asked before the launch
		// has made it, the framework would make another
		waitFor(() -> java.util.Arrays.stream(java.awt.Frame.getFrames()).anyMatch(f -> f.isShowing()), 20000);
		app = ValtaVoApp.getApplication();
		waitFor(() -> app.DVTV != null, 20000);
		// Keeps each text change, even one replaced before a poll could see it; waitForSaid
		// searches this history.
		app.DVTV.statusMessageLabel.addPropertyChangeListener("text", e -> said.add(String.valueOf(e.getNewValue())));
		return app.DVTV;
	}

	/**
	 * Runs c on the event thread with invokeAndWait and blocks until it ends, handing the result
	 * back through an AtomicReference. Any exception is rethrown as a RuntimeException. It must
	 * not be called from the event thread itself, because invokeAndWait throws there.
	 */
	static <T> T onEdt(Callable<T> c)
	{
		AtomicReference<T> result = new AtomicReference<>();
		try
		{
			SwingUtilities.invokeAndWait(() -> {
				try { result.set(c.call()); } catch (Exception e) { throw new RuntimeException(e); }
			});
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return result.get();
	}

	static Component find(Class<? extends Component> type, String text)
	{
		for (Window w : Window.getWindows())
		{
			if (!w.isShowing())
				continue;
			Component c = find(w, type, text);
			if (c != null)
				return c;
		}
		return null;
	}

	/**
	 * Depth-first search that returns the first match. A component whose text is null never
	 * matches, since text.equals(null) is false.
	 */
	static Component find(Component c, Class<? extends Component> type, String text)
	{
		if (type.isInstance(c) && text.equals(textOf(c)))
			return c;
		// A menu's items sit in its popup, not in getComponents. Walking getMenuComponents finds
		// items such as Exit even while their menu is closed.
		if (c instanceof JMenu)
			for (Component m : ((JMenu) c).getMenuComponents())
			{
				Component found = find(m, type, text);
				if (found != null)
					return found;
			}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				Component found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	static String textOf(Component c)
	{
		// JMenuItem extends AbstractButton, so menu items match here too.
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).getText();
		if (c instanceof JLabel)
			return ((JLabel) c).getText();
		return null;
	}

	static AbstractButton button(String text)
	{
		AbstractButton b = (AbstractButton) find(AbstractButton.class, text);
		if (b == null)
			fail("no button " + text);
		return b;
	}

	/** Clicks and waits for the click's action to end. */
	static void click(String text)
	{
		AbstractButton b = button(text);
		// invokeAndWait makes the button's listeners finish before click returns. An action that
		// opens a modal dialog would block here.
		onEdt(() -> { b.doClick(); return null; });
	}

	/** Clicks without waiting, for actions that open a modal dialog. */
	static void clickLater(String text)
	{
		AbstractButton b = button(text);
		// Returns at once, so the caller must wait for the action's result, for example with
		// waitFor.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	static void type(String field, String text)
	{
		JTextField f = (JTextField) field(field);
		onEdt(() -> { f.setText(text); return null; });
	}

	/**
	 * Reads a declared field of ValtaVoView, private ones included, from the current view. An
	 * unknown name becomes a RuntimeException.
	 */
	static Object field(String name)
	{
		try
		{
			java.lang.reflect.Field f = ValtaVoView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(app.DVTV);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static String label(String name)
	{
		return onEdt(() -> ((JLabel) field(name)).getText());
	}

	static String status()
	{
		return onEdt(() -> app.DVTV.statusMessageLabel.getText());
	}

	/**
	 * Tests the condition before the deadline, so a condition that is already true passes even
	 * with millis 0. It polls every 50 ms and ignores interrupts.
	 */
	static void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
	}

	/**
	 * With millis 0, a text missing from said gets at most one more check after a 20 ms sleep
	 * before the test fails.
	 */
	static void waitForSaid(String prefix, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (said.stream().noneMatch(t -> t.startsWith(prefix)))
		{
			if (System.currentTimeMillis() > end)
				fail("status line never showed \"" + prefix + "...\": " + said);
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}

	static void waitForStatus(String prefix, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		String s;
		// String.valueOf turns a null label text into "null", so startsWith never throws.
		while (!(s = String.valueOf(status())).startsWith(prefix))
		{
			if (System.currentTimeMillis() > end)
				fail("status \"" + s + "\", expected \"" + prefix + "...\"");
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}
}
