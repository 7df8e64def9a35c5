/*
 * Job of EditActionFactory: a double click on an action of the button editor opens the edit
 * window of that action (as the action table calls the factory), the change is made to the same
 * action, and saving the button writes it into the page file; a graphics upgrade change keeps
 * the choice it holds when its option is picked again; an editable action that has no edit window
 * opens nothing.
 */
package app.frames;

import static app.FxTestSupport.onFx;
import static app.FxTestSupport.waitFor;
import static app.frames.EditorWindows.all;
import static app.frames.EditorWindows.awaitShowing;
import static app.frames.EditorWindows.onDisk;
import static app.frames.EditorWindows.openButton;
import static app.frames.EditorWindows.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.http.actions.HttpGetAction;
import app.categories.http.stages.AddHttpGetActionStage;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.integrations.obs.v2.actions.ObsSetPreviewSceneAction;
import app.section.MainWindowFixture;
import app.upgrades.UpgradeApi;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.stages.AddChangeGraphicsUpgradeSettingsStage;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class EditActionFactoryTest {

	private static final String TAG = Long.toString(System.currentTimeMillis(), 36);

	@Test
	void editingAnActionChangesItInPlaceAndSaveWritesItToThePage() throws Exception {
		HttpGetAction get = new HttpGetAction();
		get.setUrl("http://localhost/old");
		TemplatePage page = Flows.savePage("EditAction" + TAG, get);
		TouchButtonStage editor = openButton(page, 0, 0);
		BaseAction shown = onFx(() -> editor.getOnPressedListview().getActions().get(0));

		onFx(() -> EditActionFactory.show(shown, editor));
		AddHttpGetActionStage edit = awaitShowing(AddHttpGetActionStage.class);
		TextField url = onFx(() -> all(edit, TextField.class).get(0));
		assertEquals("http://localhost/old", onFx(() -> url.getText()));
		onFx(() -> url.setText("http://localhost/new"));
		press(edit, Messages.getString("General_add"));

		assertEquals(1, onFx(() -> editor.getOnPressedListview().getActions().size()), "the edit adds no second action");
		assertSame(shown, onFx(() -> editor.getOnPressedListview().getActions().get(0)));
		press(editor, Messages.getString("General_save") + " & " + Messages.getString("General.close"));
		waitFor("the editor to close", 10000, () -> !editor.isShowing());
		TouchObject saved = onDisk(page, 0, 0);
		assertEquals(1, saved.getActions().size());
		assertEquals("http://localhost/new", ((HttpGetAction) saved.getActions().get(0)).getUrl());
	}

	@Test
	void aGraphicsUpgradeChoiceIsKeptWhenItsOptionIsPickedAgain() throws Exception {
		// the upgrades the splash registers at start
		onFx(() -> UpgradeApi.initUpgrades());
		ChangeGraphicsUpgradeSettingsAction change = new ChangeGraphicsUpgradeSettingsAction();
		change.updateData("kUI", UpgradeApi.UPGRADE_ID_GRAPHICS_EDGES);
		change.updateData("kUD", "{\"optionId\":8,\"data\":{\"array\":[{\"kT\":\"3\"},{\"kC\":\"#ff00ff00\"},{\"kO\":\"Left\"},{\"kM\":\"0\"}]}}");
		TemplatePage page = Flows.savePage("GuChoice" + TAG, change);
		TouchButtonStage editor = openButton(page, 0, 0);
		BaseAction shown = onFx(() -> editor.getOnPressedListview().getActions().get(0));

		onFx(() -> EditActionFactory.show(shown, editor));
		AddChangeGraphicsUpgradeSettingsStage edit = awaitShowing(AddChangeGraphicsUpgradeSettingsStage.class);
		ComboBox<String> options = onFx(() -> combo(edit, "Single Sided Border"));
		// another option is looked at, then the action's own option is picked again
		onFx(() -> options.setValue("Square Border"));
		onFx(() -> options.setValue("Single Sided Border"));
		assertEquals("Left", onFx(() -> combo(edit, "Left").getValue()));
		press(edit, Messages.getString("General_add"));

		JSONObject data = new JSONObject((String) onFx(() -> shown.getData("kUD")));
		assertEquals(8, data.getInt("optionId"));
		assertEquals("Left", data.getJSONObject("data").getJSONArray("array").getJSONObject(2).getString("kO"));
		press(editor, Messages.getString("General_cancel"));
	}

	/** The combo box of the window that offers this entry. */
	@SuppressWarnings("unchecked")
	private static ComboBox<String> combo(AddChangeGraphicsUpgradeSettingsStage w, String entry) {
		return all(w, ComboBox.class).stream().filter(c -> c.getItems().contains(entry)).findFirst().orElseThrow();
	}

	@Test
	void anEditableActionWithNoEditWindowOpensNothing() throws Exception {
		TemplatePage page = Flows.savePage("NoEditWindow" + TAG, new ObsSetPreviewSceneAction());
		TouchButtonStage editor = openButton(page, 0, 0);
		BaseAction shown = onFx(() -> editor.getOnPressedListview().getActions().get(0));

		onFx(() -> EditActionFactory.show(shown, editor));

		assertTrue(onFx(() -> editor.isShowing()));
		press(editor, Messages.getString("General_cancel"));
	}
}
