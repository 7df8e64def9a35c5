/*
 * Jobs of the flow editor, opened from the Flows tab and the Global events tab as their flow and
 * event links open it: a flow gets a new name and an action picked through the action search, a
 * name must be given and free, Cancel keeps the flow, a global event gets a new trigger, cooldown
 * and queue lane, a hold-key press edited in the flow takes its release action along, and a
 * snapshot of the flow goes to the clipboard. What the editor saves is read back from the encrypted
 * flows.dat and events.dat files.
 */
package app.frames;

import static app.FxTestSupport.onFx;
import static app.FxTestSupport.waitFor;
import static app.frames.EditorWindows.all;
import static app.frames.EditorWindows.awaitShowing;
import static app.frames.EditorWindows.openFlowEditor;
import static app.frames.EditorWindows.pick;
import static app.frames.EditorWindows.press;
import static app.frames.EditorWindows.pressStyled;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.stages.AddHoldKeyPressActionStage;
import app.categories.media.actions.StopAudioAction;
import app.categories.timers.events.OnNamedTimerStoppedEvent;
import app.core.alert.TpPopup;
import app.core.api.Flows;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.BaseAction;
import app.core.flows.FlowStructureModel;
import app.core.objects.DeepLink;
import app.core.views.TPTextField;
import app.section.MainWindowFixture;
import app.section.events.EventStructureModel;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.utils.CryptoUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(MainWindowFixture.class)
class FlowEditorStageTest {

	private final String tag = Long.toString(System.nanoTime(), 36);
	@TempDir
	File dir;

	private static final Random IDS = new Random();

	@AfterAll
	static void backToThePagesTab() throws Exception {
		EditorWindows.selectMainTab(0);
	}

	/** A flow added as the Flows tab adds it when its editor is saved. */
	private FlowTemplate flow(String name) {
		FlowTemplate flow = new FlowTemplate();
		flow.setFlow(new ArrayList<>(List.of(Flows.append(new File(dir, "out.txt"), "x"))));
		flow.setId(4000000 + IDS.nextInt(1000000));
		flow.setName(name + " " + tag);
		TemplateManager.get().addAndSave(flow, "");
		return flow;
	}

	/** A switched-off global event added as the Global events tab adds it. */
	private GlobalEventModel event(long cooldown, int queue) {
		OnNamedTimerStoppedEvent trigger = new OnNamedTimerStoppedEvent();
		trigger.updateData("kID", "clock" + tag);
		GlobalEventModel model = new GlobalEventModel();
		model.setFlow(new ArrayList<>(List.of(Flows.append(new File(dir, "out.txt"), "x"))));
		model.setCooldownFlow(new ArrayList<>());
		model.setEvent(trigger);
		model.setEnabled(false);
		model.setId(5000000 + IDS.nextInt(1000000));
		model.setName("Event " + tag);
		model.setCooldownTime(cooldown);
		model.setQueueIndex(queue);
		GlobalEventManager.get().addAndSave(model, "");
		return model;
	}

	private static JSONObject decrypted(Path file) throws Exception {
		return new JSONObject(CryptoUtils.decrypt(Files.readString(file, StandardCharsets.UTF_8)));
	}

	private static FlowTemplate storedFlow(int id) throws Exception {
		FlowStructureModel root = new FlowStructureModel();
		root.loadFromJsonObject(decrypted(TemplateManager.FLOWS_DATAFILE_PATH));
		return root.getFlowById(id);
	}

	private static GlobalEventModel storedEvent(int id) throws Exception {
		EventStructureModel root = new EventStructureModel();
		root.loadFromJsonObject(decrypted(GlobalEventManager.NEW_EVENTS_DATAFILE_PATH));
		return root.getEventsFlatList().stream().filter(m -> m.getId() == id).findFirst().orElseThrow();
	}

	/** The name field, then (for events) the cooldown field. */
	private static TPTextField field(FlowEditorStage editor, int index) throws Exception {
		return onFx(() -> all(editor, TPTextField.class).get(index));
	}

