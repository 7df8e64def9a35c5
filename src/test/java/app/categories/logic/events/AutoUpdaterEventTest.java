/*
 * Dynamic text: a button with a text updater event keeps its title on the phone in step with the
 * Values its text names; the updater service is started as the program starts it.
 */
package app.categories.logic.events;

import app.FxTestSupport;
import app.core.api.Flows;
import app.core.api.TestPhone;
import app.core.dynamictext.AutoTextUpdaterThread;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.StateAwarenessManager;
import app.utils.PubSub;

import org.junit.jupiter.api.Test;

public class AutoUpdaterEventTest {

	static {
		FxTestSupport.startFx();
	}

	@Test
	void theButtonTitleFollowsTheValuesInItsText() throws Exception {
		Flows.value("dyn_level", "1");
		TemplatePage page = Flows.savePage("DynamicText");
		TouchObject button = new TouchObject();
		AutoUpdaterEvent updater = new AutoUpdaterEvent();
		updater.setUpdaterText("Level: ${value:dyn_level}");
		button.addEvent(updater);
		page.updateTouchObject(1, 1, button);
		page.save();
		PageManager.get().reloadPage(page.getPath());

		AutoTextUpdaterThread service = new AutoTextUpdaterThread();
		service.setDaemon(true);
		service.start();
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			Flows.waitFor("the first title", 10000, () -> hasTitle(phone, "Level: 1"));
			StateAwarenessManager.getInstance().updateState("dyn_level", "2");
			Flows.waitFor("the new title", 10000, () -> hasTitle(phone, "Level: 2"));
		} finally {
			PubSub.get().unregister(service);
		}
	}

	private static boolean hasTitle(TestPhone phone, String title) {
		return phone.changes().stream().anyMatch(c -> "updateButtonTitle".equals(c.optString("type"))
				&& c.getInt("btnX") == 1 && c.getInt("btnY") == 1 && title.equals(c.getString("btnTitle")));
	}
}
