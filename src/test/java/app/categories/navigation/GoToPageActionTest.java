/*
 * Page navigation from a button press on the phone: Go To Page sends the other page to the phone
 * and "(Previous Page)" goes back. Without Pro a phone may use only one page besides (main), so a
 * switch to a second page is refused.
 */
package app.categories.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.Flows;
import app.core.api.TestPhone;
import app.core.objects.TemplatePage;

import org.junit.jupiter.api.Test;

public class GoToPageActionTest {

	static {
		FxTestSupport.startFx();
	}

	@Test
	void aButtonSwitchesThePhoneToAnotherPageAndBack() throws Exception {
		TemplatePage target = Flows.savePage("NavTarget", goTo("(Previous Page)"));
		TemplatePage start = Flows.savePage("NavStart", goTo("NavTarget"));

		try (TestPhone phone = TestPhone.connect(true, start.getPath())) {
			phone.clear();
			phone.press(0, 0);
			phone.awaitPage(target.getPath());

			phone.clear();
			phone.press(0, 0);
			phone.awaitPage(start.getPath());
		}
	}

	@Test
	void withoutProASecondPageIsRefused() throws Exception {
		TemplatePage other = Flows.savePage("NavFreeOther", goTo("NavFreeStart"));
		ChangeButtonVisualsAction after = new ChangeButtonVisualsAction();
		after.setNewTitle("after");
		TemplatePage start = Flows.savePage("NavFreeStart", goTo("NavFreeOther"), after);

		try (TestPhone phone = TestPhone.connect(false, start.getPath())) {
			phone.clear();
			phone.press(0, 0);
			// the step after Go To Page reaches the phone, still on the start page
			Flows.waitFor("the title change", 10000, () -> !phone.changes().isEmpty());
			assertEquals(0, phone.received().stream().filter(m -> "loadPage".equals(m.optString("type"))).count(),
					"no page is sent; other page: " + other.getPath());
		}
	}

	/** As the page picker stores it: the page name, which loading turns into its path. */
	private static GoToPageAction goTo(String pageName) {
		GoToPageAction action = new GoToPageAction();
		action.setPage(pageName);
		action.onDataLoaded();
		return action;
	}
}
