/*
 * Icon packs: the bundled packs are unpacked into the icon packs folder, and an imported .tpi is
 * unpacked under its own name (a free one when taken), each zip subfolder becoming a sibling pack
 * that is dropped when it holds fewer than four entries, and entries pointing outside the icon
 * packs folder are not written.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.api.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IconPacksTest {

	/** The bundled pack archives Api.createDefaultIconPacks unpacks. */
	private static final String[] BUNDLED = { "/resources/tpe_classics.tpi", "/resources/tpe_photoedit.tpi",
			"/resources/iconpacks/tpe_videoedit.tpi", "/resources/iconpacks/tpe_gaming.tpi",
			"/resources/iconpacks/tpe_homeautomation.tpi", "/resources/iconpacks/tpe_streaming.tpi" };

	private final String tag = Long.toString(System.nanoTime(), 36);
	@TempDir
	File dir;

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	/** Names of the files in a bundled archive. */
	private static List<String> entries(String resource) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(IconPacksTest.class.getResourceAsStream(resource))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				names.add(e.getName());
			}
		}
		return names;
	}

	/** The pack folder holding every file of the archive, or null. */
	private static File unpacked(List<String> names) {
		File[] folders = new File(Api.getIconPacksDir()).listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			if (names.stream().allMatch(n -> new File(folder, n).isFile())) {
				return folder;
			}
		}
		return null;
	}

	@Test
	void theBundledPacksAreUnpacked() throws Exception {
		for (String resource : BUNDLED) {
			File earlier = unpacked(entries(resource));
			if (earlier != null) {
				FileUtils.deleteDirectory(earlier);
			}
		}

		Api.createDefaultIconPacks();

		for (String resource : BUNDLED) {
			List<String> names = entries(resource);
			assertTrue(names.contains("info.txt"), resource);
			assertNotNull(unpacked(names), resource + " is unpacked into a pack folder");
		}
	}

	private File tpi(String name, String... entries) throws Exception {
		File file = new File(dir, name + ".tpi");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return file;
	}

	@Test
	void anImportedPackIsUnpackedUnderAFreeNameWithItsSubfoldersAsSiblings() throws Exception {
		String pack = "Pack" + tag;
		File file = tpi(pack, "info.txt", "a.png", "b.png", "c.png", "Blue/1.png", "Blue/2.png", "Blue/3.png", "Blue/4.png",
				"Tiny/1.png", "../../../escape" + tag + ".png");
		File packs = new File(Api.getIconPacksDir());

		// as the quick-actions menu does once a file is chosen
		File opened = FxTestSupport.onFx(() -> Tools.importIconPackByFile(file));

		File main = new File(packs, pack);
		assertEquals("a.png", Files.readString(new File(main, "a.png").toPath()));
		assertTrue(new File(main, "info.txt").isFile());
		File blue = new File(packs, pack + " - Blue");
		assertEquals(blue.getCanonicalFile(), opened.getCanonicalFile());
		assertEquals("Blue/4.png", Files.readString(new File(blue, "4.png").toPath()));
		assertFalse(new File(packs, pack + " - Tiny").exists(), "a subfolder with fewer than four icons is dropped");
		assertFalse(new File(Api.getBaseDataDir(), "escape" + tag + ".png").exists());

		FxTestSupport.onFx(() -> Tools.importIconPackByFile(file));
		assertTrue(new File(packs, pack + "0" + File.separator + "a.png").isFile(), "a second import gets a free name");
	}
}
