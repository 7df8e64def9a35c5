/*
 * The Assets tab against the website stand-in: each gallery tab lists what the server offers
 * (pages and icon packs whose file is a plain .zip are left out, plug-ins only when they support
 * this system), an icon pack installed from its card lands in the icon packs folder, while a
 * download that fails tells the user and installs nothing, a downloaded plug-in package closes its
 * download window and leaves no file, and a page installed from its card goes through the page
 * import wizard into the pages.
 */
package app.section.assets;

import static app.section.MainWindowFixture.find;
import static app.section.MainWindowFixture.putOnWebsite;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.MainJavaFXApp;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.ApiUtils;
import app.core.api.Flows;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.objects.IconPackInfo;
import app.frames.EditorWindows;
import app.frames.Messages;
import app.section.MainWindowFixture;
import app.section.pages.exportimport.ImportPagesWizardStage;
import app.utils.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class AssetsMarketViewTest {

	private static final String tag = Long.toString(System.nanoTime(), 36);
	private static AssetsMarketView view;
	private static TabPane tabs;

	@BeforeAll
	static void openGallery() throws Exception {
		String os = OSUtils.getCurrentOsCodeThreeLetters();
		String otherSystems = String.join(",", List.of("win", "mac", "lin").stream().filter(s -> !s.equals(os)).toList());
		putOnWebsite("assetsdb/pages/Cozy-" + tag + ".tpz", "page");
		putOnWebsite("assetsdb/pages/Cozy-" + tag + ".tpz.properties", "author=Deck &amp; Co\ndescription=A calm layout\n");
		putOnWebsite("assetsdb/pages/Legacy-" + tag + ".zip", "old format");
		putOnWebsite("assetsdb/plugins/Everywhere-" + tag + ".tpp", "plugin");
		putOnWebsite("assetsdb/plugins/Everywhere-" + tag + ".tpp.properties", "supportsOS=win,mac,lin\n");
		putOnWebsite("assetsdb/plugins/Elsewhere-" + tag + ".tpp", "plugin");
		putOnWebsite("assetsdb/plugins/Elsewhere-" + tag + ".tpp.properties", "supportsOS=" + otherSystems + "\n");
		putOnWebsite("assetsdb/iconpacks/Neon-" + tag + ".tpi", iconPack("Neon-" + tag));
		putOnWebsite("assetsdb/iconpacks/Gone-" + tag + ".tpi", iconPack("Gone-" + tag));

		view = FxTestSupport.onFx(() -> new AssetsMarketView());
		tabs = FxTestSupport.onFx(() -> find(view, TabPane.class, n -> true));
		// The first tab loads when the view is built; let that load land before switching tabs.
		showTab(0, List.of("Cozy-" + tag));
	}

	@AfterAll
	static void closeGallery() throws Exception {
		FxTestSupport.onFx(() -> view.cleanup());
	}

	/** Selects a gallery tab and waits until its cards are the expected ones (or 20 s pass). */
	private static void showTab(int index, List<String> expected) throws Exception {
		FxTestSupport.onFx(() -> tabs.getSelectionModel().select(index));
		FxTestSupport.waitFor("the cards " + expected, 20000, () -> titles(index).equals(expected));
	}

	private static List<String> titles(int index) throws Exception {
		return FxTestSupport.onFx(() -> {
			List<String> result = new ArrayList<>();
			if (tabs.getTabs().get(index).getContent() instanceof ScrollPane) {
				VBox list = (VBox) ((ScrollPane) tabs.getTabs().get(index).getContent()).getContent();
				for (Node card : list.getChildren()) {
					result.add(find(card, Label.class, n -> true).getText());
				}
			}
			return result;
		});
	}

	private static Button cardButton(int tab, String title, String text) throws Exception {
		return FxTestSupport.onFx(() -> {
			VBox list = (VBox) ((ScrollPane) tabs.getTabs().get(tab).getContent()).getContent();
			for (Node card : list.getChildren()) {
				if (title.equals(find(card, Label.class, n -> true).getText())) {
					return find(card, Button.class, n -> text.equals(((Button) n).getText()));
				}
			}
			return null;
		});
	}

	private static byte[] iconPack(String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("info.txt"));
			zip.write(("name=" + name + "\nauthor=Gallery\n").getBytes(StandardCharsets.UTF_8));
			for (int i = 1; i <= 4; i++) {
				zip.putNextEntry(new ZipEntry("icon" + i + ".png"));
				zip.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', (byte) i });
			}
		}
		return bytes.toByteArray();
	}

	private static File installedPack(String name) {
		File[] folders = new File(Api.getIconPacksDir()).listFiles(File::isDirectory);
		if (folders != null) {
			for (File folder : folders) {
				File info = new File(folder, "info.txt");
				if (info.isFile() && name.equals(IconPackInfo.getIconPackInfoFromFile(info).name)) {
					return folder;
				}
			}
		}
		return null;
	}

	@Test
	void eachTabListsWhatTheServerOffersForThisSystem() throws Exception {
		// a plug-in shows only when it supports this system
		showTab(1, List.of("Everywhere-" + tag));
		assertNotNull(cardButton(1, "Everywhere-" + tag, Messages.getString("General.get_support")));

		// a page whose file is a plain .zip is left out
		showTab(0, List.of("Cozy-" + tag));
		assertTrue(FxTestSupport.onFx(() -> find(view, Label.class, n -> "by Deck & Co".equals(((Label) n).getText())) != null
				&& find(view, Label.class, n -> "A calm layout".equals(((Label) n).getText())) != null));
		assertNotNull(cardButton(0, "Cozy-" + tag, Messages.getString("AssetItemView.label_install")));
	}

	@Test
	void anIconPackFromTheGalleryIsInstalledAndAFailedDownloadInstallsNothing() throws Exception {
		String pack = "Neon-" + tag;
		showTab(2, List.of("Gone-" + tag, pack));
		File folder = null;
		try {
			Button install = cardButton(2, pack, Messages.getString("AssetItemView.label_install"));
			FxTestSupport.startOnFx(() -> {
				install.fire();
				return null;
			});
			MainWindowFixture.press("Yes");
			FxTestSupport.waitFor("the icon pack to be installed", 20000, () -> installedPack(pack) != null
					&& installedPack(pack).list().length == 5);
			folder = installedPack(pack);
			assertEquals(new File(Api.getIconPacksDir()), folder.getParentFile());
			assertTrue(new File(folder, "icon4.png").isFile());
			FxTestSupport.waitFor("the download window to close", 20000, () -> !downloadWindowShowing());
			assertFalse(new File(Api.getBaseDir(), "asset.tmp").exists(), "the downloaded file is removed");

			// The server no longer has the second pack when it is asked for it.
			putOnWebsite("assetsdb/iconpacks/Gone-" + tag + ".tpi", (String) null);
			Button gone = cardButton(2, "Gone-" + tag, Messages.getString("AssetItemView.label_install"));
			FxTestSupport.startOnFx(() -> {
				gone.fire();
				return null;
			});
			MainWindowFixture.press("Yes");
			FxTestSupport.waitFor("the error to show", 20000, () -> errorShowing());
			FxTestSupport.waitFor("the download window to close", 20000, () -> !downloadWindowShowing());
			assertEquals(null, installedPack("Gone-" + tag));
		} finally {
			FileUtils.deleteQuietly(folder);
		}
	}

	@Test
	void aDownloadedPluginPackageClosesItsWindowAndLeavesNoFile() throws Exception {
		String url = MainJavaFXApp.touchPortalUrl + "/assetsdb/plugins/Everywhere-" + tag + ".tpp";
		FxTestSupport.onFx(() -> {
			new DownloadAssetStage(url, "Everywhere-" + tag, 6, "").show();
			return null;
		});
		FxTestSupport.waitFor("the download window to close", 20000, () -> !downloadWindowShowing());
		assertFalse(new File(Api.getBaseDir(), "asset.tmp").exists(), "the downloaded file is removed");
	}

	@Test
	void aPageFromTheGalleryGoesThroughTheImportWizardIntoThePages() throws Exception {
		String name = "Home" + tag;
		TemplatePage source = Flows.page("", "Src" + tag);
		source.getTouchObject(2, 1).setTitle("from the gallery");
		putOnWebsite("assetsdb/pages/" + name + ".tpz", Files.readAllBytes(ApiUtils.exportPage(source.toJson(), name).getExportedFile().toPath()));
		try {
			showTab(1, List.of("Everywhere-" + tag));
			showTab(0, List.of("Cozy-" + tag, name));
			Button install = cardButton(0, name, Messages.getString("AssetItemView.label_install"));
			FxTestSupport.startOnFx(() -> {
				install.fire();
				return null;
			});
			MainWindowFixture.press("Yes");
			ImportPagesWizardStage wizard = EditorWindows.awaitShowing(ImportPagesWizardStage.class);
			FxTestSupport.waitFor("the page in the wizard", 20000, () -> FxTestSupport.onFx(() -> {
				TreeView<?> tree = find(wizard.getScene().getRoot(), TreeView.class, n -> true);
				return tree.getRoot() != null && !tree.getRoot().getChildren().isEmpty();
			}));
			FxTestSupport.onFx(() -> find(wizard.getScene().getRoot(), Button.class, n -> n.getStyleClass().contains("primaryButton")).fire());
			MainWindowFixture.press("OK");
			MainWindowFixture.press("No");

			String path = File.separator + name + ".tml";
			FxTestSupport.waitFor("the page to be imported", 20000, () -> PageManager.get().getPage(path) != null);
			assertEquals("from the gallery", PageManager.get().getPage(path).getTouchObject(2, 1).getTitle());
			assertTrue(new File(Api.getPagesDir() + path).isFile());
		} finally {
			putOnWebsite("assetsdb/pages/" + name + ".tpz", (String) null);
		}
	}

	private static boolean downloadWindowShowing() throws Exception {
		return FxTestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof DownloadAssetStage && w.isShowing()));
	}

	private static boolean errorShowing() throws Exception {
		return FxTestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof TpPopup && w.isShowing()
				&& find(w.getScene().getRoot(), Label.class, n -> ((Label) n).getText().startsWith("Could not download asset")) != null));
	}
}
