/*
 * Shared by the action tests: puts actions on a button of a page, saves the page to the pages
 * folder and loads it back through PageManager as the program does, then runs a button's action
 * list on an ExecuteFlowThread with the button's page and location and waits for it to end.
 */
package app.core.api;

import app.FxTestSupport;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.section.values.ValueManager;
import app.section.values.model.Value;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class Flows {

	private Flows() {
	}

	/**
	 * Writes a page named title whose button (0,0) holds the actions, and returns the page as
	 * PageManager loads it from disk.
	 */
	public static TemplatePage savePage(String title, BaseAction... actions) {
		FxTestSupport.startFx();
		File file = new File(Api.getPagesDir(), title + PageManager.EXTENSION_PAGES);
		file.delete();
		TemplatePage page = PageManager.get().createPage(title, file);
		TouchObject button = new TouchObject();
		for (BaseAction action : actions) {
			button.addAction(action);
		}
		page.updateTouchObject(0, 0, button);
		page.save();
		PageManager.get().reloadPage(page.getPath());
		TemplatePage loaded = PageManager.get().getPage(page.getPath());
		if (loaded == null) {
			throw new AssertionError("page " + title + " did not load");
		}
		return loaded;
	}

	/** The actions of button (0,0) after a save and load of their page (a copy of the list). */
	public static ArrayList<BaseAction> saveAndLoad(BaseAction... actions) {
		return new ArrayList<>(savePage("FlowScratch", actions).getTouchObject(0, 0).getActions());
	}

	/** Builds an action from its saved JSON form, as a page load does. */
	public static BaseAction fromJson(JSONObject json) {
		FxTestSupport.startFx();
		return ActionFactory.getActionFromJsonString(json.toString());
	}

	/** Runs button (0,0) of the page on a flow thread and waits for it; returns the local states it used. */
	public static LocalStates press(TemplatePage page, LocalStates localStates) throws InterruptedException {
		LocalStates ls = localStates == null ? new LocalStates() : localStates;
		TouchObject button = page.getTouchObject(0, 0);
		run(new ExecuteFlowThread(button.getActions(), page.getPath(), new GridLocation(0, 0),
				button.isInitialBooleanState(), page.getTitle(), ls, null, page.getPath()));
		return ls;
	}

	/** Saves the actions on a page, loads them back and runs them as that button's press. */
	public static LocalStates saveLoadAndRun(LocalStates localStates, BaseAction... actions) throws InterruptedException {
		return press(savePage("FlowScratch", actions), localStates);
	}

	/** A Value made as the Values section makes it, holding text; its current content is set to initial. */
	public static Value value(String id, String initial) {
		FxTestSupport.startFx();
		Value value = ValueManager.get().getValueById(id);
		if (value == null) {
			value = ValueManager.get().addAndSave(id, id, initial, new IntStringPair(Value.TYPE_TEXT, "Text"), "");
		}
		StateAwarenessManager.getInstance().updateState(id, initial);
		return value;
	}

	/** The current content of a Value, or null when no such state exists. */
	public static String valueOf(String id) {
		StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(id);
		return state == null ? null : (String) state.get();
	}

	public static void run(ExecuteFlowThread thread) throws InterruptedException {
		thread.start();
		thread.join(30000);
		if (thread.isAlive()) {
			throw new AssertionError("the flow did not finish in 30 s");
		}
	}

	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
