/*
 * Shared by the update and asset-gallery tests: runs the website stand-in
 * (stubs/update-server/UpdateServer.java) on a free port over a fresh folder, points the program's
 * website address at it for the test class and puts the old address back when closed. Tests shape
 * what the server knows by writing files into its folder (it reads them on every request).
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.integrations.obs.StandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

public final class UpdateServerStandIn implements AutoCloseable {

	private final StandIn process;
	private final File folder;
	private final String previousUrl;
	public final String url;

	private UpdateServerStandIn(StandIn process, File folder, String url) {
		this.process = process;
		this.folder = folder;
		this.url = url;
		this.previousUrl = MainJavaFXApp.touchPortalUrl;
		// What start() does with the websiteUrl setting; tests don't run start().
		MainJavaFXApp.touchPortalUrl = url;
	}

	public static UpdateServerStandIn start() throws Exception {
		File folder = Files.createTempDirectory("update-server").toFile();
		StandIn process = StandIn.start("stubs/update-server/UpdateServer.java", "0", folder.getAbsolutePath());
		String line = process.awaitLine("the update server to listen", 90000, l -> l.startsWith("listening on "));
		String url = line.substring("listening on ".length()).split(" ")[0];
		return new UpdateServerStandIn(process, folder, url);
	}

	/** Writes (or with null, deletes) a file in the server's folder, e.g. "updates/v2/data/release/controls.json". */
	public File write(String path, byte[] content) throws IOException {
		File file = new File(folder, path);
		if (content == null) {
			file.delete();
		} else {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content);
		}
		return file;
	}

	public File write(String path, String content) throws IOException {
		return write(path, content == null ? null : content.getBytes("UTF-8"));
	}

	public StandIn process() {
		return process;
	}

	@Override
	public void close() throws Exception {
		MainJavaFXApp.touchPortalUrl = previousUrl;
		process.close();
		FileUtils.deleteQuietly(folder);
	}
}
