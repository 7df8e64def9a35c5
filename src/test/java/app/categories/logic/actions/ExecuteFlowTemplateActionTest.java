/*
 * Running a saved flow from a button: the flow's actions run in place, before the button's next
 * action, with the button's local values; a flow id that no longer exists is passed over.
 */
package app.categories.logic.actions;

import static app.core.api.Flows.append;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.TestPhone;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.flows.FlowStructureModel;
import app.core.objects.TemplatePage;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExecuteFlowTemplateActionTest {

	@TempDir
	File dir;

	@Test
	void aButtonRunsASavedFlowInPlace() throws Exception {
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		ArrayList<BaseAction> steps = new ArrayList<>();
		steps.add(append(trace, "flow $local{buttonColumn};"));
		int id = 800000 + ThreadLocalRandom.current().nextInt(100000);
		FlowTemplate flow = new FlowTemplate(id, "flow test " + id, steps);
		TemplateManager.get().addAndSave(flow, "");
		try {
			TemplatePage page = Flows.savePage("RunFlow",
					append(trace, "before;"), runFlow(id), runFlow(id + 1), append(trace, "after;"));
			try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
				phone.press(0, 0);
				FxTestSupport.waitFor("the button's last action", 10000, () -> Flows.read(trace).endsWith("after;"));
			}
			assertEquals("before;flow 0;after;", Flows.read(trace));
		} finally {
			FlowStructureModel model = new FlowStructureModel();
			model.setFlow(flow);
			TemplateManager.get().deleteFlowModel(model);
		}
	}

	private static ExecuteFlowTemplateAction runFlow(int id) {
		ExecuteFlowTemplateAction action = new ExecuteFlowTemplateAction();
		action.setFlowId(id);
		return action;
	}
}
