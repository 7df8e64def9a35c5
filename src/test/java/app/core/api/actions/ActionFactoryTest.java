/*
 * Listing, building and persistence of actions: every entry the editor's toolbox offers for a
 * button is added to the button editor's action or event table as a pick in the toolbox adds it
 * (an entry with a dialog opens its dialog), saved on a page and loaded back as the same kind of
 * action with the same settings; a type the factory does not know loads as an error action, and
 * one saved under an older type key keeps its settings.
 */
package app.core.api.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.CopyFileAction;
import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.actions.MoveFileAction;
import app.categories.fileio.actions.RemoveLineFromFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.http.stages.AddHttpGetActionStage;
import app.categories.input.actions.MoveMouseAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.run.StartApplicationAction;
import app.categories.states.actions.LogicSetValueAction;
import app.categories.timers.actions.TimerAction;
import app.core.api.Flows;
import app.core.utilities.Pref;
import app.frames.EditorWindows;
import app.frames.TPStage;
import app.frames.TouchButtonStage;
import app.integrations.obs.v2.actions.ObsReplayBufferAction;
import app.section.MainWindowFixture;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
public class ActionFactoryTest {

	@Test
	void everyToolboxEntryForAButtonIsBuiltSavedAndLoadedAsItself() throws Exception {
		List<ActionInfo> entries = FxTestSupport.onFx(() -> {
			TreeItem<ActionInfo> root = new TreeItem<>();
			ActionManagerV2.get().setTree(root, "", 0, new TreeView<>(root));
			List<ActionInfo> leaves = new ArrayList<>();
			collect(root, leaves);
			return leaves;
		});
		List<Class<?>> offered = entries.stream().map(ActionInfo::getActionWindowClass).toList();
		for (Class<?> expected : List.of(WriteToFileAction.class, AddHttpGetActionStage.class, LogicSetValueAction.class,
				LogicExtendedIfAction.class, TimerAction.class, MoveMouseAction.class, StartApplicationAction.class)) {
			assertTrue(offered.contains(expected), expected.getSimpleName() + " is offered");
		}

		// entries of a category come in the order their classes give (orderNr), then by name
		List<Class<?>> fileOrder = List.of(MoveFileAction.class, CreateFileAction.class, WriteToFileAction.class,
				AppendToFileAction.class, CopyFileAction.class, RemoveLineFromFileAction.class);
		List<Class<?>> fileOffered = offered.stream().filter(fileOrder::contains).toList();
		assertEquals(fileOrder, fileOffered);

		List<String> faults = new ArrayList<>();
		// the integrations count as set up, so their entries are added at once, not after their onboarding
		boolean[] used = { Pref.get().isObsUsed(), Pref.get().isTwitchUsed(), Pref.get().isHueUsed(), Pref.get().isPhotoshopUsed(),
				Pref.get().isLightroomUsed() };
		setUsed(true, true, true, true, true);
		List<BaseAction> built;
		try {
			TouchButtonStage editor = EditorWindows.openButton(Flows.savePage("Toolbox"), 0, 0);
			built = FxTestSupport.onFx(() -> {
				for (ActionInfo info : entries) {
					ActionsTableView table = info.isEvent() ? editor.getOnEventListview() : editor.getOnPressedListview();
					Class<?> c = info.getActionWindowClass();
					int before = table.getActions().size();
					table.addAction(info);
					boolean dialog = c.getSuperclass() == Stage.class || c.getSuperclass() == TPStage.class;
					List<Window> opened = Window.getWindows().stream().filter(c::isInstance).toList();
					if (dialog ? opened.isEmpty() : table.getActions().size() == before) {
						faults.add(c.getSimpleName() + (dialog ? ": opens no dialog" : ": is not added"));
					}
					opened.forEach(w -> ((Stage) w).close());
				}
				editor.close();
				List<BaseAction> all = new ArrayList<>(editor.getOnPressedListview().getActions());
				all.addAll(editor.getOnEventListview().getActions());
				return all;
			});
		} finally {
			setUsed(used);
		}

		ArrayList<BaseAction> loaded = Flows.saveAndLoad(built.toArray(new BaseAction[0]));
		// a second save and load must give the same settings (the first load may migrate defaults)
		ArrayList<BaseAction> again = Flows.saveAndLoad(loaded.toArray(new BaseAction[0]));
		assertEquals(built.size(), again.size(), "every action comes back from the page");
		for (int i = 0; i < built.size(); i++) {
			BaseAction before = built.get(i);
			if (loaded.get(i).getClass() != before.getClass() || again.get(i).getClass() != before.getClass()) {
				faults.add(before.getClass().getSimpleName() + ": loads as " + again.get(i).getClass().getSimpleName());
			} else if (!same(loaded.get(i).toJson(), again.get(i).toJson())) {
				faults.add(before.getClass().getSimpleName() + ": settings change on load: " + loaded.get(i).toJson() + " -> " + again.get(i).toJson());
			}
		}
		assertEquals(List.of(), faults);

		// a saved type is found ignoring case; one the factory does not know loads as an error action
		assertEquals(MoveMouseAction.class, Flows.data("move_mouse_action").getClass());
		assertEquals(ErrorAction.class, Flows.data("NO_SUCH_ACTION_TYPE").getClass());
	}

	@Test
	void anActionSavedUnderAnOlderTypeKeyKeepsItsSettings() {
		// a disabled save-replay-buffer action, as an older version saved it under its own key
		BaseAction save = Flows.data("OBS_SAVE_REPLAY_BUFFER_ACTION", BaseAction.KEY_ISENABLED, false);
		assertEquals(ObsReplayBufferAction.REPLAY_BUFFER_TYPE_SAVE, ((ObsReplayBufferAction) save).getReplayBufferType());
		assertTrue(save.isDisabled(), "a disabled action stays disabled, so a press does not run it");
	}

	@Test
	void theActionCreatorReturnsTheSourceItBuilt() {
		String source = new ActionCreator().setClassName("GreetAction").setTypeId("greet").addDataField("text", "\"Hi\"").create();
		assertTrue(source.startsWith("public class GreetAction extends BaseAction {"), source);
		assertTrue(source.contains("addData(KEY_1, \"Hi\");"), source);
	}

	private static void setUsed(boolean... used) {
		Pref.get().setObsUsed(used[0]);
		Pref.get().setTwitchUsed(used[1]);
		Pref.get().setHueUsed(used[2]);
		Pref.get().setPhotoshopUsed(used[3]);
		Pref.get().setLightroomUsed(used[4]);
	}

	private static boolean same(JSONObject a, JSONObject b) {
		return a == null ? b == null : b != null && a.similar(b);
	}

	private static void collect(TreeItem<ActionInfo> item, List<ActionInfo> out) {
		ActionInfo info = item.getValue();
		if (info != null && info.getActionWindowClass() != null) {
			out.add(info);
		}
		for (TreeItem<ActionInfo> child : item.getChildren()) {
			collect(child, out);
		}
	}
}
