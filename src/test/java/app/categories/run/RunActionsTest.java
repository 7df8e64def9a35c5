/*
 * Running programs on Linux: a bash script and a program started by the Start Application action,
 * with state placeholders in path and arguments, a .desktop shortcut, and the Close Application
 * action ending the program again. Only processes started here, marked with a unique name, are
 * looked for and ended.
 */
package app.categories.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import app.FxTestSupport;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.utils.OSUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RunActionsTest {

	static {
		FxTestSupport.startFx();
	}

	@TempDir
	File dir;

	@Test
	void scriptAndShortcutRunWithPlaceholdersResolved() throws Exception {
		assumeTrue(OSUtils.isLinuxOs());
		File script = new File(dir, "write.sh");
		Files.writeString(script.toPath(), "#!/bin/bash\necho \"$1-$2\" > \"$(dirname \"$0\")/out.txt\"\n");
		script.setExecutable(true);
		File touched = new File(dir, "touched.sh");
		Files.writeString(touched.toPath(), "#!/bin/bash\ntouch \"$(dirname \"$0\")/touched.txt\"\n");
		touched.setExecutable(true);
		File shortcut = new File(dir, "app.desktop");
		Files.writeString(shortcut.toPath(), "[Desktop Entry]\nName=Touch\nExec=" + touched.getAbsolutePath() + "\nType=Application\n");
		LocalStates ls = new LocalStates();
		ls.add("$local{dir}", dir.getAbsolutePath());
		ls.add("$local{word}", "world");

		Flows.saveLoadAndRun(ls,
				start(StartApplicationAction.TYPE_LINUX_SCRIPT, "$local{dir}/write.sh", "hello $local{word}", true),
				start(StartApplicationAction.TYPE_LINUX_SHORTCUT, "$local{dir}/app.desktop", "", false));

		assertEquals("hello-world\n", Files.readString(new File(dir, "out.txt").toPath()));
		FxTestSupport.waitFor("the shortcut's program to run", 10000, () -> new File(dir, "touched.txt").exists());
	}

	@Test
	void aShortcutWhoseExecHasArgumentsAndFieldCodesRuns() throws Exception {
		assumeTrue(OSUtils.isLinuxOs());
		File script = new File(dir, "mark.sh");
		Files.writeString(script.toPath(), "#!/bin/bash\necho \"$#:$1\" > \"$(dirname \"$0\")/marked.txt\"\n");
		script.setExecutable(true);
		File shortcut = new File(dir, "mark.desktop");
		Files.writeString(shortcut.toPath(), "[Desktop Entry]\nName=Mark\nExec=" + script.getAbsolutePath() + " first %U\nType=Application\n");

		Flows.saveLoadAndRun(null, start(StartApplicationAction.TYPE_LINUX_SHORTCUT, shortcut.getAbsolutePath(), "", false));

		FxTestSupport.waitFor("the shortcut's program to run with its argument", 10000, () -> Flows.read(new File(dir, "marked.txt")).equals("1:first\n"));
	}

	@Test
	void aStartedProgramIsClosedByName() throws Exception {
		assumeTrue(OSUtils.isLinuxOs());
		String marker = "runtest-" + UUID.randomUUID();
		File markerFile = new File(dir, marker);
		Files.writeString(markerFile.toPath(), "");
		try {
			Flows.saveLoadAndRun(null, start(StartApplicationAction.TYPE_LINUX_APPLICATION, "tail", "-f /dev/null " + markerFile.getAbsolutePath(), false));
			FxTestSupport.waitFor("the program to start", 10000, () -> find(marker).isPresent());

			Flows.saveLoadAndRun(null, Flows.data("WIN_CLOSE_APPLICATION", "kTC", marker, "kO", 1));

			FxTestSupport.waitFor("the program to end", 10000, () -> find(marker).isEmpty());
		} finally {
			find(marker).ifPresent(ProcessHandle::destroyForcibly);
		}
	}

	@Test
	void aWindowsAppsActionWithNoAppChosenLetsTheFlowGoOn() throws Exception {
		File file = new File(dir, "after.txt");
		Files.writeString(file.toPath(), "");

		Flows.runUnsaved(new RunWindowsAppsAction(), Flows.append(file, "ran"));

		assertEquals("ran", Files.readString(file.toPath()));
	}

	private static Optional<ProcessHandle> find(String marker) {
		return ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().map(c -> c.contains(marker)).orElse(false))
				.findFirst();
	}

	/** As the Run editor sets it up: the run type chosen in the menu, path, arguments and wait flag. */
	private static BaseAction start(int runType, String path, String arguments, boolean wait) {
		StartApplicationAction action = new StartApplicationAction();
		action.setRunType(runType);
		action.setApplicationPath(path);
		action.setCommandLine(arguments);
		action.setWaitForExecution(wait);
		return action;
	}
}
