/*
 * Jobs of the button editor: opened on a page cell as the Pages tab opens it (a button deep link,
 * which runs PageButtonFieldView.showTouchObject), a title, a colour and an action picked through
 * the action search are saved into the page file on disk; Cancel drops the edits; the control
 * type combo switches between button, slider, dial and web view; a new hold-key press edited to
 * other keys takes its release action along; the row that closes an event takes no action from
 * its menu; Esc asks about unsaved edits, and Esc on the action list reaches the window once
 * however often the search changed; a double picker in an action row keeps a fractional start;
 * the icon editor stays behind its upgrade check until a
 * phone reports the upgrade, and an icon edited in it is saved to the button. Icon adjustments
 * built from their stored form: a blur reaches the bottom row of a wide icon, a drop shadow falls
 * at its chosen distance, a scale of 1 percent leaves a small icon one pixel, and the closest
 * neighbour recolouring takes a pixel that has only the replaced colour beside it. The edits of a
 * GIF dial background leave its original file, and the play-audio dialog fills the action it adds
 * and edits.
 */
package app.frames;

import static app.FxTestSupport.onFx;
import static app.FxTestSupport.startOnFx;
import static app.FxTestSupport.waitFor;
import static app.frames.EditorWindows.all;
import static app.frames.EditorWindows.awaitShowing;
import static app.frames.EditorWindows.button;
import static app.frames.EditorWindows.key;
import static app.frames.EditorWindows.onDisk;
import static app.frames.EditorWindows.openButton;
import static app.frames.EditorWindows.pick;
import static app.frames.EditorWindows.press;
import static app.frames.EditorWindows.showing;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.TestPhone;
import app.categories.media.AddPlayAudioActionStage;
import app.categories.media.actions.PlayAudioFileAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.MoveMouseAction;
import app.categories.input.stages.AddHoldKeyPressActionStage;
import app.categories.http.actions.HttpGetAction;
import app.categories.http.stages.AddHttpGetActionStage;
import app.categories.utility.events.OnDeviceConnectedEvent;
import app.core.api.Api;
import app.core.api.Flows;
import app.core.api.InlineActionContainer;
import app.core.api.actions.ActionCategoryControl;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.EndEventAction;
import app.core.objects.EditableImage;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.tpcontrols.dial.DialControl;
import app.core.tpcontrols.slider.SliderControl;
import app.core.tpcontrols.touchbutton.TouchButtonControl;
import app.core.tpcontrols.webview.WebViewControl;
import app.core.utilities.Pref;
import app.core.views.ValueSpinner;
import app.section.MainWindowFixture;
import app.upgrades.model.adjustments.ImageAdjustmentGreyscale;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.upgrades.stages.IconEditStage;
import app.utils.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class TouchButtonStageTest {

	private static final String TAG = Long.toString(System.currentTimeMillis(), 36);

	/** The colour picker in the row labelled text. */
	private static ColorPicker colourPicker(Window w, String label) {
		return MainWindowFixture.find(w.getScene().getRoot(), ColorPicker.class, n -> n.getParent().getChildrenUnmodifiable().stream()
				.anyMatch(c -> c instanceof Label && label.equals(((Label) c).getText())));
	}

	/** The combo that picks the control type. */
	@SuppressWarnings("unchecked")
	private static ComboBox<String> controlCombo(Window w) throws Exception {
		return onFx(() -> MainWindowFixture.find(w.getScene().getRoot(), ComboBox.class,
				n -> ((ComboBox<?>) n).getItems().contains(SliderControl.NAME)));
	}

	private static void setTitle(TouchButtonStage editor, String title) throws Exception {
		onFx(() -> all(editor, TextArea.class).get(0).setText(title));
	}

	/** A transparent w by h icon with the pixels from (x0, y0) to (x1, y1) in the colour. */
	private static WritableImage icon(int w, int h, int x0, int y0, int x1, int y1, Color colour) {
		WritableImage image = new WritableImage(w, h);
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				image.getPixelWriter().setColor(x, y, colour);
			}
		}
		return image;
	}

	/** Applies the adjustment stored as json to the icon, as the icon editor does. */
	private static WritableImage applyStored(String json, WritableImage image) {
		ImageAdjustmentModel adjustment = ImageAdjustmentModel.fromJson(new JSONObject(json));
		adjustment.apply(image, ImageUtils.imageCopyToWritableImage(image));
		return image;
	}

	@Test
	void saveWritesTitleColourAndAPickedActionIntoThePageFileAndTellsThePhone() throws Exception {
		TemplatePage page = Flows.page("", "Edit" + TAG);
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			TouchButtonStage editor = openButton(page, 1, 0);

			setTitle(editor, "Lamp");
			onFx(() -> {
				// as the colour palette sets a picked colour
				ColorPicker begin = colourPicker(editor, Messages.getString("General.begin"));
				begin.setValue(Color.RED);
				begin.fireEvent(new ActionEvent());
			});
			pick(editor, Messages.getString("TouchObjectFrame.MenuItem_http_get"));
			AddHttpGetActionStage add = awaitShowing(AddHttpGetActionStage.class);
			onFx(() -> all(add, TextField.class).get(0).setText("http://localhost/lamp"));
			press(add, Messages.getString("General_add"));
			press(editor, Messages.getString("General_save") + " & " + Messages.getString("General.close"));

			waitFor("the editor to close", 10000, () -> !editor.isShowing());
			TouchObject saved = onDisk(page, 1, 0);
			assertEquals("Lamp", saved.getTitle());
			assertEquals(java.awt.Color.RED, saved.getBackgroundColor());
			assertEquals(1, saved.getActions().size());
			assertEquals("http://localhost/lamp", ((HttpGetAction) saved.getActions().get(0)).getUrl());
			assertEquals("Lamp", page.getTouchObject(1, 0).getTitle(), "the page in the program holds the same");

			// the phone showing the page gets what changed, and only that
			waitFor("the changes on the phone", 10000, () -> phone.titles().contains("Lamp"));
			JSONObject background = phone.changes().stream().filter(c -> "updateButtonBackground".equals(c.optString("type")))
					.findFirst().orElseThrow();
			assertEquals(java.awt.Color.RED.getRGB(), background.getInt("btnBgStart"));
			assertEquals(1, background.getInt("btnX"));
			assertTrue(phone.changes().stream().noneMatch(c -> "updateButtonFont".equals(c.optString("type"))));
		}
	}

	@Test
	void theEndRowOfAnEventMovesNothingFromItsMenu() throws Exception {
		TouchButtonStage editor = openButton(Flows.page("", "EndRow" + TAG), 0, 1);
		ActionsTableView events = editor.getOnEventListview();
		onFx(() -> {
			events.insertAction(new OnDeviceConnectedEvent(), -1);
			events.insertAction(new MoveMouseAction(), -1);
		});
		// right-click the row that closes the event, below its last action
		waitFor("the end row", 10000, () -> onFx(() -> {
			events.applyCss();
			events.layout();
			return endRow(events) != null;
		}));
		onFx(() -> endRow(events).fireEvent(new MouseEvent(MouseEvent.MOUSE_RELEASED, 5, 5, 100, 100, MouseButton.SECONDARY, 1,
				false, false, false, false, false, false, true, false, true, true, null)));
		ContextMenu menu = awaitShowing(ContextMenu.class);
		onFx(() -> {
			menu.getItems().stream().filter(i -> Messages.getString("ActionsMenu_move_to_top").equals(i.getText())).findFirst().orElseThrow().fire();
			menu.hide();
		});
		assertEquals(OnDeviceConnectedEvent.class, events.getActions().get(0).getClass());
		assertEquals(2, events.getActions().size());
		press(editor, Messages.getString("General_cancel"));
	}

	private static TableRow<?> endRow(ActionsTableView table) {
		return MainWindowFixture.find(table, TableRow.class, n -> ((TableRow<?>) n).getItem() instanceof EndEventAction);
	}

	@Test
	void aSnapshotOfTheButtonGoesToTheClipboard() throws Exception {
		TemplatePage page = Flows.page("", "Shot" + TAG);
		TouchButtonStage editor = openButton(page, 0, 1);
		onFx(() -> javafx.scene.input.Clipboard.getSystemClipboard().clear());

		EditorWindows.pressStyled(editor, "btnSnapshotToClipboard");

		waitFor("the snapshot in the clipboard", 30000, () -> onFx(() -> javafx.scene.input.Clipboard.getSystemClipboard().hasImage()));
		javafx.scene.image.Image shot = onFx(() -> javafx.scene.input.Clipboard.getSystemClipboard().getImage());
		assertTrue(shot.getWidth() > 100 && shot.getHeight() > 100, shot.getWidth() + "x" + shot.getHeight());
		press(editor, Messages.getString("General_cancel"));
	}

	@Test
	void aReplacedIconFileIsDeletedOnSave() throws Exception {
		File icon = new File(Api.getIconsDir(), "old" + TAG + ".png");
		icon.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", icon);
		TemplatePage page = Flows.page("", "Icon" + TAG);
		page.getTouchObject(3, 0).setImage(icon.getName());
		page.save();
		TouchButtonStage editor = openButton(page, 3, 0);

		press(editor, Messages.getString("Button.Remove"));
		press(editor, Messages.getString("General_save") + " & " + Messages.getString("General.close"));

		assertFalse(icon.exists());
		assertEquals("", onDisk(page, 3, 0).getImageName());
	}

	@Test
	void cancelDropsTheEdits() throws Exception {
		TemplatePage page = Flows.page("", "Keep" + TAG);
		page.getTouchObject(2, 0).setTitle("before");
		page.save();
		TouchButtonStage editor = openButton(page, 2, 0);

		setTitle(editor, "after");
		pick(editor, Messages.getString("TouchObjectFrame.MenuItem_stop_audio"));
		assertEquals(1, onFx(() -> editor.getOnPressedListview().getActions().size()));
		assertTrue(onFx(() -> editor.hasUnsavedChanges()));
		press(editor, Messages.getString("General_cancel"));

		assertFalse(editor.isShowing());
		TouchObject onDisk = onDisk(page, 2, 0);
		assertEquals("before", onDisk.getTitle());
		assertEquals(0, onDisk.getActions().size());
		assertEquals("before", page.getTouchObject(2, 0).getTitle());
	}

	@Test
	void theControlComboSwitchesTheControlAndApplySavesItsType() throws Exception {
		TemplatePage page = Flows.page("", "Kinds" + TAG);
		TouchButtonStage editor = openButton(page, 0, 1);
		ComboBox<String> kinds = controlCombo(editor);
		assertEquals(TouchButtonControl.NAME, kinds.getValue());

		String[] names = { SliderControl.NAME, DialControl.NAME, WebViewControl.NAME, TouchButtonControl.NAME };
		Class<?>[] controls = { SliderControl.class, DialControl.class, WebViewControl.class, TouchButtonControl.class };
		int[] types = { 2, 3, 6, 1 };
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			onFx(() -> kinds.setValue(name));
			assertEquals(controls[i], onFx(() -> editor.getCurrentControl().getClass()));
			press(editor, Messages.getString("General.apply"));
			assertTrue(editor.isShowing(), "Apply keeps the editor open");
			assertEquals(types[i], onDisk(page, 0, 1).getControlType(), name);
		}
		press(editor, Messages.getString("General_cancel"));
	}

	@Test
	void escapeClearsTheSearchFirstThenAsksToSaveUnsavedEdits() throws Exception {
		TemplatePage page = Flows.page("", "Esc" + TAG);
		TouchButtonStage editor = openButton(page, 3, 1);
		TextField search = onFx(() -> editor.getCurrentControl().getActionCategoryControl().getSearchField());

		setTitle(editor, "escaped");
		onFx(() -> {
			search.setText("audio");
			key(editor, KeyCode.ESCAPE);
		});
		waitFor("the search to clear", 10000, () -> onFx(() -> search.getText().isEmpty()));
		assertTrue(editor.isShowing());

		startOnFx(() -> {
			key(editor, KeyCode.ESCAPE);
			return null;
		});
		MainWindowFixture.press(Messages.getString("Global.yes"));
		waitFor("the editor to close", 10000, () -> !editor.isShowing());
		assertEquals("escaped", onDisk(page, 3, 1).getTitle());
	}

	@Test
	void escOnTheActionListReachesTheWindowOnceAfterATypedSearch() throws Exception {
		TemplatePage page = Flows.page("", "EscList" + TAG);
		TouchButtonStage editor = openButton(page, 1, 1);
		ActionCategoryControl list = onFx(() -> editor.getCurrentControl().getActionCategoryControl());
		int[] heard = { 0 };
		onFx(() -> {
			for (String typed : new String[] { "a", "au", "aud" }) {
				list.getSearchField().setText(typed);
			}
			editor.getScene().getRoot().addEventHandler(KeyEvent.KEY_PRESSED, e -> heard[0]++);
			Event.fireEvent(MainWindowFixture.find(list, TreeView.class, n -> true),
					new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
		});
		assertEquals(1, heard[0]);
		press(editor, Messages.getString("General_cancel"));
	}

	@Test
	void aDoublePickerOfAnActionRowKeepsAFractionalStartAndReadsItBackAsItsListenerGetsIt() throws Exception {
		ValueSpinner picker = onFx(() -> new InlineActionContainer(new MoveMouseAction()).addDoublePicker(0, 2.5, 0, 10, 1, v -> {
		}));
		// the spinner holds tenths: 2.5 is 25, as its listener reports it
		assertEquals(25, onFx(() -> picker.getValue()));
	}

	@Test
	void aNewHoldKeyPressEditedToOtherKeysTakesItsReleaseActionAlong() throws Exception {
		TemplatePage page = Flows.page("", "Hold" + TAG);
		TouchButtonStage editor = openButton(page, 2, 1);
		pick(editor, Messages.getString("TouchObjectFrame.MenuItem_hold_key_press"));
		AddHoldKeyPressActionStage add = awaitShowing(AddHoldKeyPressActionStage.class);
		press(add, "A");
		press(add, Messages.getString("General_add"));

		// the pair is not saved yet when its press is edited
		onFx(() -> EditActionFactory.show(((TouchButtonControl) editor.getCurrentControl()).getActionsTableView().getActions().get(0), editor));
		AddHoldKeyPressActionStage edit = awaitShowing(AddHoldKeyPressActionStage.class);
		press(edit, "Clear");
		press(edit, "B");
		press(edit, Messages.getString("General_add"));
		press(editor, Messages.getString("General_save") + " & " + Messages.getString("General.close"));

		waitFor("the editor to close", 10000, () -> !editor.isShowing());
		HoldKeyPressEndAction release = (HoldKeyPressEndAction) onDisk(page, 2, 1).getActions().get(1);
		assertEquals(1, release.getKeysToPress().size());
		assertEquals("B", release.getKeysToPress().get(0).getName());
	}

	@Test
	void thePlayAudioDialogFillsTheActionItAddsAndEdits() throws Exception {
		TouchButtonStage editor = openButton(Flows.page("", "Audio" + TAG), 0, 1);
		AddPlayAudioActionStage add = onFx(() -> new AddPlayAudioActionStage(editor, new Object[] { 0 }));
		onFx(() -> {
			all(add, TextField.class).get(0).setText("/sounds/beep.wav");
			all(add, TextField.class).get(1).setText("40");
		});
		press(add, Messages.getString("General_add"));
		PlayAudioFileAction action = (PlayAudioFileAction) onFx(() -> editor.getOnPressedListview().getActions().get(0));

		AddPlayAudioActionStage edit = onFx(() -> new AddPlayAudioActionStage(editor, new Object[0]));
		onFx(() -> {
			edit.setData(action);
			all(edit, TextField.class).get(0).setText("/sounds/ding.wav");
		});
		press(edit, Messages.getString("General_add"));

		assertEquals("/sounds/ding.wav", action.getAudioFile());
		assertEquals("40", "" + action.getData("KEY_VOLUME_PERCENTAGE"));
		press(editor, Messages.getString("General_cancel"));
	}

	@Test
	void anIconEditedInTheIconEditorIsSavedToTheButton() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(Pref.class);
		String history = prefs.get("instance_id", null);
		try {
			File icon = new File(Api.getIconsDir(), "tint" + TAG + ".png");
			icon.getParentFile().mkdirs();
			BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
			java.awt.Graphics paint = red.getGraphics();
			paint.setColor(java.awt.Color.RED);
			paint.fillRect(0, 0, 8, 8);
			ImageIO.write(red, "png", icon);
			TemplatePage page = Flows.page("", "Tint" + TAG);
			page.getTouchObject(2, 1).setImage(icon.getName());
			page.save();
			JSONObject auth = TestPhone.authLine("IconPhone", false);
			auth.getJSONObject("upgrades").put("601", true);
			auth.put("params", new JSONObject().put("startPage", page.getPath()));
			try (TestPhone phone = TestPhone.connect(auth)) {
				// the handshake reports the icon editor upgrade
			}

			TouchButtonStage editor = openButton(page, 2, 1);
			press(editor, Messages.getString("TouchObjectFrame.MenuItem_edit_icon") + "...");
			IconEditStage iconEditor = awaitShowing(IconEditStage.class);
			EditorWindows.pressStyled(iconEditor, "workspaceButton");
			ContextMenu adjustments = awaitShowing(ContextMenu.class);
			onFx(() -> adjustments.getItems().stream().filter(i -> Messages.getString("IconEdit.option_grey_scale").equals(i.getText()))
					.findFirst().orElseThrow().fire());
			press(iconEditor, Messages.getString("General_save"));
			press(editor, Messages.getString("General_save") + " & " + Messages.getString("General.close"));

			TouchObject saved = onDisk(page, 2, 1);
			assertEquals(icon.getName(), saved.getImageName());
			assertTrue(saved.getIconAdjustments().get(0) instanceof ImageAdjustmentGreyscale);
			BufferedImage edited = ImageIO.read(new File(Api.getIconsDir(), saved.getAltIconname()));
			java.awt.Color middle = new java.awt.Color(edited.getRGB(edited.getWidth() / 2, edited.getHeight() / 2), true);
			assertTrue(middle.getAlpha() > 0 && Math.abs(middle.getRed() - middle.getGreen()) < 3 && Math.abs(middle.getRed() - middle.getBlue()) < 3,
					"the saved icon is grey: " + middle);
		} finally {
			if (history == null) {
				prefs.remove("instance_id");
			} else {
				prefs.put("instance_id", history);
			}
		}
	}

	@Test
	void theEditsOfAGifDialBackgroundLeaveItsOriginalFile() throws Exception {
		File gif = new File(Api.getIconsDir(), "dial" + TAG + ".gif");
		gif.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif);
		byte[] original = Files.readAllBytes(gif.toPath());
		EditableImage background = new EditableImage();
		background.setFilename(gif.getName());
		background.getAdjustments().add(new ImageAdjustmentGreyscale(null));

		background.recreateImages();

		assertArrayEquals(original, Files.readAllBytes(gif.toPath()));
		assertTrue(new File(Api.getIconsDir(), background.getEdittedFilename()).isFile());
	}

	@Test
	void aBlurReachesTheBottomRowOfAWideIcon() throws Exception {
		WritableImage wide = applyStored("{\"KEY_TYPE\":\"IMAGE_ADJUSTMENT_BLUR\",\"kP\":3}", icon(8, 4, 0, 0, 7, 3, Color.RED));
		assertEquals(Color.RED, wide.getPixelReader().getColor(7, 3));
	}

	@Test
	void aDropShadowFallsAtItsChosenDistance() throws Exception {
		WritableImage image = applyStored("{\"KEY_TYPE\":\"IMAGE_ADJUSTMENT_DROP_SHADOW\",\"kC\":-16777216,\"kD\":3,\"kS\":1,\"kO\":3}",
				icon(20, 20, 2, 2, 7, 7, Color.WHITE));
		assertTrue(image.getPixelReader().getColor(10, 10).getOpacity() > 0, "the shadow's corner, 3 pixels past the shape's");
		assertEquals(0.0, image.getPixelReader().getColor(12, 12).getOpacity(), "beyond the shadow, 5 pixels past the shape's corner");
	}

	@Test
	void aScaleOfOnePercentLeavesASmallIconOnePixel() throws Exception {
		WritableImage image = applyStored("{\"KEY_TYPE\":\"IMAGE_ADJUSTMENT_SCALE\",\"kP\":1,\"kT\":1}", icon(8, 8, 0, 0, 7, 7, Color.RED));
		assertEquals(Color.RED, image.getPixelReader().getColor(3, 3));
		assertEquals(0.0, image.getPixelReader().getColor(0, 0).getOpacity());
	}

	@Test
	void theClosestNeighbourRecolouringTakesAPixelWithOnlyTheReplacedColourBesideIt() throws Exception {
		WritableImage image = icon(3, 1, 0, 0, 2, 0, Color.RED);
		image.getPixelWriter().setColor(1, 0, Color.BLUE);
		applyStored("{\"KEY_TYPE\":\"IMAGE_ADJUSTMENT_REPLACE_COLOR\",\"kI\":1,\"kC\":-16711936,\"kM\":1,\"kA\":0}", image);
		assertEquals(Color.rgb(0, 255, 0), image.getPixelReader().getColor(0, 0));
		assertEquals(Color.rgb(0, 255, 0), image.getPixelReader().getColor(1, 0));
	}

	@Test
	void theIconEditorIsRefusedWithoutItsUpgradeAndOpensOnceAPhoneReportsIt() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(Pref.class);
		String history = prefs.get("instance_id", null);
		try {
			// a profile that has never seen the upgrade
			prefs.remove("instance_id");
			TestPhone.awaitNoConnections();
			File icon = new File(Api.getIconsDir(), "gate" + TAG + ".png");
			icon.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", icon);
			TemplatePage page = Flows.page("", "Gate" + TAG);
			page.getTouchObject(1, 1).setImage(icon.getName());
			page.save();
			String editIcon = Messages.getString("TouchObjectFrame.MenuItem_edit_icon") + "...";

			TouchButtonStage editor = openButton(page, 1, 1);
			CompletableFuture<Void> asked = startOnFx(() -> {
				button(editor, editIcon).fire();
				return null;
			});
			MainWindowFixture.press(Messages.getString("General_OK"));
			asked.get(20, TimeUnit.SECONDS);
			assertNull(showing(IconEditStage.class), "the icon editor opened without the upgrade");

			JSONObject auth = TestPhone.authLine("IconPhone", false);
			auth.getJSONObject("upgrades").put("601", true);
			auth.put("params", new JSONObject().put("startPage", page.getPath()));
			try (TestPhone phone = TestPhone.connect(auth)) {
				// the handshake reports the upgrade
			}
			press(editor, editIcon);
			IconEditStage iconEditor = awaitShowing(IconEditStage.class);
			onFx(() -> iconEditor.close());
			press(editor, Messages.getString("General_cancel"));
		} finally {
			if (history == null) {
				prefs.remove("instance_id");
			} else {
				prefs.put("instance_id", history);
			}
		}
	}
}
