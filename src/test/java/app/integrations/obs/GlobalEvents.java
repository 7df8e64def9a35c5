/*
 * Shared by the integration tests: adds a global event to GlobalEventManager as the Global events
 * tab does, with a flow that appends a mark to a file, so a test sees whether the event fired on
 * what an integration posted. Global events run only in a session with Pro, which the test phone
 * (test code only) reports through the real handshake.
 */
package app.integrations.obs;

import app.categories.fileio.actions.AppendToFileAction;
import app.core.api.TestPhone;
import app.core.api.actions.BaseAction;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class GlobalEvents {

	private static final AtomicInteger IDS = new AtomicInteger(880000);

	private GlobalEvents() {
	}

	/** An enabled global event for the event whose flow appends mark to the file. */
	public static GlobalEventModel add(BaseAction event, File marks, String mark) throws Exception {
		TestPhone.ensureProThisSession();
		AppendToFileAction append = new AppendToFileAction();
		append.setFilePath(marks.getAbsolutePath());
		append.setTextValue(mark);
		ArrayList<BaseAction> flow = new ArrayList<>();
		flow.add(append);
		GlobalEventModel model = new GlobalEventModel(IDS.incrementAndGet(), "test " + mark, event, flow, new ArrayList<>());
		GlobalEventManager.get().add(model, "");
		return model;
	}

	public static void remove(GlobalEventModel model) {
		GlobalEventManager.get().deleteEvent(model);
	}
}
