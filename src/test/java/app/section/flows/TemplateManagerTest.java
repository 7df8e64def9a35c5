/*
 * Jobs of the Flows tab: a flow is added and stored encrypted in flows.dat, flows move between
 * folders and are deleted, and a flow marked as file flow is listed in the preferences. A button
 * running a saved flow, and one running a flow that is gone, are tested with the action
 * (ExecuteFlowTemplateActionTest).
 */
package app.section.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.flows.FlowStructureModel;
import app.utils.CryptoUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateManagerTest {

	@BeforeAll
	static void startToolkit() {
		FxTestSupport.startFx();
	}

	private final String tag = Long.toString(System.nanoTime(), 36);
	@TempDir
	File dir;
	private File out;

	@BeforeEach
	void emptyOutput() throws Exception {
		out = new File(dir, "out.txt");
		Files.writeString(out.toPath(), "");
	}

	private BaseAction append(String text) {
		return Flows.append(out, text);
	}

	/** Adds a flow the way the Flows tab does when its editor is saved. */
	private FlowTemplate addFlow(String name, List<BaseAction> actions, String folder) {
		FlowTemplate model = new FlowTemplate();
		model.setFlow(new ArrayList<>(actions));
		model.setId(2000000 + new Random().nextInt(1000000));
		model.setName(name + " " + tag);
		TemplateManager.get().addAndSave(model, folder);
		return model;
	}

	private static FlowStructureModel storedFlows() throws Exception {
		String stored = Files.readString(TemplateManager.FLOWS_DATAFILE_PATH, StandardCharsets.UTF_8);
		FlowStructureModel root = new FlowStructureModel();
		root.loadFromJsonObject(new JSONObject(CryptoUtils.decrypt(stored)));
		return root;
	}

	@Test
	void anAddedFlowIsStoredEncrypted() throws Exception {
		FlowTemplate flow = addFlow("Stored", List.of(append("before;"), append("after;")), "");

		FlowTemplate stored = storedFlows().getFlowById(flow.getId());
		assertEquals("Stored " + tag, stored.getName());
		assertEquals(2, stored.getFlow().size());
		assertFalse(Files.readString(TemplateManager.FLOWS_DATAFILE_PATH).contains("Stored " + tag), "flows.dat is not plain text");
	}

	@Test
	void aDeletedFlowIsGoneFromDisk() throws Exception {
		FlowTemplate flow = addFlow("Gone", List.of(append("ran;")), "");
		FlowStructureModel model = new FlowStructureModel();
		model.setFlow(flow);

		TemplateManager.get().deleteFlowModel(model);

		assertNull(TemplateManager.get().getFlowById(flow.getId()));
		assertNull(storedFlows().getFlowById(flow.getId()));
	}

	@Test
	void flowsMoveBetweenFolders() throws Exception {
		String folder = "Group" + tag;
		TemplateManager.get().addFolder("", folder);
		FlowTemplate flow = addFlow("Filed", List.of(append("x")), "/" + folder);
		assertNotNull(storedFlows().findByPath("/" + folder).getFlowById(flow.getId()));

		FlowStructureModel node = null;
		for (FlowStructureModel child : TemplateManager.get().getRoot().findByPath("/" + folder).getChildren()) {
			if (child.getFlow() != null && child.getFlow().getId() == flow.getId()) {
				node = child;
			}
		}
		TemplateManager.get().moveToFolder(node, "/" + folder, "");

		assertNull(storedFlows().findByPath("/" + folder).getFlowById(flow.getId()));
		assertNotNull(storedFlows().getFlowById(flow.getId()));
	}

	@Test
	void aFileFlowIsListedUntilRemoved() throws Exception {
		FlowTemplate flow = addFlow("Files", List.of(append("x")), "");

		assertEquals(0, FileFlow.addFlow("" + flow.getId(), flow));
		assertTrue(FileFlow.isFileFlow("" + flow.getId()));
		FileFlow.removeFlow("" + flow.getId());
		assertFalse(FileFlow.isFileFlow("" + flow.getId()));
	}
}
