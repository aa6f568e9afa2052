package valtavo;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class ValtaVoApp extends SingleFrameApplication {
	
	ValtaVoView DVTV = null;
	static boolean needcleanup = false;
	static boolean showftdi = false;

	/**
	 * At startup create and show the main frame of the application.
	 */
	@Override protected void startup() {
		// Prefs are cleaned before the FTDI view is shown, and both happen before the frame
		// appears.
		DVTV = new ValtaVoView(this);
		if (needcleanup)
			DVTV.cleanPrefs();
		if (showftdi)
			DVTV.showFTDI();
		show(DVTV);
	}

	/**
	 * Initializes the specified window; no additional configuration is done here.
	 */
	@Override protected void configureWindow(Window root) {

	}

	/**
	 * A convenient static getter for the application instance.
	 * @return the instance of ValtaVoApp
	 */
	public static ValtaVoApp getApplication() {
		return Application.getInstance(ValtaVoApp.class);
	}

	/**
	 * Main method launching the application.
	 */
	public static void main(String[] args) {
		// Only the first argument is read; "clean" and "ftdi" are exclusive, and any other value
		// leaves both flags false. They are set before launch(), which runs startup() on its own
		// thread.
		if (args.length > 0) {
			if ("clean".equals(args[0]))
				needcleanup = true;
			else if ("ftdi".equals(args[0]))
				showftdi = true;
		}
		launch(ValtaVoApp.class, args);
	}
}
