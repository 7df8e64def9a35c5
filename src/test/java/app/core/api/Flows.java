/*
 * Shared by the action, event and integration tests: builds actions from their saved JSON, puts
 * them on buttons of pages that are saved to the pages folder and loaded back through PageManager
 * as the program does, runs a button's action list on an ExecuteFlowThread with the button's page
 * and location and waits for it to end, adds global events whose flow appends a mark to a file,
 * and reads Values and the files the flows write.
 */
package app.core.api;

import app.FxTestSupport;
import app.TestPhone;
import app.categories.fileio.actions.AppendToFileAction;
import app.categories.visuals.ChangeButtonVisualsAction;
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
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;
import app.section.values.ValueManager;
import app.section.values.model.Value;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class Flows {

	private static final AtomicInteger GLOBAL_EVENT_IDS = new AtomicInteger(880000);

	private Flows() {
	}

	/** The page name in folder ("" for the top) as PageManager loads it; made first, as the page selector makes it, when there is none. */
	public static TemplatePage page(String folder, String name) {
		FxTestSupport.startFx();
		String path = folder + File.separator + name + PageManager.EXTENSION_PAGES;
		File file = new File(Api.getPagesDir() + path);
		if (!file.exists()) {
			if (!file.getParentFile().isDirectory()) {
				file.getParentFile().mkdirs();
				PageManager.get().load();
			}
			PageManager.get().createPage(name, file);
		}
		PageManager.get().reloadPage(path);
		return PageManager.get().getPage(path);
	}

	/** Puts the button on the page at (x,y), saves the page and returns it as PageManager loads it back. */
	public static TemplatePage put(TemplatePage page, int x, int y, TouchObject button) {
		page.updateTouchObject(x, y, button);
		page.save();
		PageManager.get().reloadPage(page.getPath());
		TemplatePage loaded = PageManager.get().getPage(page.getPath());
		if (loaded == null) {
			throw new AssertionError("page " + page.getPath() + " did not load");
		}
		return loaded;
	}

	/** Writes a fresh page named title whose button (0,0) holds the actions, and returns it as loaded from disk. */
	public static TemplatePage savePage(String title, BaseAction... actions) {
		new File(Api.getPagesDir(), title + PageManager.EXTENSION_PAGES).delete();
		TouchObject button = new TouchObject();
		for (BaseAction action : actions) {
			button.addAction(action);
		}
		return put(page("", title), 0, 0, button);
	}

	/** A button whose events list holds these events and the actions that follow each. */
	public static TouchObject events(BaseAction... events) {
		TouchObject button = new TouchObject();
		for (BaseAction event : events) {
			button.addEvent(event);
		}
		return button;
	}

	/** The actions of button (0,0) after a save and load of their page (a copy of the list). */
	public static ArrayList<BaseAction> saveAndLoad(BaseAction... actions) {
		return new ArrayList<>(savePage("FlowScratch", actions).getTouchObject(0, 0).getActions());
	}

	/** Builds an action from its saved JSON form, as a page load does: its type and the settings its editor stores. */
	public static BaseAction data(String type, Object... keysAndValues) {
		FxTestSupport.startFx();
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return ActionFactory.getActionFromJsonString(json.toString());
	}

	/** An Append to File action as its editor fills it. */
	public static AppendToFileAction append(File file, String text) {
		FxTestSupport.startFx();
		AppendToFileAction append = new AppendToFileAction();
		append.setFilePath(file.getAbsolutePath());
		append.setTextValue(text);
		return append;
	}

	/** A visuals change that gives its button a new title, as its editor sets it up. */
	public static ChangeButtonVisualsAction title(String text) {
		FxTestSupport.startFx();
		ChangeButtonVisualsAction title = new ChangeButtonVisualsAction();
		title.setNewTitle(text);
		return title;
	}

	/** The text of a file, "" while there is none. */
	public static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception missing) {
			return "";
		}
	}

	/** The ";"-ended marks the flows appended to a file, sorted (flows on other threads append in any order). */
	public static List<String> tokens(File file) {
		String text = read(file);
		return text.isEmpty() ? List.of() : Arrays.stream(text.split(";")).sorted().toList();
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

	/** Runs actions that no page offers here (e.g. the Windows and macOS ones) on a flow thread, as a press runs them. */
	public static void runUnsaved(BaseAction... actions) throws InterruptedException {
		run(new ExecuteFlowThread(new ArrayList<>(List.of(actions)), null, new LocalStates()));
	}

	public static void run(ExecuteFlowThread thread) throws InterruptedException {
		thread.start();
		thread.join(30000);
		if (thread.isAlive()) {
			throw new AssertionError("the flow did not finish in 30 s");
		}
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

	/** The current content of a Value or state, or null when no such state exists. */
	public static String valueOf(String id) {
		StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(id);
		return state == null ? null : Objects.toString(state.get(), null);
	}

	/**
	 * An enabled global event, added as the Global events tab adds it, whose flow appends mark to
	 * the file. Global events run only in a session with Pro, which a test phone reports here
	 * through the real handshake.
	 */
	public static GlobalEventModel globalEvent(BaseAction event, File marks, String mark) throws Exception {
		TestPhone.ensureProThisSession();
		ArrayList<BaseAction> flow = new ArrayList<>();
		flow.add(append(marks, mark));
		GlobalEventModel model = new GlobalEventModel(GLOBAL_EVENT_IDS.incrementAndGet(), "test " + mark, event, flow, new ArrayList<>());
		GlobalEventManager.get().add(model, "");
		return model;
	}
}