	/** The editor's combo whose items are of this type. */
	@SuppressWarnings("unchecked")
	private static <T> ComboBox<T> combo(FlowEditorStage editor, Class<T> itemType) throws Exception {
		return onFx(() -> MainWindowFixture.find(editor.getScene().getRoot(), ComboBox.class,
				n -> !((ComboBox<?>) n).getItems().isEmpty() && itemType.isInstance(((ComboBox<?>) n).getItems().get(0))));
	}

	@Test
	void aFlowEditedFromTheFlowsTabKeepsItsNewNameAndAPickedAction() throws Exception {
		FlowTemplate flow = flow("Morning");
		FlowEditorStage editor = openFlowEditor(DeepLink.TYPE_FLOW, flow.getId());
		TPTextField name = field(editor, 0);
		assertEquals("Morning " + tag, onFx(() -> name.getText()));

		onFx(() -> name.setText("  Evening " + tag + " "));
		pick(editor, Messages.getString("TouchObjectFrame.MenuItem_stop_audio"));
		press(editor, Messages.getString("General_save"));

		waitFor("the editor to close", 10000, () -> !editor.isShowing());
		FlowTemplate stored = storedFlow(flow.getId());
		assertEquals("Evening " + tag, stored.getName(), "the name is trimmed");
		assertEquals(2, stored.getFlow().size());
		assertInstanceOf(StopAudioAction.class, stored.getFlow().get(1));
		assertEquals("Evening " + tag, TemplateManager.get().getFlowById(flow.getId()).getName());
	}

	@Test
	void aFlowNeedsANameNoOtherFlowHasAndCancelKeepsIt() throws Exception {
		FlowTemplate taken = flow("Taken");
		FlowTemplate flow = flow("Own");
		FlowEditorStage editor = openFlowEditor(DeepLink.TYPE_FLOW, flow.getId());
		TPTextField nameField = field(editor, 0);

		for (String name : new String[] { "   ", taken.getName() }) {
			onFx(() -> nameField.setText(name));
			press(editor, Messages.getString("General_save"));
			waitFor("the refusal", 10000, () -> EditorWindows.showing(TpPopup.class) != null);
			TpPopup refusal = EditorWindows.showing(TpPopup.class);
			onFx(refusal::close);
			assertTrue(editor.isShowing(), "the editor stays open for '" + name + "'");
			assertEquals("Own " + tag, storedFlow(flow.getId()).getName(), "saved under '" + name + "'");
		}
		pick(editor, Messages.getString("TouchObjectFrame.MenuItem_stop_audio"));
		press(editor, Messages.getString("General_cancel"));

		assertFalse(editor.isShowing());
		assertEquals("Own " + tag, flow.getName());
		assertEquals(1, flow.getFlow().size());
		assertEquals(1, storedFlow(flow.getId()).getFlow().size());
	}

	@Test
	void aGlobalEventKeepsItsNewTriggerCooldownAndQueueLane() throws Exception {
		GlobalEventModel event = event(0, -1);
		FlowEditorStage editor = openFlowEditor(DeepLink.TYPE_EVENT, event.getId());
		ComboBox<ActionInfo> triggers = combo(editor, ActionInfo.class);
		ComboBox<String> lanes = combo(editor, String.class);
		TPTextField cooldown = field(editor, 1);
		ActionInfo onFileChange = onFx(() -> triggers.getItems().stream()
				.filter(i -> i.getActionWindowClass() == OnFileChangesEvent.class).findFirst().orElseThrow());

		onFx(() -> {
			triggers.setValue(onFileChange);
			cooldown.setText("250");
			lanes.setValue("3");
		});
		press(editor, Messages.getString("General_save"));

		waitFor("the editor to close", 10000, () -> !editor.isShowing());
		GlobalEventModel stored = storedEvent(event.getId());
		assertEquals(OnFileChangesEvent.TYPE, stored.getEvent().getActionType());
		assertEquals(onFileChange.toString(), stored.getEventInfoString());
		assertEquals(250, stored.getCooldownTime());
		assertEquals(3, stored.getQueueIndex());
		assertTrue(stored.isEnabled(), "a saved event is switched on");
		assertEquals("Event " + tag, stored.getName());
		assertEquals(1, stored.getFlow().size());
	}

