/*
 * Saves three settings, starts the GUI with the clean argument, and checks that all three are gone
 * and that the PTT lock default reads false.
 */
package valtavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class CleanTest
{
	@Test
	void cleanForgetsSavedSettings()
	{
		Preferences prefs = Preferences.userNodeForPackage(ValtaVoView.class);
		prefs.put("mycall", "N0CALL");
		prefs.put("gwcall", "XRF000");
		prefs.put("pttlocked", "Y");
		Gui.start("clean");
		assertNull(prefs.get("mycall", null));
		assertNull(prefs.get("gwcall", null));
		assertNull(prefs.get("pttlocked", null));
		assertEquals(false, Gui.app.DVTV.defaultPTTLOCKED);
	}
}
