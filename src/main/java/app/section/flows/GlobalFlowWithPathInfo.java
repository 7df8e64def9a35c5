/*
 * Immutable pair of a flow template and its folder path, as returned by
 * TemplateManager.getFlowInfoById.
 */
package app.section.flows;

public class GlobalFlowWithPathInfo {

	public final FlowTemplate flow;
	public final String path;

	public GlobalFlowWithPathInfo(FlowTemplate flow, String path) {

		this.flow = flow;
		this.path = path;
	}

	public FlowTemplate getFlow() {
		return flow;
	}

	public String getPath() {
		return path;
	}

}
