/*
 * The file event on a button of the page a phone shows: showing the page starts watching the file,
 * and writing the file runs the actions after the event. The watcher service and the state-change
 * service are started as the program starts them.
 */
package app.categories.fileio.events;

import app.FxTestSupport;
import app.categories.fileio.actions.AppendToFileAction;
import app.core.api.Flows;
import app.core.api.TestPhone;
import app.core.filewatcher.FileWatcherManager;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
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
		TemplatePage page = Flows.savePage("FileEvent");
		TouchObject button = new TouchObject();
		OnFileChangesEvent event = new OnFileChangesEvent();
		event.setFilePath(watched.getAbsolutePath());
		button.addEvent(event);
		AppendToFileAction append = new AppendToFileAction();
		append.setFilePath(trace.getAbsolutePath());
		append.setTextValue("changed;");
		button.addEvent(append);
		page.updateTouchObject(0, 0, button);
		page.save();
		PageManager.get().reloadPage(page.getPath());

		FileWatcherManager.get();
		HandleStateChangesService service = new HandleStateChangesService();
		service.start();
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			// the watch starts on its own thread once the page is shown, so write until it is seen
			long end = System.currentTimeMillis() + 10000;
			for (int n = 0; !read(trace).startsWith("changed;"); n++) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the file event did not run");
				}
				Files.writeString(watched.toPath(), "change " + n);
				Thread.sleep(150);
			}
		} finally {
			service.kill();
		}
	}

	private static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}
}
