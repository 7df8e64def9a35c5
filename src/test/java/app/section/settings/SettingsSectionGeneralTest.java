/*
 * The General settings page: a new Wi-Fi port typed in and saved is stored in the preferences; the
 * port the old phone apps use, a port outside 1001..65535, text, and the USB port are refused and
 * nothing is stored.
 */
package app.section.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.utilities.Pref;
import app.section.MainWindowFixture;
import app.section.settings.sections.SettingsSectionGeneral;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class SettingsSectionGeneralTest {

	private static void fields(Node node, List<TextField> into) {
		if (node instanceof TextField) {
			into.add((TextField) node);
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				fields(child, into);
			}
		}
	}

	/** Opens the General page, types the Wi-Fi port and presses Save; returns whether it saved. */
	private static boolean saveWifiPort(String typed) throws Exception {
		return FxTestSupport.onFx(() -> {
			SettingsSectionGeneral general = new SettingsSectionGeneral();
			VBox page = new VBox();
			general.attachSettingControls(page);
			List<TextField> found = new ArrayList<>();
			fields(page, found);
			TextField wifi = found.get(0);
			TextField usb = found.get(1);
			assertEquals("" + Pref.get().getPortWifi(), wifi.getText());
			assertEquals("" + Pref.get().getPortUsb(), usb.getText());
			wifi.setText(typed.equals("usb") ? usb.getText() : typed);
			return general.save();
		});
	}

	@Test
	void aNewWifiPortIsStoredAndInvalidOnesAreRefused() throws Exception {
		int before = Pref.get().getPortWifi();
		int wanted = before == 23457 ? 23458 : 23457;
		try {
			for (String refused : new String[] { "12134", "1000", "65536", "port", "usb" }) {
				assertFalse(saveWifiPort(refused), refused);
				assertEquals(before, Pref.get().getPortWifi(), refused);
			}

			assertTrue(saveWifiPort(" " + wanted + " "));
			assertEquals(wanted, Pref.get().getPortWifi());
		} finally {
			Pref.get().setPortWifi(before);
		}
	}
}
