/*
 * The flow runner: If/Else/EndIf marking (nested, mixed If kinds, missing EndIf), counted repeats
 * with their level states, folder iteration, Stop, disabled actions and the timer that hands the
 * rest of a flow to a new thread. Every list is saved on a page and loaded back before it runs, and
 * the order in which the steps ran is read from a file the steps append to.
 */
package app.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.logic.actions.models.IfActionLineModel;
import app.categories.fileio.actions.IterateFilesFromFolderEndAction;
import app.categories.timers.actions.TimerAction;
import app.core.api.actions.BaseAction;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.LocalStatesManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExecuteFlowThreadTest {

	static {
		FxTestSupport.startFx();
	}

	@TempDir
	File dir;
	File trace;

	@BeforeEach
	void setUp() throws Exception {
		trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
	}

	@Test
	void ifElseInsideRepeatDecidesAgainOnEveryPass() throws Exception {
		Flows.saveLoadAndRun(null,
				repeat("3"),
				ifRepeatLevel1Is("2"),
				append("B"),
				new LogicElseAction(),
				append("A"),
				new LogicEndIfAction(),
				new LogicRepeatAmountEndAction(),
				append("."));

		assertEquals("ABA.", trace());
	}

	@Test
	void nestedIfsMatchTheirOwnElseAndEndIfOfEitherKind() throws Exception {
		File flag = new File(dir, "flag.txt");
		Files.writeString(flag.toPath(), "on\n");
		LocalStates ls = new LocalStates();
		ls.add(LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_1.code, "1");

		// outer file If is false: its body, with an inner If/Else/EndIf, is passed over up to the
		// outer Else
		Flows.saveLoadAndRun(ls,
				ifFile(new File(dir, "none.txt")),
				ifRepeatLevel1Is("1"), append("x"), new LogicElseAction(), append("y"), new LogicEndIfAction(),
				new LogicElseAction(),
				append("Z"),
				new EndIfFileAction(),
				append("."));
		assertEquals("Z.", trace());

		// outer true, inner false: the inner Else runs, then the rest of the outer body; the outer
		// Else branch is skipped; a plain EndIf closes the file If
		Files.writeString(trace.toPath(), "");
		Flows.saveLoadAndRun(ls,
				ifFile(flag),
				ifRepeatLevel1Is("2"), append("x"), new LogicElseAction(), append("Y"), new LogicEndIfAction(),
				append("W"),
				new LogicElseAction(),
				append("z"),
				new LogicEndIfAction(),
				append("."));
		assertEquals("YW.", trace());

		// a false If without an EndIf skips everything after it
		Files.writeString(trace.toPath(), "");
		Flows.saveLoadAndRun(ls, append("a"), ifRepeatLevel1Is("9"), append("b"), append("c"));
		assertEquals("a", trace());
	}

	@Test
	void nestedRepeatsWriteTheirLevelStatesAndCountsComeFromPlaceholders() throws Exception {
		LocalStates ls = new LocalStates();
		ls.add("$local{times}", "2");
		Flows.saveLoadAndRun(ls,
				repeat("$local{times}"),
				repeat("2"),
				append("$local{repeatlevel1}$local{repeatlevel2} "),
				new LogicRepeatAmountEndAction(),
				new LogicRepeatAmountEndAction(),
				repeat("0"),
				append("never"),
				new LogicRepeatAmountEndAction(),
				append("end"));

		assertEquals("11 12 21 22 end", trace());
	}

	@Test
	void folderIterationRunsTheBodyPerFileAndSkipsAnEmptyFolder() throws Exception {
		File folder = new File(dir, "in");
		folder.mkdirs();
		Files.writeString(new File(folder, "a.txt").toPath(), "1");
		Files.writeString(new File(folder, "b.md").toPath(), "22");
		File empty = new File(dir, "empty");
		empty.mkdirs();

		Flows.saveLoadAndRun(null,
				iterate(folder),
				append("$local{FileItFileName}:$local{FileItFileExt}:$local{FileItFileSize};"),
				new IterateFilesFromFolderEndAction(),
				iterate(empty),
				append("never"),
				new IterateFilesFromFolderEndAction(),
				append("end"));

		String result = trace();
		// listFiles gives no fixed order
		boolean inOrder = result.equals("a.txt:txt:1;b.md:md:2;end");
		boolean reversed = result.equals("b.md:md:2;a.txt:txt:1;end");
		assertEquals(true, inOrder || reversed, result);
	}

	@Test
	void stopEndsTheFlowAndDisabledStepsAreSkipped() throws Exception {
		BaseAction disabled = append("B");
		disabled.setEnabled(false);
		AtomicInteger finished = new AtomicInteger();
		ArrayList<BaseAction> list = Flows.saveAndLoad(append("A"), disabled, new LogicStopButtonExecution(), append("C"));

		Flows.run(new ExecuteFlowThread(list, () -> finished.incrementAndGet(), new LocalStates()));

		assertEquals("A", trace());
		assertEquals(1, finished.get());
	}

	@Test
	void timersWaitInPlaceOrContinueTheRepeatOnANewThread() throws Exception {
		// the default system waits on the flow's thread; a bad time does not wait at all
		TimerAction wait = new TimerAction();
		wait.updateData("KEY_TIMER_VALUE", "$local{ms}");
		TimerAction bad = new TimerAction();
		bad.updateData("KEY_TIMER_VALUE", "soon");
		LocalStates ls = new LocalStates();
		ls.add("$local{ms}", "300");
		TemplatePage page = Flows.savePage("FlowEngine", append("A"), wait, append("B"), bad, append("C"));
		long start = System.nanoTime();
		Flows.press(page, ls);
		long tookMs = (System.nanoTime() - start) / 1000000;
		assertEquals("ABC", trace());
		assertEquals(true, tookMs >= 300, "waited " + tookMs + " ms");
		Files.writeString(trace.toPath(), "");

		TimerAction timer = new TimerAction();
		timer.updateData("kTS", TimerAction.TIMER_SYSTEM_EXPERIMENTAL);
		timer.updateData("KEY_TIMER_VALUE", "30");
		ArrayList<BaseAction> list = Flows.saveAndLoad(repeat("2"), append("A"), timer, append("B"),
				new LogicRepeatAmountEndAction(), append("."));
		// what the flow had written each time a thread reported the end
		List<String> ends = new CopyOnWriteArrayList<>();

		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ExecuteFlowThread first = new ExecuteFlowThread(list, () -> ends.add(trace()), new LocalStates());
		Flows.run(first);
		assertEquals(List.of(), ends, "the first thread hands over and does not report the end");

		// a continuation that hands over again would report before the last one runs B and the end
		FxTestSupport.waitFor("the flow to finish", 10000, () -> ends.stream().anyMatch(e -> e.endsWith(".")));
		assertEquals(List.of("ABAB."), ends);
		// the threads that waited for the timers end once they have handed over
		FxTestSupport.waitFor("the timer threads to end", 10000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));

		// inside a folder iteration the continuation must keep walking the same files
		File folder = new File(dir, "files");
		folder.mkdirs();
		Files.writeString(new File(folder, "one.txt").toPath(), "1");
		Files.writeString(new File(folder, "two.txt").toPath(), "2");
		Files.writeString(trace.toPath(), "");
		ArrayList<BaseAction> loop = Flows.saveAndLoad(iterate(folder), timer, append("$local{FileItFileName};"),
				new IterateFilesFromFolderEndAction(), append("."));
		AtomicInteger loopFinished = new AtomicInteger();
		Flows.run(new ExecuteFlowThread(loop, () -> loopFinished.incrementAndGet(), new LocalStates()));
		FxTestSupport.waitFor("the file loop to finish", 10000, () -> loopFinished.get() > 0);
		String result = trace();
		assertEquals(true, result.equals("one.txt;two.txt;.") || result.equals("two.txt;one.txt;."), result);
	}

	// ---- building blocks, as the editor makes them

	private String trace() {
		return Flows.read(trace);
	}

	private BaseAction append(String text) {
		return Flows.append(trace, text);
	}

	private static BaseAction repeat(String times) {
		return Flows.data("REPEAT_AMOUNT_ACTION", "kA", times);
	}

	private static LogicExtendedIfAction ifRepeatLevel1Is(String value) {
		LogicExtendedIfAction ifAction = new LogicExtendedIfAction();
		IfActionLineModel line = new IfActionLineModel();
		line.setDynamicVar(DynamicVarManager.get().getDynamicVarByCode(LocalStatesManager.LOCAL_STATE_REPEAT_LEVEL_1.code));
		line.setCompareId(0);
		line.setValue(value);
		ifAction.getLineModels().add(line);
		return ifAction;
	}

	private static IfFileAction ifFile(File file) {
		IfFileAction ifAction = new IfFileAction();
		ifAction.setFilePath(file.getAbsolutePath());
		return ifAction;
	}

	private static BaseAction iterate(File folder) {
		return Flows.data("FILEIO_ITERATE_FILES_ACTION", "kF", folder.getAbsolutePath(), "kINFC", 0);
	}
}
