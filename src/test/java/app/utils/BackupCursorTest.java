/*
 * The manual backup from the main window: the wait cursor it puts on the main window while the
 * copy runs is taken off again when the backup is done.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.core.localevents.BackupDoneMessage;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;
import app.section.MainWindowFixture;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Cursor;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class BackupCursorTest {

	public static class DoneListener {
		final CompletableFuture<Void> done = new CompletableFuture<>();

		@Subscribe
		public void onDone(BackupDoneMessage msg) {
			done.complete(null);
		}
	}

	@Test
	void theMainWindowLosesTheWaitCursorWhenTheBackupIsDone() throws Exception {
		File backups = Files.createTempDirectory("backups").toFile();
		String previous = Pref.get().getBackupsPath();
		Pref.get().setBackupsPath(backups.getAbsolutePath());
		DoneListener listener = new DoneListener();
		PubSub.get().register(listener);
		try {
			FxTestSupport.onFx(() -> Tools.createBackup(MainStage.ref));
			listener.done.get(60, TimeUnit.SECONDS);

			assertEquals(Cursor.DEFAULT, FxTestSupport.onFx(() -> MainStage.ref.getScene().getCursor()));
		} finally {
			PubSub.get().unregister(listener);
			Pref.get().setBackupsPath(previous);
			FileUtils.deleteQuietly(backups);
		}
	}
}
