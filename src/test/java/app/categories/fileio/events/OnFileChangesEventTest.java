/*
 * The file event on a button of the page a phone shows: showing the page starts watching the file,
 * and writing the file runs the actions after the event. The watcher service and the state-change
 * service are started as the program starts them.
 */
package app.categories.fileio.events;

import app.FxTestSupport;
import app.TestPhone;
import app.core.api.Flows;
import app.core.filewatcher.FileWatcherManager;
import app.core.objects.TemplatePage;
import app.core.states.HandleStateChangesService;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OnFileChangesEventTest {

	static {
		FxTestSupport.startFx();
	}

	@TempDir
	File dir;

	@Test
	void writingAWatchedFileRunsTheButtonsFileEvent() throws Exception {
		File watched = new File(dir, "watched.txt");
		Files.writeString(watched.toPath(), "first");
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		OnFileChangesEvent event = new OnFileChangesEvent();
		event.setFilePath(watched.getAbsolutePath());
		TemplatePage page = Flows.put(Flows.savePage("FileEvent"), 0, 0, Flows.events(event, Flows.append(trace, "changed;")));

		FileWatcherManager.get();
		HandleStateChangesService service = new HandleStateChangesService();
		service.start();
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			// the watch starts on its own thread once the page is shown, so write until it is seen
			int[] n = { 0 };
			FxTestSupport.waitFor("the file event", 10000, () -> {
				Files.writeString(watched.toPath(), "change " + n[0]++);
				Thread.sleep(150);
				return Flows.read(trace).startsWith("changed;");
			});
		} finally {
			service.kill();
		}
	}
}
