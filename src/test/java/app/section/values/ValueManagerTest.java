/*
 * Jobs of the Values tab: add and edit a value in its editor window, delete it, and keep values in
 * folders; each change lands in the encrypted values.tp that the next start reads back.
 */
package app.section.values;

import static app.section.MainWindowFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.api.Api;
import app.core.objects.IntStringPair;
import app.core.states.StateAwarenessManager;
import app.section.MainWindowFixture;
import app.section.values.model.Value;
import app.section.values.model.ValueStructureModel;
import app.section.values.stages.AddCustomStateStage;
import app.utils.CryptoUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class ValueManagerTest {

	private final String tag = Long.toString(System.nanoTime(), 36);

	/** The values tree as the next start reads it from values.tp. */
	private static ValueStructureModel storedValues() throws Exception {
		String stored = Files.readString(new File(Api.getBaseDataDir(), "values.tp").toPath(), StandardCharsets.UTF_8);
		ValueStructureModel root = new ValueStructureModel();
		root.loadFromJsonObject(new JSONObject(CryptoUtils.decrypt(stored)));
		return root;
	}

	private static void collectFields(Node node, List<TextField> into) {
		if (node instanceof TextField) {
			into.add((TextField) node);
		}
		if (node instanceof javafx.scene.Parent) {
			for (Node child : ((javafx.scene.Parent) node).getChildrenUnmodifiable()) {
				collectFields(child, into);
			}
		}
	}

	/** Opens the value editor, fills id, name, default and type (index into its list), and saves. */
	private CompletableFuture<Value> saveInEditor(Value editing, String id, String name, String def, int typeIndex) throws Exception {
		CompletableFuture<Value> saved = new CompletableFuture<>();
		FxTestSupport.onFx(() -> {
			AddCustomStateStage stage = new AddCustomStateStage(null, new AddCustomStateStage.OnResultListener() {
				@Override
				public void onSuccess(Value state) {
					saved.complete(state);
				}

				@Override
				public void onCanceled() {
				}
			}, "");
			if (editing != null) {
				stage.setData(editing);
			}
			List<TextField> fields = new ArrayList<>();
			collectFields(stage.getScene().getRoot(), fields);
			if (editing == null) {
				fields.get(0).setText(id);
			}
			fields.get(1).setText(name);
			fields.get(2).setText(def);
			if (typeIndex >= 0) {
				ComboBox<?> type = find(stage.getScene().getRoot(), ComboBox.class, n -> true);
				type.getSelectionModel().select(typeIndex);
			}
			find(stage.getScene().getRoot(), Button.class, n -> "Save".equals(((Button) n).getText())).fire();
		});
		return saved;
	}

	@Test
	void addValueInTheEditorStoresItEncryptedAndRegistersItsState() throws Exception {
		String id = "score" + tag;
		Value added = saveInEditor(null, "  " + id + " ", "Score " + tag, "10", 2).getNow(null);

		assertNotNull(added, "the editor reports the saved value");
		Value live = ValueManager.get().getValueById(id);
		assertEquals("Score " + tag, live.getPrettyName());
		assertEquals("10", live.getDefaultValue());
		assertEquals(Value.TYPE_NUMBER, live.getType());
		assertEquals("10", StateAwarenessManager.getInstance().getStateById(id).get());

		String raw = Files.readString(new File(Api.getBaseDataDir(), "values.tp").toPath());
		assertFalse(raw.contains(id), "values.tp is not plain text");
		Value stored = storedValues().findById(id);
		assertEquals("Score " + tag, stored.getPrettyName());
		assertEquals(Value.TYPE_NUMBER, stored.getType());
	}

	@Test
	void editValueInTheEditorKeepsTheIdAndStoresTheChange() throws Exception {
		String id = "mode" + tag;
		ValueManager.get().addAndSave(id, "Mode", "a", new IntStringPair(Value.TYPE_TEXT, ""), "");

		Value edited = saveInEditor(ValueManager.get().getValueById(id), null, "Mode renamed", "b", -1).getNow(null);

		assertEquals(id, edited.getId());
		Value stored = storedValues().findById(id);
		assertEquals("Mode renamed", stored.getPrettyName());
		assertEquals("b", stored.getDefaultValue());
		assertEquals(Value.TYPE_TEXT, stored.getType());
	}

	@Test
	void theEditorRefusesASpaceInTheIdADuplicateIdAndAMissingName() throws Exception {
		String taken = "taken" + tag;
		ValueManager.get().addAndSave(taken, "Taken", "1", new IntStringPair(Value.TYPE_TEXT, ""), "");

		assertFalse(saveInEditor(null, "two words" + tag, "Spaced", "", 1).isDone());
		assertFalse(saveInEditor(null, taken, "Again", "2", 1).isDone());
		assertFalse(saveInEditor(null, "noname" + tag, "  ", "", 1).isDone());

		assertNull(ValueManager.get().getValueById("two words" + tag));
		assertEquals("Taken", ValueManager.get().getValueById(taken).getPrettyName());
		assertNull(ValueManager.get().getValueById("noname" + tag));
	}

	@Test
	void valuesMoveBetweenFoldersAndDeletionIsStored() throws Exception {
		String folder = "Folder" + tag;
		ValueManager.get().addFolder("", folder);
		ValueManager.get().save();
		String id = "inside" + tag;
		ValueManager.get().addAndSave(id, "Inside", "0", "#d81717", new IntStringPair(Value.TYPE_TEXT, ""), "/" + folder);

		assertTrue(ValueManager.get().doesCurrentFolderContainsId("/" + folder, id));
		Value stored = storedValues().findByPath("/" + folder).getChildren().get(0).getStateObject();
		assertEquals(id, stored.getId());
		assertEquals("#d81717", stored.getColor());

		ValueStructureModel model = ValueManager.get().getRoot().findByPath("/" + folder).getChildren().get(0);
		ValueManager.get().moveToFolder(model, "/" + folder, "");
		assertFalse(ValueManager.get().doesCurrentFolderContainsId("/" + folder, id));
		assertTrue(storedValues().findByPath("/" + folder).getChildren() == null
				|| storedValues().findByPath("/" + folder).getChildren().isEmpty());
		assertNotNull(storedValues().findById(id));

		ValueManager.get().removeStateById(id);
		assertNull(ValueManager.get().getValueById(id));
		assertNull(storedValues().findById(id));
	}

	@Test
	void aFolderIsNotMovedIntoItsOwnSubfolder() throws Exception {
		String outer = "Outer" + tag;
		ValueManager.get().addFolder("", outer);
		ValueManager.get().addFolder("/" + outer, "Inner");
		ValueManager.get().addAndSave("kept" + tag, "Kept", "0", "#d81717", new IntStringPair(Value.TYPE_TEXT, ""), "/" + outer);

		ValueStructureModel model = ValueManager.get().getRoot().findByPath("/" + outer);
		ValueManager.get().moveToFolder(model, "", outer + "/Inner");
		assertNotNull(ValueManager.get().getRoot().findByPath("/" + outer));
		assertNotNull(storedValues().findById("kept" + tag));
	}
}
