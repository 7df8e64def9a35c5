/*
 * Runs UI tests by moving and clicking the real mouse at fixed screen coordinates through
 * TestSuiteShortcuts, then checks the app's model or the clipboard. The coordinates only fit after
 * prepareStandardSetup has placed the main window at 100, 100 with a size of 1900 by 1000. Tests
 * run one after another on a worker thread, and each stops at its first failure, which is reported
 * as an error popup.
 */
package app.tests;

import app.core.alert.TpPopup;
import app.core.api.actions.BaseAction;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.mainscreen.MainStage;

import java.nio.charset.Charset;

import javafx.application.Platform;

public class TestSuite {
	
	public static void runAllTests() {
		runTests_v403000();
	}
	
	public static void setToTestWindow() {
		TestSuiteShortcuts.prepareStandardSetup();
	}
	
	
	private static void prepareTests_v403000() {
		TestSuiteShortcuts.prepareStandardSetup();
	}
	
	public static void runTests_v403000() {
		System.out.println("Default Charset: " + Charset.defaultCharset());
		TestSuiteShortcuts.init();
		// The tests sleep, and copyAndGet blocks on a latch while the FX thread does the work, so
		// they must not run on the FX thread: the UI would freeze or the latch would never be
		// released.
		Thread t = new Thread(() -> {
			prepareTests_v403000();
			test_OBS_password_paste_test();
			test_Actions_disabling_test();
		});
		t.start();
	}

	/**
	 * The test functions run in a background thread, so the error popup is shown on the FX thread.
	 * @param msg the error message
	 */
	private static void fail(String msg) {
		Platform.runLater(()->{
			TpPopup.createErrorMessageAndShow(MainStage.ref, msg);
		});
	}
	
	/**
	 * Pastes a known password into the OBS settings field, leaves settings, comes back by opening
	 * Twitch and then OBS settings, and copies the field out again; a mismatch means the pasted
	 * value was not kept.
	 */
	private static void test_OBS_password_paste_test() {
		TestSuiteShortcuts.openSettings();
		TestSuiteShortcuts.sleep(500);
		TestSuiteShortcuts.openSettingsObs();
		TestSuiteShortcuts.sleep(500);
		// Insert some text
		TestSuiteShortcuts.doubleMouseClick(645, 645);
		
		TestSuiteShortcuts.pasteText("1234abcd!?&ll");
		TestSuiteShortcuts.mouseClick(1865, 221); // close settings again to apply
		
		TestSuiteShortcuts.openSettingsTwitch();
		TestSuiteShortcuts.sleep(500);
		TestSuiteShortcuts.openSettingsObs();
		TestSuiteShortcuts.doubleMouseClick(645, 645);
		String val = TestSuiteShortcuts.copyAndGet();
		if(!val.equals("1234abcd!?&ll")) {
			fail("Pasting OBS password failed: Password did not match - 1234abcd!?&ll == "+ val +" |");
			return;
		}
	}

	/**
	 * Adds an action to the first object on the test page, then checks the disabled count of the
	 * actions on the object at 0, 3: exactly one after adding, all after the context menu's
	 * disable-all entry, and none after enable-all.
	 */
	private static void test_Actions_disabling_test() {
		TestSuiteShortcuts.OpenPages();
		boolean isLoaded = TestSuiteShortcuts.openPage("\\Tests\\UI Tests\\Tests - Version 4_3.tml");
		if(!isLoaded) {
			fail("The test page does not exist (Tests - Version 4_3.tml) . Cannot continue tests.");
			return;
		}

		TestSuiteShortcuts.sleep(1000);
		TestSuiteShortcuts.mouseClick(430, 884); // Click first object
		TestSuiteShortcuts.sleep(1000);
		
		// The action editor window is moved and resized so the fixed click positions that follow
		// land on its controls.
		boolean result = TestSuiteShortcuts.positionTouchButtonStage();
		if(!result) {
			fail("TouchButtonStage could not be loaded or found. Cannot prepare the window for pixel perfect click actions.");
			return;
		}
		TestSuiteShortcuts.sleep(500);
		// press add remote action
		TestSuiteShortcuts.mouseMove(961, 691);
		// The same position is clicked twice, first for the add-action control and then for the
		// open-page action that appears at that spot.
		TestSuiteShortcuts.mouseClick(961, 691);
		// press open page action
		TestSuiteShortcuts.mouseClick(961, 691);
		TestSuiteShortcuts.sleep(1000);
		
		// apply changes
		TestSuiteShortcuts.clickButtonStageApply();

		// test if created
		TestSuiteShortcuts.sleep(500);
		
		// The page is read back from PageManager after applying, so the count reflects what was
		// stored and not only what the editor showed.
		TemplatePage p = PageManager.get().getPage("\\Tests\\UI Tests\\Tests - Version 4_3.tml");
		TouchObject o = p.getTouchObject(0, 3);
		int disabledCounter = 0;
		for (BaseAction a: o.getActions()) {
			if(a.isDisabled())
				disabledCounter++;
		}
		if(disabledCounter != 1) {
			fail("Disabling one action failed.");
			return;
		}
		p = null;
		o = null;

		// test disable all option in context menu on all actions
		TestSuiteShortcuts.selectAll();
		TestSuiteShortcuts.sleep(500);
		TestSuiteShortcuts.rightMouseClick(1450, 600); // position of first action
		TestSuiteShortcuts.mouseClick(1550, 813); // disable all position
		TestSuiteShortcuts.clickButtonStageApply();
		
		p = PageManager.get().getPage("\\Tests\\UI Tests\\Tests - Version 4_3.tml");
		o = p.getTouchObject(0, 3);
		disabledCounter = 0;
		for (BaseAction a: o.getActions()) {
			if(a.isDisabled())
				disabledCounter++;
		}
		if(disabledCounter != o.getActions().size()) {
			fail("Disabling all actions failed.");
			return;
		}
		p = null;
		o = null;
		
		// test enable all option in context menu on all actions
		TestSuiteShortcuts.selectAll();
		TestSuiteShortcuts.sleep(500);
		TestSuiteShortcuts.rightMouseClick(1450, 600); // position of first action
		TestSuiteShortcuts.mouseClick(1550, 781); // enable all position
		TestSuiteShortcuts.clickButtonStageApply();
		
		p = PageManager.get().getPage("\\Tests\\UI Tests\\Tests - Version 4_3.tml");
		o = p.getTouchObject(0, 3);
		disabledCounter = 0;
		for (BaseAction a: o.getActions()) {
			if(a.isDisabled())
				disabledCounter++;
		}
		if(disabledCounter != 0) {
			fail("Disabling all actions failed.");
			return;
		}
		p = null;
		o = null;
	}
	
}
