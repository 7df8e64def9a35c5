/*
 * File actions: write, append and read a file through a button, manage files and folders, edit
 * lines, the file If, and what happens with a missing file or a bad line number. Each button is
 * saved on a page and loaded back before it runs on the flow thread.
 */
package app.categories.fileio.actions;

import static app.core.api.Flows.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.utilities.Pref;
import app.section.MainWindowFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileActionsTest {

	static {
		FxTestSupport.startFx();
	}

	private static final String NL = System.lineSeparator();

	@TempDir
	File dir;

	@Test
	void writeAppendAndReadAFileIntoValues() throws Exception {
		File file = new File(dir, "notes.txt");
		Files.writeString(file.toPath(), "old content");
		Flows.value("fileio_content", "");

		FileContentsToStateAction read = new FileContentsToStateAction();
		read.setFilePath(file.getAbsolutePath());
		read.setId("fileio_content");
		BaseAction count = data("FILEIO_FILE_LINE_COUNT", "kF", file.getAbsolutePath(), "kS", Flows.value("fileio_count", "").getJson().toString());
		BaseAction line = data("FILEIO_FILE_GET_LINE", "kF", file.getAbsolutePath(), "kS", Flows.value("fileio_line", "").getJson().toString(), "kC", "$local{nr}");

		LocalStates ls = new LocalStates();
		ls.add("$local{name}", "notes.txt");
		ls.add("$local{who}", "world");
		ls.add("$local{nr}", "2");
		Flows.saveLoadAndRun(ls, write(new File(dir, "$local{name}"), "Hello $local{who}"), Flows.append(file, "\\nsecond line"), read, count, line);

		assertEquals("Hello world" + NL + "second line", Files.readString(file.toPath()));
		assertEquals("Hello world" + NL + "second line", Flows.valueOf("fileio_content"));
		assertEquals("2", Flows.valueOf("fileio_count"));
		assertEquals("second line", Flows.valueOf("fileio_line"));
	}

	@Test
	void createCopyMoveRenameAndDeleteFilesAndFolders() throws Exception {
		File created = new File(dir, "new.txt");
		File copyDir = new File(dir, "copies");
		copyDir.mkdirs();
		File moveDir = new File(dir, "moved");
		File folder = new File(dir, "folder");

		Flows.saveLoadAndRun(null,
				data("CREATE_FILE_ACTION", "kF", created.getAbsolutePath()),
				write(created, "data"),
				data("FILEIO_FILE_COPY", "kS", created.getAbsolutePath(), "kD", copyDir.getAbsolutePath(), "kO", 0),
				data("FILEIO_FILE_COPY", "kS", created.getAbsolutePath(), "kD", new File(dir, "sub/deep/copy2.txt").getAbsolutePath(), "kO", 0),
				data("FILEIO_FILE_MOVE_TO_FOLDER", "kS", new File(copyDir, "new.txt").getAbsolutePath(), "kD", moveDir.getAbsolutePath()),
				data("FILEIO_FILE_RENAME", "kS", new File(moveDir, "new.txt").getAbsolutePath(), "kT", "renamed.txt"),
				data("FILEIO_FOLDER_COPY", "kS", moveDir.getAbsolutePath(), "kD", folder.getAbsolutePath()),
				data("FILEIO_FOLDER_RENAME", "kS", folder.getAbsolutePath(), "kT", "folder2"),
				deleteFile(created));

		assertFalse(created.exists());
		assertEquals("data", Files.readString(new File(dir, "sub/deep/copy2.txt").toPath()));
		assertFalse(new File(copyDir, "new.txt").exists());
		assertEquals("data", Files.readString(new File(moveDir, "renamed.txt").toPath()));
		assertFalse(folder.exists());
		assertEquals("data", Files.readString(new File(dir, "folder2/renamed.txt").toPath()));
	}

	@Test
	void insertReplaceAndRemoveLines() throws Exception {
		File file = new File(dir, "lines.txt");
		Files.writeString(file.toPath(), "one\ntwo\nthree\nfour\n");

		Flows.saveLoadAndRun(null,
				data("FILEIO_INSERT_REPLACE_LINE_IN_FILE_ACTION", "kO", 1, "kF", file.getAbsolutePath(), "kLN", "2", "kC", "inserted"),
				data("FILEIO_INSERT_REPLACE_LINE_IN_FILE_ACTION", "kO", 2, "kF", file.getAbsolutePath(), "kLN", "1", "kC", "ONE"),
				data("FILEIO_FILE_REMOVE_LINE", "kF", file.getAbsolutePath(), "kL1", "4", "kL2", "5"));

		assertEquals(List.of("ONE", "inserted", "two"), Files.readAllLines(file.toPath()));
	}

	@Test
	void missingFilesAndBadNumbersChangeNothing() throws Exception {
		File missing = new File(dir, "missing.txt");
		File existing = new File(dir, "existing.txt");
		Files.writeString(existing.toPath(), "keep\nme\n");
		File target = new File(dir, "target.txt");
		Files.writeString(target.toPath(), "target");
		Flows.value("fileio_bad", "unchanged");

		Flows.saveLoadAndRun(null,
				write(missing, "x"),
				Flows.append(missing, "x"),
				data("CREATE_FILE_ACTION", "kF", existing.getAbsolutePath()),
				data("FILEIO_FILE_COPY", "kS", existing.getAbsolutePath(), "kD", target.getAbsolutePath(), "kO", 0),
				data("FILEIO_FILE_COPY", "kS", missing.getAbsolutePath(), "kD", new File(dir, "c.txt").getAbsolutePath(), "kO", 1),
				data("FILEIO_FILE_GET_LINE", "kF", existing.getAbsolutePath(), "kS", Flows.value("fileio_bad", "unchanged").getJson().toString(), "kC", "two"),
				data("FILEIO_FILE_GET_LINE", "kF", existing.getAbsolutePath(), "kS", Flows.value("fileio_bad", "unchanged").getJson().toString(), "kC", "7"),
				data("FILEIO_INSERT_REPLACE_LINE_IN_FILE_ACTION", "kO", 2, "kF", existing.getAbsolutePath(), "kLN", "9", "kC", "x"),
				data("FILEIO_FILE_REMOVE_LINE", "kF", existing.getAbsolutePath(), "kL1", "x", "kL2", "1"),
				data("FILEIO_FILE_RENAME", "kS", existing.getAbsolutePath(), "kT", "target.txt"),
				deleteFile(missing));

		assertFalse(missing.exists());
		assertFalse(new File(dir, "c.txt").exists());
		assertEquals("keep\nme\n", Files.readString(existing.toPath()));
		assertEquals("target", Files.readString(target.toPath()));
		assertEquals("unchanged", Flows.valueOf("fileio_bad"));

		// copying onto an existing file replaces it only with overwrite on
		Flows.saveLoadAndRun(null, data("FILEIO_FILE_COPY", "kS", existing.getAbsolutePath(), "kD", target.getAbsolutePath(), "kO", 1));
		assertEquals("keep\nme\n", Files.readString(target.toPath()));
	}

	@Test
	void fileIfChecksThatTheFileExists() throws Exception {
		Files.writeString(new File(dir, "status.txt").toPath(), "");
		LocalStates ls = new LocalStates();
		ls.add("$local{word}", "status");

		assertTrue(fileIf(new File(dir, "$local{word}.txt")).evaluate(ls));
		assertFalse(fileIf(new File(dir, "none.txt")).evaluate(ls));
	}

	@Test
	void editingAFilePathWithADollarSignInItsRowKeepsTheSign() throws Exception {
		boolean tags = Pref.get().shouldShowCodesAsTags();
		Pref.get().setShowCodesAsTags(true);
		try {
			File file = new File(dir, "share$" + File.separator + "old.txt");
			DeleteFileAction delete = deleteFile(file);
			FxTestSupport.onFx(() -> {
				TextField last = MainWindowFixture.find(delete.getActionLayout(10, 0, 0, 10, 10), TextField.class,
						n -> ((TextField) n).getText().endsWith("old.txt"));
				last.appendText("x");
			});
			assertEquals(file.getAbsolutePath() + "x", delete.getFilePath(null));
		} finally {
			Pref.get().setShowCodesAsTags(tags);
		}
	}

	// ---- building blocks

	private static IfFileAction fileIf(File file) {
		IfFileAction action = new IfFileAction();
		action.setFilePath(file.getAbsolutePath());
		return (IfFileAction) Flows.saveAndLoad(action).get(0);
	}

	private static WriteToFileAction write(File file, String text) {
		WriteToFileAction a = new WriteToFileAction();
		a.setFilePath(file.getAbsolutePath());
		a.setTextValue(text);
		return a;
	}

	private static DeleteFileAction deleteFile(File file) {
		DeleteFileAction a = new DeleteFileAction();
		a.setFilePath(file.getAbsolutePath());
		return a;
	}
}
