/*
 * The setup wizard's Photoshop page against the Photoshop stand-in, with Photoshop not set up yet
 * (as at a first start): the password typed and connected with reaches the connection. The
 * wizard's preference read is held until the connection thread that a wrong order would start
 * first has had its look at the password, so that order fails every time.
 */
package app.integrations.photoshop;

import app.FxTestSupport;
import app.StandIn;
import app.core.utilities.Pref;
import app.onboarding.firstuse.IntegrationOnboarder;
import app.section.MainWindowFixture;
import app.utils.SettingsUtil;

import java.lang.reflect.Field;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class PhotoshopSetupTest {

	private static boolean anyConnectionThread() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof PhotoshopConnectionThread);
	}

	@Test
	@SuppressWarnings("unchecked")
	void theWizardConnectsWithThePasswordTypedIn() throws Exception {
		StandIn.holdFixedPorts();
		StandIn photoshop = StandIn.start("stubs/photoshop/PhotoshopServer.java", "wizard-secret").awaitPort(Photoshop.PORT);
		try {
			Pref.get().setPhotoshopIp("127.0.0.1");
			Pref.get().setPhotoshopPassword("");
			Photoshop.get().reconnect();
			FxTestSupport.waitFor("no connection thread", 20000, () -> !anyConnectionThread());

			Field field = SettingsUtil.class.getDeclaredField("cache");
			field.setAccessible(true);
			boolean[] held = { false };
			field.set(SettingsUtil.getInstance(), new HashMap<String, String>((HashMap<String, String>) field.get(SettingsUtil.getInstance())) {
				@Override
				public boolean containsKey(Object key) {
					if ("photoshopIp".equals(key) && Platform.isFxApplicationThread() && !held[0]) {
						held[0] = true;
						for (Thread t : Thread.getAllStackTraces().keySet()) {
							if (t instanceof PhotoshopConnectionThread) {
								try {
									t.join(5000);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
							}
						}
					}
					return super.containsKey(key);
				}
			});

			IntegrationOnboarder.start(IntegrationOnboarder.INTEGRATION_PHOTOSHOP);
			MainWindowFixture.press("Next");
			MainWindowFixture.type("wizard-secret");
			MainWindowFixture.press("Connect");

			FxTestSupport.waitFor("the wizard to say Photoshop is set up", 30000, () -> FxTestSupport.onFx(() -> Window.getWindows().stream()
					.anyMatch(w -> w.isShowing() && MainWindowFixture.find(w.getScene().getRoot(), Label.class, n -> "Photoshop is set up".equals(((Label) n).getText())) != null)));
		} finally {
			Pref.get().setPhotoshopPassword("");
			Photoshop.get().reconnect();
			photoshop.close();
		}
	}
}
