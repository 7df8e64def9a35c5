/*
 * Page navigation from a button press on the phone: Go To Page sends the other page to the phone
 * and "(Previous Page)" goes back. Two pages besides (main) need Pro; the free limit is tested with
 * the phone link (PhoneLinkTest).
 */
package app.categories.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.TestPhone;
import app.core.api.Flows;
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
			phone.press(0, 0);
			assertEquals(target.getPath(), phone.nextPagePath(10000));
			phone.press(0, 0);
			assertEquals(start.getPath(), phone.nextPagePath(10000));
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
