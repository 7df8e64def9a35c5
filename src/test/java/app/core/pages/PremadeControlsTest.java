/*
 * Premade controls on a page: the catalogue in pmc/premade_buttons.json is loaded into categories
 * (the empty styled button first), a premade button dropped on the page in edit asks for its
 * placeholder and a theme and lands on the page filled in, themed and saved; an occupied cell is
 * only overwritten when the user agrees. (The notice of a newer catalogue on the server is tested
 * with the update list in AppUpdaterTest.)
 */
package app.core.pages;

import static app.FxTestSupport.startOnFx;
import static app.FxTestSupport.waitFor;
import static app.section.MainWindowFixture.find;
import static app.section.MainWindowFixture.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.api.Api;
import app.core.api.Flows;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.premadecontrols.PremadeControlManager;
import app.core.premadecontrols.PremadeControlStructureModel;
import app.core.premadecontrols.PremadeControlTypeEnum;
import app.core.premadecontrols.stages.AddPremadeButtonWizardStage;
import app.frames.Messages;
import app.section.MainWindowFixture;
import app.section.pages.PageManageView;
import app.section.settings.SettingPremadeControlTheme;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class PremadeControlsTest {

	private static PageManageView view;
	private final String tag = Long.toString(System.nanoTime(), 36);

	@BeforeAll
	static void openMainWindow() throws Exception {
		var stage = MainWindowFixture.mainStage();
		view = FxTestSupport.onFx(() -> find(stage.getScene().getRoot(), PageManageView.class, n -> true));
	}

	/** A catalogue with one category holding one button whose title is a TEXT placeholder. */
	private void writeCatalogue(int version) throws Exception {
		JSONObject say = new JSONObject()
				.put("name", "Say " + tag)
				.put("messages", new JSONObject().put("done", "Added " + tag))
				.put("template", new JSONObject().put("T", "$text$").put("A", new JSONArray()))
				.put("replacements", new JSONArray().put(new JSONObject()
						.put("code", "$text$").put("type", "TEXT").put("title", "Text").put("description", "What it says")));
		JSONObject catalogue = new JSONObject()
				.put("version", version)
				.put("name", "root")
				.put("list", new JSONArray().put(new JSONObject().put("name", "Talk " + tag).put("list", new JSONArray().put(say))));
		File file = Api.getPremadeButtonsFile("premade_buttons.json");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), catalogue.toString());
	}

	private static List<PremadeControlStructureModel> flatten(List<TreeItem<PremadeControlStructureModel>> items) {
		List<PremadeControlStructureModel> all = new ArrayList<>();
		for (TreeItem<PremadeControlStructureModel> item : items) {
			all.add(item.getValue());
			all.addAll(flatten(item.getChildren()));
		}
		return all;
	}

	@Test
	void aPremadeButtonDroppedOnThePageIsFilledInThemedAndSaved() throws Exception {
		writeCatalogue(5);
		PremadeControlManager.get().load();
		assertEquals(5, PremadeControlManager.get().getCurrentVersionButtons());
		List<TreeItem<PremadeControlStructureModel>> tree = PremadeControlManager.get().getTreeStructure(PremadeControlTypeEnum.BUTTONS, "");
		assertEquals("Talk " + tag, tree.get(0).getValue().getName());
		assertEquals(List.of(Messages.getString("PremadeControls.label_empty_styled_button"), "Say " + tag),
				tree.get(0).getChildren().stream().map(item -> item.getValue().getName()).toList(), "the empty styled button comes first");
		PremadeControlStructureModel say = flatten(tree).stream().filter(m -> ("Say " + tag).equals(m.getName())).findFirst().get();

		TemplatePage page = Flows.page("", "Pmc" + tag);
		Window wizard = openWizardWithFirstTheme(say, page);
		FxTestSupport.onFx(() -> find(wizard.getScene().getRoot(), TextField.class, n -> true).setText("Hello " + tag));
		press("Create");

		waitFor("the button is on the page", 20000, () -> ("Hello " + tag).equals(PageManager.get().getPage(page.getPath()).getTouchObject(2, 1).getTitle()));
		TemplatePage saved = new TemplatePage();
		saved.loadFromFile(Api.getPagesDir() + page.getPath());
		SettingPremadeControlTheme theme = SettingPremadeControlTheme.presetThemes.get(0);
		assertEquals("Hello " + tag, saved.getTouchObject(2, 1).getTitle());
		assertEquals(new java.awt.Color(theme.getButtonDefault().getBackgroundColor1()).getRGB(),
				saved.getTouchObject(2, 1).getBackgroundColor().getRGB());
		waitFor("the done message shows", 20000, () -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null
				&& find(w.getScene().getRoot(), javafx.scene.control.Label.class, n -> ("Added " + tag).equals(((javafx.scene.control.Label) n).getText())) != null));
	}

	@Test
	void aTextStepLeadsOnToTheNextStep() throws Exception {
		JSONObject greet = new JSONObject()
				.put("name", "Greet " + tag)
				.put("template", new JSONObject().put("T", "$first$ $second$").put("A", new JSONArray()))
				.put("replacements", new JSONArray()
						.put(new JSONObject().put("code", "$first$").put("type", "TEXT").put("title", "First").put("description", "First word"))
						.put(new JSONObject().put("code", "$second$").put("type", "TEXT").put("title", "Second").put("description", "Second word")));
		File file = Api.getPremadeButtonsFile("premade_buttons.json");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), new JSONObject().put("version", 6).put("name", "root")
				.put("list", new JSONArray().put(new JSONObject().put("name", "Talk " + tag).put("list", new JSONArray().put(greet)))).toString());
		PremadeControlManager.get().load();
		PremadeControlStructureModel model = flatten(PremadeControlManager.get().getTreeStructure(PremadeControlTypeEnum.BUTTONS, "")).stream()
				.filter(m -> ("Greet " + tag).equals(m.getName())).findFirst().get();

		TemplatePage page = Flows.page("", "Two" + tag);
		Window wizard = openWizardWithFirstTheme(model, page);
		FxTestSupport.onFx(() -> {
			find(wizard.getScene().getRoot(), TextField.class, n -> true).setText("Hello");
			TextField second = find(wizard.getScene().getRoot(), TextField.class, n -> ((TextField) n).getText().isEmpty());
			assertTrue(second != null, "the second step shows once the first is filled in");
			second.setText("World");
		});
		press("Create");

		waitFor("the button is on the page", 20000, () -> "Hello World".equals(PageManager.get().getPage(page.getPath()).getTouchObject(2, 1).getTitle()));
	}

	@Test
	void theLoadedCategoriesAreOfferedAsMenus() throws Exception {
		writeCatalogue(5);
		PremadeControlManager.get().load();
		List<MenuItem> menus = FxTestSupport.onFx(() -> PremadeControlManager.get().getMenus(new GridLocation(2, 1)));
		assertEquals(List.of("root"), menus.stream().map(MenuItem::getText).toList());
		assertEquals(List.of("Talk " + tag), ((Menu) menus.get(0)).getItems().stream().map(MenuItem::getText).toList());
	}

	/** Shows the page, opens the premade button wizard for model at cell (2, 1) and picks its first theme. */
	private Window openWizardWithFirstTheme(PremadeControlStructureModel model, TemplatePage page) throws Exception {
		FxTestSupport.onFx(() -> view.loadNewPageByPath(page.getPath()));
		FxTestSupport.onFx(() -> model.getMenu(new GridLocation(2, 1)).fire());
		waitFor("the premade button wizard opens", 20000, () -> Window.getWindows().stream().anyMatch(w -> w instanceof AddPremadeButtonWizardStage));
		return FxTestSupport.onFx(() -> {
			Window wizard = Window.getWindows().stream().filter(w -> w instanceof AddPremadeButtonWizardStage).findFirst().get();
			VBox firstTheme = find(wizard.getScene().getRoot(), VBox.class, n -> ((VBox) n).getOnMouseClicked() != null);
			firstTheme.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
					true, false, false, true, false, false, null));
			return wizard;
		});
	}

	@Test
	void anOccupiedCellIsOnlyOverwrittenWhenTheUserAgrees() throws Exception {
		TemplatePage page = Flows.page("", "Busy" + tag);
		page.getTouchObject(1, 1).setTitle("mine");
		JSONObject template = new JSONObject().put("T", "theirs").put("A", new JSONArray());

		CompletableFuture<Boolean> declined = startOnFx(() -> page.addButtonFromTemplate(template, new GridLocation(1, 1)));
		press("No");
		assertFalse(declined.get(20, TimeUnit.SECONDS));
		assertEquals("mine", page.getTouchObject(1, 1).getTitle());

		String oldId = page.getTouchObject(1, 1).getId();
		CompletableFuture<Boolean> agreed = startOnFx(() -> page.addButtonFromTemplate(template, new GridLocation(1, 1)));
		press("Yes");
		assertTrue(agreed.get(20, TimeUnit.SECONDS));
		assertEquals("theirs", page.getTouchObject(1, 1).getTitle());
		assertFalse(oldId.equals(page.getTouchObject(1, 1).getId()), "the new button gets its own id");
	}
}
