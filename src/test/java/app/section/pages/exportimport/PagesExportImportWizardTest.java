/*
 * Jobs of the page export and import wizards: a page with its value, flow and icon is exported to
 * a .tpz2 and imported back next to the original, so the clashing page, value and flow come in
 * renamed and the imported page points at the renamed copies. An older single-page .tpz, as
 * ApiUtils writes it, goes through the same import wizard. A clashing flow set not to be imported
 * stays out, and the imported page keeps pointing at the one already there.
 */
package app.section.pages.exportimport;

import static app.FxTestSupport.waitFor;
import static app.section.MainWindowFixture.find;
import static app.section.MainWindowFixture.press;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.states.actions.LogicSetValueAction;
import app.core.api.Api;
import app.core.api.ApiUtils;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.section.MainWindowFixture;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.section.values.ValueManager;
import app.section.values.model.Value;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.scene.control.Button;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class PagesExportImportWizardTest {

	private static final byte[] ICON = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };

	private String tag;
	private String valueId;
	private int flowId;
	private TemplatePage page;

	/** A page whose button shows a value, sets it, runs a flow that sets it too, and has an icon. */
	private void makePage(String name) throws Exception {
		tag = Long.toString(System.nanoTime(), 36);
		valueId = "vol" + tag;
		ValueManager.get().addAndSave(valueId, "Volume" + tag, "5", new IntStringPair(Value.TYPE_TEXT, ""), "");

		ArrayList<BaseAction> flowActions = new ArrayList<>();
		flowActions.add(setValue("9"));
		flowId = 100000 + new Random().nextInt(800000);
		TemplateManager.get().addAndSave(new FlowTemplate(flowId, "Flow" + tag, flowActions), "");

		File icon = new File(Api.getIconsDir(), "exp" + tag + ".png");
		icon.getParentFile().mkdirs();
		Files.write(icon.toPath(), ICON);

		page = Flows.page("", name + tag);
		TouchObject button = page.getTouchObject(1, 1);
		button.setTitle("${value:" + valueId + "}");
		button.setImage(icon.getName());
		button.addAction(setValue("7"));
		ExecuteFlowTemplateAction runFlow = new ExecuteFlowTemplateAction();
		runFlow.setFlowId(flowId);
		button.addAction(runFlow);
		page.save();
	}

	private LogicSetValueAction setValue(String text) {
		LogicSetValueAction set = new LogicSetValueAction();
		set.setId(valueId);
		set.setPrettyName("Volume" + tag);
		set.setValue(text);
		return set;
	}

	private static File newestExport(long since) {
		File[] files = new File(Api.getExportDir()).listFiles((d, n) -> n.endsWith(".tpz2"));
		File newest = null;
		for (File f : files == null ? new File[0] : files) {
			if (f.lastModified() >= since - 1000 && (newest == null || f.lastModified() > newest.lastModified())) {
				newest = f;
			}
		}
		return newest;
	}

	private File exportWithWizard() throws Exception {
		long start = System.currentTimeMillis();
		Stage wizard = FxTestSupport.onFx(() -> new ExportPagesWizardStage(page.getPath()));
		FxTestSupport.onFx(() -> find(wizard.getScene().getRoot(), Button.class, n -> n.getStyleClass().contains("primaryButton")).fire());
		// the wizard asks whether to open the export folder once the file is written
		press("No");
		File exported = newestExport(start);
		assertNotNull(exported, "a .tpz2 is written into the export folder");
		return exported;
	}

	private void importWithWizard(File file) throws Exception {
		importWithWizard(file, null);
	}

	/**
	 * Imports file, first choosing "Do not import" (as its row's list sets it) for the entry named
	 * skipped, if any.
	 */
	@SuppressWarnings("unchecked")
	private void importWithWizard(File file, String skipped) throws Exception {
		Stage wizard = FxTestSupport.onFx(() -> new ImportPagesWizardStage(file, null));
		waitFor("the import file to be read", 20000, () -> FxTestSupport.onFx(() -> {
			TreeView<?> tree = find(wizard.getScene().getRoot(), TreeView.class, n -> true);
			return tree.getRoot() != null && !tree.getRoot().getChildren().isEmpty();
		}));
		if (skipped != null) {
			FxTestSupport.onFx(() -> {
				TreeView<ImportObject> tree = find(wizard.getScene().getRoot(), TreeView.class, n -> true);
				tree.getRoot().getChildren().forEach(group -> group.getChildren().stream().filter(row -> skipped.equals(row.getValue().getName()))
						.forEach(row -> row.getValue().setOptionSelected(2)));
			});
		}
		FxTestSupport.onFx(() -> find(wizard.getScene().getRoot(), Button.class, n -> n.getStyleClass().contains("primaryButton")).fire());
		press("OK"); // summary
		press("No"); // go to the imported page?
	}

	private static <T> T first(ArrayList<BaseAction> actions, Class<T> type) {
		for (BaseAction a : actions) {
			if (type.isInstance(a)) {
				return type.cast(a);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	void exportWritesThePageItsFlowValueAndIconIntoATpz2() throws Exception {
		makePage("Exp");
		File exported = exportWithWizard();

		try (ZipFile zip = new ZipFile(exported)) {
			Map<String, ZipEntry> entries = new HashMap<>();
			zip.stream().forEach(e -> entries.put(e.getName(), e));
			JSONObject version = new JSONObject(new String(zip.getInputStream(entries.get("version.json")).readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(2, version.getInt("version"));
			JSONObject data = new JSONObject(new String(zip.getInputStream(entries.get("data.json")).readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(1, data.getJSONArray("pages").length());
			assertEquals("Exp" + tag, new JSONObject(data.getJSONArray("pages").getString(0)).getString("KEY_TITLE"));
			assertEquals(1, data.getJSONArray("flows").length());
			assertEquals(flowId, new JSONObject(data.getJSONArray("flows").getString(0)).getInt("id"));
			assertEquals(1, data.getJSONArray("values").length());
			assertEquals(valueId, Value.fromJsonString(data.getJSONArray("values").getJSONObject(0).toString()).getId());
			ZipEntry icon = entries.get("img/exp" + tag + ".png");
			assertNotNull(icon, "the icon is packed under img/: " + entries.keySet());
			assertArrayEquals(ICON, zip.getInputStream(icon).readAllBytes());
		}
	}

	@Test
	void importBesideTheOriginalRenamesPageValueAndFlowAndRelinksThem() throws Exception {
		makePage("Imp");
		File exported = exportWithWizard();
		importWithWizard(exported);

		String copyPath = File.separator + "Imp" + tag + "-1.tml";
		waitFor("the imported page is loaded", 20000, () -> PageManager.get().getPage(copyPath) != null);
		TouchObject button = PageManager.get().getPage(copyPath).getTouchObject(1, 1);
		String newValueId = valueId + "-copy1";
		assertEquals("Volume" + tag + "-copy1", ValueManager.get().getValueById(newValueId).getPrettyName());
		assertEquals("${value:" + newValueId + "}", button.getTitle());
		assertEquals(newValueId, first(button.getActions(), LogicSetValueAction.class).getId());

		int newFlowId = first(button.getActions(), ExecuteFlowTemplateAction.class).getFlowId();
		assertNotEquals(flowId, newFlowId);
		FlowTemplate importedFlow = TemplateManager.get().getFlowById(newFlowId);
		assertEquals("Flow" + tag + " copy 1", importedFlow.getName());
		assertEquals(newValueId, first(importedFlow.getFlow(), LogicSetValueAction.class).getId());

		assertNotEquals("exp" + tag + ".png", button.getImageName());
		assertArrayEquals(ICON, Files.readAllBytes(new File(Api.getIconsDir(), button.getImageName()).toPath()));

		// the original is left as it was
		TouchObject original = PageManager.get().getPage(page.getPath()).getTouchObject(1, 1);
		assertEquals(valueId, first(original.getActions(), LogicSetValueAction.class).getId());
		assertEquals(flowId, first(original.getActions(), ExecuteFlowTemplateAction.class).getFlowId());
	}

	@Test
	void aClashingFlowSetNotToBeImportedIsLeftOut() throws Exception {
		makePage("Skip");
		File exported = exportWithWizard();
		int flows = TemplateManager.get().getFlowCount();
		importWithWizard(exported, "Flow" + tag);

		String copyPath = File.separator + "Skip" + tag + "-1.tml";
		waitFor("the imported page is loaded", 20000, () -> PageManager.get().getPage(copyPath) != null);
		assertEquals(flows, TemplateManager.get().getFlowCount());
		assertEquals(flowId, first(PageManager.get().getPage(copyPath).getTouchObject(1, 1).getActions(), ExecuteFlowTemplateAction.class).getFlowId());
	}

	@Test
	void anOlderSinglePageTpzImportsWithItsValueRenamed() throws Exception {
		makePage("Old");
		File tpz = ApiUtils.exportPage(page.toJson(), "Legacy" + tag).getExportedFile();
		assertTrue(tpz.getName().endsWith(".tpz"));

		importWithWizard(tpz);

		String path = File.separator + "Legacy" + tag + ".tml";
		waitFor("the imported page is loaded", 20000, () -> PageManager.get().getPage(path) != null);
		TouchObject button = PageManager.get().getPage(path).getTouchObject(1, 1);
		assertEquals(valueId + "-copy1", first(button.getActions(), LogicSetValueAction.class).getId());
		assertEquals("${value:" + valueId + "-copy1}", button.getTitle());
		assertArrayEquals(ICON, Files.readAllBytes(new File(Api.getIconsDir(), button.getImageName()).toPath()));
	}
}
