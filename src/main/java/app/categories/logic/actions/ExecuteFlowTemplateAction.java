/*
 * Stores a reference to a flow template by numeric id and, when run, looks the template up in
 * TemplateManager and runs its flow for the current page of either the given mobile connection or
 * the main connection. The id is the only payload beside the enabled flag. It is written to and
 * read from JSON under KEY_FLOW_ID. In the editor it is chosen through a drop-down that opens a
 * FlowSelectorStage, whose callback updates both the id and the drop-down text. Because the
 * template is looked up again on every run and display, a template removed after selection is
 * reported at those points rather than at load time.
 */
package app.categories.logic.actions;

import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.flows.stages.FlowSelectorStage;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.pages.PageManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ExecuteFlowTemplateAction extends BaseAction {

	private static final long serialVersionUID = 2564443539885130466L;

	/**
	 * Set of integer codes filled once by the static block below and shared by every instance of
	 * this class.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	public static final String TYPE = "EXECUTE_TEMPLATE_ACTION";
	private static final String PRETTY_TYPE = "Execute Template";
	public static final int THEME_COLOR_INDEX = 0;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_FLOW_ID = "kFI";

	/**
	 * -1 until a template is picked or loaded from JSON; every lookup passes it to TemplateManager
	 * unchanged, so the null branches below handle an id with no template.
	 */
	private int flowId = -1;
	private ComboBox<FlowTemplate> valueCombobox;
	/**
	 * Created anew by each uncached getActionLayout call and updated by the selector callback in
	 * showStateMenu, so the layout must be built before the menu can be shown.
	 */
	private DropDownMultiLevel stateControl = null;

	public ExecuteFlowTemplateAction() {
		super();
		setInfo("link_ref", "execute_flow");
	}

	@Override
	public void clearVisuals() {
		// Empties the items and drops the cell factory before releasing the reference, then lets
		// the base class clear its own visuals.
		if (valueCombobox != null) {
			valueCombobox.getItems().clear();
			valueCombobox.setCellFactory(null);
			valueCombobox = null;
		}
		super.clearVisuals();
	}

	@Override
	public void doAction(LocalStates localStates) {
		Logger.get().logError("Action Flow", "A flow should not be triggered directly. Button specific functionality may not function properly.");
		// Runs with no grid location, a false initial state and no mobile connection, so the page
		// falls back to the main connection's current page.
		doAction(null, false, localStates, null);
	}

	public void doAction(GridLocation loc, boolean initialBooleanState, LocalStates localStates, MobileConnection mobileConnection) {
		// The main connection's page path is the default; a non-null mobileConnection overrides
		// it, so the flow runs against that connection's page.
		String pageId = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
		if (mobileConnection != null) {
			pageId = mobileConnection.getCurrentPagePath();
		}
		String pageName = PageManager.get().getPageNameFromPath(pageId);

		// Resolved on each run rather than cached, so edits to the template apply to the next run
		// and a removed template lands in the error branch.
		FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
		if (flow != null) {
			ExecuteFlowThread thread = new ExecuteFlowThread(flow.getFlow(), pageId, loc, initialBooleanState, pageName, localStates, mobileConnection, pageId);
			thread.run(); // Runs synchronously on the calling thread.
		} else {
			Logger.get().logError("Actions", "Cannot run template flow with id " + flowId + " as it does not exist.");
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// Only type, enabled flag and flow id are written; fromJsonString reads back the last two
		// and ignores KEY_TYPE.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", ExecuteFlowTemplateAction.TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_FLOW_ID, flowId);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// Missing keys leave current values untouched, so a fresh instance keeps flowId -1.
		if (jsonObject.has(KEY_FLOW_ID)) {
			flowId = jsonObject.getInt(KEY_FLOW_ID);
		}
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		return "Executing flow: " + getUserDataString();
	}

	public int getFlowId() {
		return flowId;
	}

	public void setFlowId(int flowId) {
		this.flowId = flowId;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Example: flowId 7 with no matching template yields "Flow with id 7 (does not exist
		// anymore)", which toDetailedString prefixes with "Executing flow: ".
		FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
		if (flow == null) {
			return "Flow with id " + flowId + " (does not exist anymore)";
		}
		return flow.getName();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom, Hyperlink errorLabel, int level) {
		// The level is recorded even when the cached row is returned below, while the styling
		// arguments only take effect on the first build.
		setLevel(level);
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		// The row is built once; later calls return the same HBox for as long as line is non-null.
		if (line != null) {
			return line;
		}
		line = new HBox(0);
		Label ifPrefix = new Label(Messages.getString("ExecuteTemplateAction.prefix"));
		// Left corners take the caller's override radii and right corners stay square, so the
		// prefix joins the value container, whose right corners are rounded.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20"
				+ ";-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;"
				+ "-fx-text-fill: #ffffff;");

		FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
		stateControl = new DropDownMultiLevel(view -> {
			showStateMenu();
		});
		stateControl.setColor(colorSecond, color);
		// With no matching template, no text is set on the drop-down here.
		if (flow != null) {
			stateControl.setText(flow.getName());
		}

		// fit() is deferred with Platform.runLater, so it runs after the current FX work finishes
		// rather than during construction.
		Platform.runLater(() -> stateControl.fit());

		valueContainer.getChildren().add(stateControl);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	private void showStateMenu() {
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
		// Uses the same theme colours as this action; the callback stores the chosen flow's id and
		// shows its name, so the choice lives in flowId at once and reaches JSON on the next
		// toJson.
		FlowSelectorStage select = new FlowSelectorStage(400, 400, colorLight, colorDark, true, value -> {
			String prettyName = value.getFlow().getName();
			int id = value.getFlow().getId();
			setFlowId(id);
			stateControl.setText(prettyName);
		});
		// Positions the 400x400 stage relative to the drop-down; initOwner has to come before
		// show, since JavaFX rejects it on a stage that is already showing.
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	@Override
	public Node getToolBoxCore() {
		return new ToolboxBuilder(this).addVisibilityToggle().addDocsLinkIfPresent().build();
	}
}