	@Test
	void aCooldownThatIsNoNumberIsNoneAndNotQueuedIsNoLane() throws Exception {
		GlobalEventModel event = event(500, 5);
		FlowEditorStage editor = openFlowEditor(DeepLink.TYPE_EVENT, event.getId());
		TPTextField cooldown = field(editor, 1);
		assertEquals("500", onFx(() -> cooldown.getText()));
		ComboBox<String> lanes = combo(editor, String.class);
		assertEquals("5", onFx(() -> lanes.getValue()));

		onFx(() -> {
			cooldown.setText("soon");
			lanes.setValue(lanes.getItems().get(0));
		});
		press(editor, Messages.getString("General_save"));

		waitFor("the editor to close", 10000, () -> !editor.isShowing());
		GlobalEventModel stored = storedEvent(event.getId());
		assertEquals(0, stored.getCooldownTime());
		assertEquals(-1, stored.getQueueIndex());
		BaseAction trigger = stored.getEvent();
		assertEquals(OnNamedTimerStoppedEvent.TYPE, trigger.getActionType(), "the trigger is kept when no other is picked");
	}

	@Test
	void anEditedHoldKeyPressTakesItsReleaseActionAlong() throws Exception {
		HoldKeyPressAction hold = new HoldKeyPressAction();
		hold.addKeyValue(new RawKeyInfo((byte) 0x41, "A"));
		HoldKeyPressEndAction release = new HoldKeyPressEndAction();
		release.addKeyValue(new RawKeyInfo((byte) 0x41, "A"));
		release.setId(hold.getId());
		FlowTemplate flow = flow("Hold");
		flow.setFlow(new ArrayList<>(List.of(hold, release)));
		TemplateManager.get().save();
		FlowEditorStage editor = openFlowEditor(DeepLink.TYPE_FLOW, flow.getId());

		onFx(() -> EditActionFactory.show(editor.getOnTriggerListview().getActions().get(0), editor));
		AddHoldKeyPressActionStage edit = awaitShowing(AddHoldKeyPressActionStage.class);
		press(edit, "Clear");
		press(edit, "B");
		press(edit, Messages.getString("General_add"));
		press(editor, Messages.getString("General_save"));

		waitFor("the editor to close", 10000, () -> !editor.isShowing());
		List<BaseAction> stored = storedFlow(flow.getId()).getFlow();
		assertEquals("B", ((HoldKeyPressAction) stored.get(0)).getKeysToPress().get(0).getName());
		assertEquals("B", ((HoldKeyPressEndAction) stored.get(1)).getKeysToPress().get(0).getName());
		assertEquals(1, ((HoldKeyPressEndAction) stored.get(1)).getKeysToPress().size());
	}

	@Test
	void aSnapshotOfTheFlowGoesToTheClipboard() throws Exception {
		FlowTemplate flow = flow("Picture");
		FlowEditorStage editor = openFlowEditor(DeepLink.TYPE_FLOW, flow.getId());
		onFx(() -> Clipboard.getSystemClipboard().clear());

		pressStyled(editor, "btnSnapshotToClipboard");

		waitFor("the snapshot in the clipboard", 30000, () -> onFx(() -> Clipboard.getSystemClipboard().hasImage()));
		Image shot = onFx(() -> Clipboard.getSystemClipboard().getImage());
		assertNotNull(shot);
		assertTrue(shot.getWidth() > 100 && shot.getHeight() > 100, shot.getWidth() + "x" + shot.getHeight());
		press(editor, Messages.getString("General_cancel"));
	}
}
