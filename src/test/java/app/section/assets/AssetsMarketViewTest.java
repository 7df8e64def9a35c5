/*
 * The Assets tab against the website stand-in: each gallery tab lists what the server offers
 * (pages and icon packs whose file is a plain .zip are left out, plug-ins only when they support
 * this system), and an icon pack installed from its card lands in the icon packs folder, while a
 * download that fails tells the user and installs nothing.
 */
package app.section.assets;

import static app.section.MainWindowFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.objects.IconPackInfo;
import app.core.update.UpdateServerStandIn;
import app.frames.Messages;
import app.section.MainWindowFixture;
import app.utils.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AssetsMarketViewTest {

	private static final String tag = Long.toString(System.nanoTime(), 36);
	private static UpdateServerStandIn server;
	private static AssetsMarketView view;
	private static TabPane tabs;

	@BeforeAll
	static void openGallery() throws Exception {
		MainWindowFixture.mainStage();
		server = UpdateServerStandIn.start();
		String os = OSUtils.getCurrentOsCodeThreeLetters();
		String otherSystems = String.join(",", List.of("win", "mac", "lin").stream().filter(s -> !s.equals(os)).toList());
		server.write("assetsdb/pages/Cozy-" + tag + ".tpz", "page");
		server.write("assetsdb/pages/Cozy-" + tag + ".tpz.properties", "author=Deck &amp; Co\ndescription=A calm layout\n");
		server.write("assetsdb/pages/Legacy-" + tag + ".zip", "old format");
		server.write("assetsdb/plugins/Everywhere-" + tag + ".tpp", "plugin");
		server.write("assetsdb/plugins/Everywhere-" + tag + ".tpp.properties", "supportsOS=win,mac,lin\n");
		server.write("assetsdb/plugins/Elsewhere-" + tag + ".tpp", "plugin");
		server.write("assetsdb/plugins/Elsewhere-" + tag + ".tpp.properties", "supportsOS=" + otherSystems + "\n");
		server.write("assetsdb/iconpacks/Neon-" + tag + ".tpi", iconPack("Neon-" + tag));
		server.write("assetsdb/iconpacks/Gone-" + tag + ".tpi", iconPack("Gone-" + tag));

		view = FxTestSupport.onFx(() -> new AssetsMarketView());
		tabs = FxTestSupport.onFx(() -> find(view, TabPane.class, n -> true));
		// The first tab loads when the view is built; let that load land before switching tabs.
		showTab(0, List.of("Cozy-" + tag));
	}

	@AfterAll
	static void stopServer() throws Exception {
		FxTestSupport.onFx(() -> view.cleanup());
		server.close();
	}

	@AfterEach
	void closeLeftWindows() throws Exception {
		MainWindowFixture.closePopups();
	}

	/** Selects a gallery tab and waits until its cards are the expected ones (or 20 s pass). */
	private static void showTab(int index, List<String> expected) throws Exception {
		FxTestSupport.onFx(() -> tabs.getSelectionModel().select(index));
		long end = System.currentTimeMillis() + 20000;
		while (!titles(index).equals(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(25);
		}
		assertEquals(expected, titles(index));
	}

	private static List<String> titles(int index) {
		try {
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
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
			MainWindowFixture.startOnFx(() -> {
				install.fire();
				return null;
			});
			MainWindowFixture.press("Yes");
			MainWindowFixture.waitUntil("the icon pack is installed", () -> installedPack(pack) != null
					&& installedPack(pack).list().length == 5);
			folder = installedPack(pack);
			assertEquals(new File(Api.getIconPacksDir()), folder.getParentFile());
			assertTrue(new File(folder, "icon4.png").isFile());
			MainWindowFixture.waitUntil("the download window closes", () -> !downloadWindowShowing());
			assertFalse(new File(Api.getBaseDir(), "asset.tmp").exists(), "the downloaded file is removed");

			// The server no longer has the second pack when it is asked for it.
			server.write("assetsdb/iconpacks/Gone-" + tag + ".tpi", (String) null);
			Button gone = cardButton(2, "Gone-" + tag, Messages.getString("AssetItemView.label_install"));
			MainWindowFixture.startOnFx(() -> {
				gone.fire();
				return null;
			});
			MainWindowFixture.press("Yes");
			MainWindowFixture.waitUntil("the error is shown", () -> errorShowing());
			MainWindowFixture.waitUntil("the download window closes", () -> !downloadWindowShowing());
			assertEquals(null, installedPack("Gone-" + tag));
		} finally {
			FileUtils.deleteQuietly(folder);
		}
	}

	private static boolean downloadWindowShowing() {
		try {
			return FxTestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof DownloadAssetStage && w.isShowing()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean errorShowing() {
		try {
			return FxTestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof TpPopup && w.isShowing()
					&& find(w.getScene().getRoot(), Label.class, n -> ((Label) n).getText().startsWith("Could not download asset")) != null));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
