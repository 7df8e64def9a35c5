/*
 * Dynamic text: a button with a text updater event keeps its title on the phone in step with the
 * Values its text names; the updater service is started as the program starts it.
 */
package app.categories.logic.events;

import app.FxTestSupport;
import app.TestPhone;
import app.core.api.Flows;
import app.core.dynamictext.AutoTextUpdaterThread;
import app.core.objects.TemplatePage;
import app.core.states.StateAwarenessManager;
import app.utils.PubSub;

import org.junit.jupiter.api.Test;

public class AutoUpdaterEventTest {

	@Test
	void theButtonTitleFollowsTheValuesInItsText() throws Exception {
		Flows.value("dyn_level", "1");
		AutoUpdaterEvent updater = new AutoUpdaterEvent();
		updater.setUpdaterText("Level: ${value:dyn_level}");
		TemplatePage page = Flows.put(Flows.savePage("DynamicText"), 1, 1, Flows.events(updater));

		AutoTextUpdaterThread service = new AutoTextUpdaterThread();
		service.setDaemon(true);
		service.start();
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			FxTestSupport.waitFor("the first title", 10000, () -> hasTitle(phone, "Level: 1"));
			StateAwarenessManager.getInstance().updateState("dyn_level", "2");
			FxTestSupport.waitFor("the new title", 10000, () -> hasTitle(phone, "Level: 2"));
			// a change only in letter case is a change too, sent well before the 5 s resend
			StateAwarenessManager.getInstance().updateState("dyn_level", "two");
			FxTestSupport.waitFor("the word", 10000, () -> hasTitle(phone, "Level: two"));
			StateAwarenessManager.getInstance().updateState("dyn_level", "TWO");
			FxTestSupport.waitFor("the word in capitals", 2500, () -> hasTitle(phone, "Level: TWO"));
		} finally {
			PubSub.get().unregister(service);
		}
	}

	private static boolean hasTitle(TestPhone phone, String title) {
		return phone.changes().stream().anyMatch(c -> "updateButtonTitle".equals(c.optString("type"))
				&& c.getInt("btnX") == 1 && c.getInt("btnY") == 1 && title.equals(c.getString("btnTitle")));
	}
}
