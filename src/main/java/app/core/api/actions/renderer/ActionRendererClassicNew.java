/*
 * Builds the JavaFX nodes for one row of the classic action list. The row has coloured level
 * stripes on the left, the action's own views restyled on a gradient background, extra
 * current-state lines for extended if actions, and a toolbox wrapper that starts hidden.
 * renderAction is the entry point: it calls getActionLine, which asks the action for its views and
 * restyles them in place by node type. The helper methods mostly append to or replace each node's
 * inline style. Because styles are appended, running them again on the same nodes makes the style
 * strings longer, and the later declarations win.
 */
package app.core.api.actions.renderer;

import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.IterateFilesFromFolderAction;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.macos.HoldKeyPressMacOsAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.models.IfActionLineModel;
import app.categories.visuals.CommentAction;
import app.core.api.actions.ActionApi;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;
import app.core.objects.GridLocation;
import app.core.pages.PageManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.IntFieldWithTag;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.ValueSpinner;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.sdk.Plugin;
import app.sdk.PluginAction;
import app.sdk.Sdk;
import app.utils.ColorUtil;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class ActionRendererClassicNew extends ActionRendererInfo {

	/**
	 * Width of each level column. It holds a stripe SETTING_SIZE_LINE wide plus the 2 px right
	 * margin set on the stripe, so 12 + 2 = 14.
	 */
	private final int SETTING_SIZE_INDENT = 14;
	private final int SETTING_SIZE_INDICATOR = 50;
	private final int SETTING_SIZE_LINE = 12;
	/**
	 * Right margin placed after labels and controls inside an action line, so neighbouring
	 * elements in a row stay apart.
	 */
	private final int SETTING_ELEMENT_SPACING = 12;
	private final int ELEMENT_SPACING = 12;

	/**
	* Render the level indications (left side)
	*/
	@Override
	public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction, BaseAction currentAction, BaseAction nextAction) {
		// Gets one fixed-width StackPane for each level type of row listIndex. It stays empty when
		// levels is null or empty, so top-level rows get no stripes.
		HBox result = new HBox();

		if(levels != null && levels.size() > 0) {
			String color = "";
			String color2 = "";

			int cnt = 0;
			// Each entry picks the theme colour for one nesting level, from outermost to
			// innermost. A value of -1 uses a fixed colour instead of a theme colour.
			ArrayList<Integer> levelTypes = levels.get(listIndex).getLevelTypes();

			for(int type : levelTypes) {
				cnt++;
				StackPane part = new StackPane();
				part.setPrefWidth(SETTING_SIZE_INDENT);
				part.setMaxWidth(SETTING_SIZE_INDENT);
				part.setMinWidth(SETTING_SIZE_INDENT);
				result.getChildren().add(part);

				if(type == -1) {
					color = "#454545";
					color2 = "#454545";
				} else {
					color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
					color2 = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(type));
				}

				HBox downline = new HBox();
				part.getChildren().add(downline);

				// Only the innermost column can get a gradient. With levelTypes [2, 5], cnt
				// reaches 2 on the second column, so only the stripe for type 5 is checked. It
				// fades from the dark to the primary colour when the previous action opens a block
				// or is an event.
				if(cnt == levelTypes.size()) {
					// This is the last element of this link-up
					if(
						previousAction != null && (
							previousAction instanceof LogicIfAction ||
								previousAction instanceof LogicElseAction ||
                                previousAction instanceof LogicExtendedIfAction ||
								previousAction instanceof HoldKeyPressAction ||
								previousAction instanceof HoldKeyPressMacOsAction ||
								previousAction instanceof LogicRepeatAmountAction ||
								previousAction instanceof IterateFilesFromFolderAction ||
								previousAction instanceof IfFileAction ||
								previousAction.isEvent()
						)
					) {
						// Add gradient
						downline.setStyle("-fx-background-color: linear-gradient(to bottom, " + color2 + ", " + color + ");");
					} else {
						// Do not add gradient
						downline.setStyle("-fx-background-color: " + color + ";");
					}
				} else {
					downline.setStyle("-fx-background-color: " + color + ";");
				}

				downline.setPrefWidth(SETTING_SIZE_LINE);
				downline.setMaxWidth(SETTING_SIZE_LINE);
				downline.setMinWidth(SETTING_SIZE_LINE);

				// The 2 px right margin is what separates adjacent stripes inside their 14 px
				// columns.
				StackPane.setMargin(downline, new Insets(0, 2, 0, 0));

				// Auto height by binding the component height
				part.minHeightProperty().bind(cell.heightProperty());
				part.maxHeightProperty().bind(cell.heightProperty());
				part.prefHeightProperty().bind(cell.heightProperty());
			}
		}
		return result;
	}

	/**
	* Render the content of the action
	*/
	@Override
	public HBox renderAction(BaseAction action, String colorLight, String colorDark, ActionsTableView parent, ActionListVariant currentListVariant) {
		// Children are added in a fixed order: the action line (or its disabled form), then the
		// state lines for extended if actions, then the toolbox.
		HBox container = new HBox();
		HBox.setMargin(container, new Insets(0, 0, 0, 0));
		// The line is built even for a disabled action, because createDisabledLine takes its label
		// text from this node.
		Node actionLine = getActionLine(action, colorLight, colorDark, currentListVariant);

		// A disabled action shows only a text summary. The built actionLine is used for that text
		// but is not itself added to the row.
		if(action.isDisabled()) {
			container.getChildren().add(createDisabledLine(actionLine, action));
		} else {
			container.getChildren().add(actionLine);
		}

		// Special case (current state)
		if(action instanceof LogicExtendedIfAction) {
			container.getChildren().add(getCurrentStateLine(action, parent));
		}

		// A null toolbox means the row gets no toolbox wrapper at all.
		Node toolbox = action.getToolBoxCore();

		if(toolbox != null) {
			Node toolboxWrapper = getToolbox(action, toolbox, colorLight, colorDark);
			// The wrapper is handed to the action before hideToolboxWrapper is called, so the
			// toolbox is present in the row but starts hidden.
			action.setToolboxWrapper(toolboxWrapper);
			container.getChildren().add(toolboxWrapper);
			HBox.setMargin(toolboxWrapper, new Insets(2, 0, 2, 10));
			action.hideToolboxWrapper();
		}

		return container;
	}

	/**
	 * The corner radii mirror those in getActionLine, so a disabled row joins the level stripes
	 * the same way. CSS radius order is top-left, top-right, bottom-right, bottom-left, so a level
	 * start keeps its bottom-left corner square where the stripe continues.
	 */
	private Node createDisabledLine(Node actionLine, BaseAction action) {
		HBox result = new HBox();

		String css = "-fx-background-color: #454545;-fx-min-height: 36px;";

		if(BaseAction.isLevelStart(action)) {
			css += "-fx-background-radius: 5 5 5 0;";
		} else if(BaseAction.isLevelMid(action)) {
			css += "-fx-background-radius: 0 5 5 0;";
		} else if(BaseAction.isLevelEnd(action)) {
			css += "-fx-background-radius: 0 5 5 5;";
		} else {
			css += "-fx-background-radius: 5 5 5 5;";
		}
		result.setStyle(css);


		// For ordinary actions the text comes from ActionApi. Plugin actions replace it with the
		// plugin name and action name, or with "Plugin Action" when no plugin matches the id.
		String output = "[ DISABLED ] -" + ActionApi.getStringRepresentationOfActionNode(actionLine, action);

		if(action instanceof PluginAction) {
			Plugin plugin = Sdk.get().getPluginById(((PluginAction) action).getPluginId());
			if(plugin != null) {
				output = "[ DISABLED ] - " + plugin.getName() + " - " + ((PluginAction) action).getName();
			} else {
				output = "[ DISABLED ] - Plugin Action - " + ((PluginAction) action).getName();
			}
		}

		Label lbl = new Label(output);
		lbl.setStyle("-fx-text-fill: #ffffff;");
		HBox.setMargin(lbl, new Insets(12, 10, 0, 10));
		result.getChildren().add(lbl);
		return result;
	}

	/**
	 * Wraps the action's views in one background HBox and restyles each view according to its node
	 * type. Comment actions get a faint background and a 20 px top gap when outside any level.
	 * Other actions use the colorLight to colorDark gradient with a 36 px minimum height.
	 */
	private HBox getActionLine(BaseAction action, String colorLight, String colorDark, ActionListVariant currentListVariant) {

		ArrayList<Node> blocks = action.getActionLineViews(currentListVariant);

		HBox baseBackground = new HBox();
		String css = "";

		if(action instanceof CommentAction) {
			css = "-fx-background-color: rgba(255, 255, 255, .05);-fx-padding: 0 10 0 10;-fx-background-radius: 10 10 10 10;-fx-text-fill: #aaaaaa;";
		} else {
			css = "-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-min-height: 36px;";
		}

		// Only a level start gets a top margin and only a level end gets a bottom margin. Rows
		// inside a block therefore touch their neighbours and read as one shape next to the
		// stripe.
		if(BaseAction.isLevelStart(action)) {
			css += "-fx-background-radius: 5 5 5 0;";
			HBox.setMargin(baseBackground, new Insets(2, 0, 0, 0));
		} else if(BaseAction.isLevelMid(action)) {
			css += "-fx-background-radius: 0 5 5 0;";
			HBox.setMargin(baseBackground, new Insets(0, 0, 0, 0));
		} else if(BaseAction.isLevelEnd(action)) {
			css += "-fx-background-radius: 0 5 5 5;";
			HBox.setMargin(baseBackground, new Insets(0, 0, 2, 0));
		} else {
			// No levels
			if(action instanceof CommentAction) {
				css += "-fx-background-radius: 5 5 5 5;";
				HBox.setMargin(baseBackground, new Insets(20, 0, 2, 0));
			} else {
				css += "-fx-background-radius: 5 5 5 5;";
				HBox.setMargin(baseBackground, new Insets(2, 0, 2, 0));
			}
		}

		baseBackground.setStyle(css);
		baseBackground.setPadding(new Insets(0, 10, 0, 10));

		// These passes run before the per-block styling below. Later calls such as applyLabel
		// therefore append their own declarations after these, and win wherever the same property
		// is set again.
		if(action instanceof LogicExtendedIfAction) {
			// Special case
			setStyleForAllStackpanes(blocks, "-fx-padding: 0px 0px 0px 10px;");
			// Any node in the tree whose user data equals 255 gets a transparent background and a
			// 36 px preferred height.
			setStyleForControlWithUserTag(blocks, 255, "-fx-background-color: transparent; -fx-pref-height: 36px;");
			addStyleForAllLabels(blocks, "-fx-background-color: transparent;");
		}

		// For comment actions only VBox blocks are restyled and added to the background. Blocks of
		// any other type are left out of the line.
		if(action instanceof CommentAction) {
			for(Node block : blocks) {
				if(block instanceof VBox) {
					block.setStyle("");

					for(Node childNode : ((VBox) block).getChildren()) {
						if(childNode instanceof Label) {
							String currentStyle = childNode.getStyle();
							childNode.setStyle(currentStyle + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px;");
							VBox.setMargin(childNode, new Insets(0, 0, 0, 0));
						}
					}
					baseBackground.getChildren().add(block);
				}
			}
		} else {
			// Normal processing
			for(Node block : blocks) {
				if(block instanceof Label) {
					applyLabel(block);
					HBox.setMargin(block, new Insets(0, 6, 0, 0));
				} else if(block instanceof VBox) {
					ArrayList<Node> childs = new ArrayList<>();
					for(int i = 0; i < ((VBox) block).getChildren().size(); i++) {
						Node child = ((VBox) block).getChildren().get(i);
						childs.add(child);

						if(child instanceof Label) {
							applyLabel(child);
						} else if(child instanceof HBox) {
							processLine(child, colorLight, colorDark);
						} else if(child instanceof CheckBox) {
							block.setStyle("-fx-background-color: transparent;");
							HBox.setMargin(block, new Insets(3, 0, 4, 0));
							child.setStyle("-fx-background-color: transparent;");
							((CheckBox) child).setPadding(new Insets(2, 20, 0, 0));
						}
					}
				} else if(block instanceof StackPane) {
					block.setStyle("");
					HBox.setMargin(block, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));

					for(Node child : ((StackPane) block).getChildren()) {
						if(child instanceof TextField) {
							((TextField) child).setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + colorDark + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-min-width: 40px;" + "\t-fx-pref-height: 26px;" + "\t-fx-min-height: 26px;" + "\t-fx-max-height: 26px;");
						} else if(child instanceof ComboBox) {
							((ComboBox) child).setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + colorDark + ";" + "-fx-background-radius: 10 10 10 10;" + "\t-fx-pref-height: 26px;" + "\t-fx-min-height: 26px;" + "\t-fx-max-height: 26px;" + "-fx-min-width: 40px;" + "-fx-font-size: 13px;");
						} else if(child instanceof ColorPicker) {
							((ColorPicker) child).setStyle("-fx-background-color: " + colorDark + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0;" + "-fx-pref-height: 26px;" + "-fx-font-size: 13px;");
						} else if(child instanceof TextAreaWithTag) {
							((TextAreaWithTag) child).setColor(colorDark, colorLight);
						} else if(child instanceof DropDownMultiLevel) {
							((DropDownMultiLevel) child).setColor(colorDark, colorLight);
						} else if(child instanceof TextFieldWithButtonAndTag) {
							((TextFieldWithButtonAndTag) child).setColor(colorDark, colorLight);
						} else if(child instanceof TextFieldWithTag) {
							((TextFieldWithTag) child).setColor(colorDark, colorLight);
						} else if(child instanceof TextFieldWithButton) {
							((TextFieldWithButton) child).setColor(colorDark, colorLight);
						} else if(child instanceof ValueSpinner) {
							((ValueSpinner) child).setColor(colorDark, colorLight);
						} else if(child instanceof IntFieldWithTag) {
							((IntFieldWithTag) child).setColor(colorDark, colorLight);
						}
					}
				} else {
					// Any other block type has its style cleared and keeps a 6 px right margin,
					// the same as labels.
					block.setStyle("");
					HBox.setMargin(block, new Insets(0, 6, 0, 0));
				}
				baseBackground.getChildren().add(block);
			}
		}

		// This runs after the blocks are added and replaces the style of every label rather than
		// appending to it. It also walks nested Panes.
		if(action instanceof PluginAction) {
			// Plugin: extra label style for the block
			String lblStyle = "-fx-text-fill: #ffffff;-fx-background-color: transparent;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;";
			setStyleForAllLabels(blocks, lblStyle);
		}

		return baseBackground;
	}

	/**
	 * Restyles one HBox row from inside a VBox block: StackPanes go through applyControl and
	 * labels through applyLabel. Every child gets the same right margin, and a node that is not an
	 * HBox is left unchanged.
	 */
	private void processLine(Node node, String colorLight, String colorDark) {
		ArrayList<Node> childs = new ArrayList<>();

		if(node instanceof HBox) {
			for(int i = 0; i < ((HBox) node).getChildren().size(); i++) {
				Node child = ((HBox) node).getChildren().get(i);
				childs.add(child);

				if(child instanceof StackPane) {
					applyControl(child, colorLight, colorDark);
				} else if(child instanceof Label) {
					applyLabel(child);
				}

				HBox.setMargin(child, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));
			}
		}
	}

	/**
	 * Makes the StackPane transparent without padding and styles only its first child. A StackPane
	 * with no children still gets the transparent style and the margin.
	 */
	private void applyControl(Node node, String colorLight, String colorDark) {
		if(node instanceof StackPane) {
			String currentStyle = node.getStyle();
			node.setStyle(currentStyle + "-fx-background-color: transparent;-fx-padding: 0px;");

			if(((StackPane) node).getChildren().size() > 0) {
				Node child = ((StackPane) node).getChildren().get(0);

				if(child instanceof TextField) {
					applyTextField(child, colorLight, colorDark);
				} else if(child instanceof ComboBox) {
					applyCombobox(child, colorLight, colorDark);
				} else if(child instanceof Label) {
					applyLabel(child);
				}
			}

			HBox.setMargin(node, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));
		}
	}

	/**
	 * Replaces the ComboBox's whole inline style with a fixed 26 px height, the dark background
	 * and rounded corners.
	 */
	private void applyCombobox(Node node, String colorLight, String colorDark) {
		((ComboBox) node).setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + colorDark + ";" + "-fx-background-radius: 10 10 10 10;" + "\t-fx-pref-height: 26px;" + "\t-fx-min-height: 26px;" + "\t-fx-max-height: 26px;" + "-fx-min-width: 40px;" + "-fx-font-size: 13px;");
	}

	/**
	 * Same as applyCombobox but for a TextField, with identical sizing so fields and combo boxes
	 * line up.
	 */
	private void applyTextField(Node node, String colorLight, String colorDark) {
		((TextField) node).setStyle("-fx-text-fill: #ffffff;-fx-background-color: " + colorDark + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-min-width: 40px;" + "-fx-pref-height: 26px;" + "-fx-min-height: 26px;" + "-fx-max-height: 26px;" + "-fx-font-size: 13px;");
	}

	/**
	 * Appending keeps the declarations a caller set earlier. Where a property repeats, the later
	 * declaration here takes effect.
	 */
	private void applyLabel(Node node) {
		// Get current style (this way we keep extra info)
		String currentStyle = node.getStyle();
		node.setStyle(currentStyle + "-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-background-color: transparent;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px;");
	}

	/**
	 * Replaces the style of every label in the tree, but skips labels whose user data is 301.
	 * Recursion only follows Pane containers, so controls that are not Panes are not searched
	 * inside.
	 */
	private void setStyleForAllLabels(ArrayList<Node> blocks, String lblStyle) {
		for(Node block : blocks) {
			if(block instanceof Label) {
				Label lbl = (Label) block;
				if(lbl.getUserData() == null || (Integer) lbl.getUserData() != 301) {
					lbl.setStyle(lblStyle);
					HBox.setMargin(block, new Insets(0, SETTING_ELEMENT_SPACING, 0, 0));
				}
			}

			if(block instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<>();
				for(int i = 0; i < ((Pane) block).getChildren().size(); i++) {
					childs.add(((Pane) block).getChildren().get(i));
				}
				setStyleForAllLabels(childs, lblStyle);
			}
		}
	}

	@Override
	public HBox renderEventEnder(String colorLight, String colorDark, boolean isDisabled) {
		HBox ender = new HBox();
		ender.setStyle("-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: 0 0 10 10; -fx-pref-height: 18px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;-fx-pref-width: 100px;-fx-min-width: 100px;-fx-max-width: 100px;");
		VBox.setMargin(ender, new Insets(0, 0, 40, 0));
		return ender;
	}

	/**
	 * A StackPane is also a Pane, so it gets the style and is then searched for nested StackPanes
	 * as well. The style replaces the previous one rather than being appended.
	 */
	private void setStyleForAllStackpanes(ArrayList<Node> blocks, String lblStyle) {
		for(Node block : blocks) {
			if(block instanceof StackPane) {
				((StackPane) block).setStyle(lblStyle);
			}

			if(block instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<>();
				for(int i = 0; i < ((Pane) block).getChildren().size(); i++) {
					childs.add(((Pane) block).getChildren().get(i));
				}
				setStyleForAllStackpanes(childs, lblStyle);
			}
		}
	}

	/**
	 * Matches on user data anywhere in the tree, whatever the node type, and replaces that node's
	 * style. Nodes with null user data are skipped.
	 */
	private void setStyleForControlWithUserTag(ArrayList<Node> blocks, int tag, String controlCss) {
		for(Node block : blocks) {
			if(block.getUserData() != null) {
				int userData = (Integer) block.getUserData();
				if(userData == tag) {
					block.setStyle(controlCss);
				}
			}

			if(block instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<>();
				for(int i = 0; i < ((Pane) block).getChildren().size(); i++) {
					childs.add(((Pane) block).getChildren().get(i));
				}
				setStyleForControlWithUserTag(childs, tag, controlCss);
			}
		}
	}

	/**
	 * Unlike setStyleForAllLabels, this keeps each label's existing style and adds textStyle to
	 * the end.
	 */
	private void addStyleForAllLabels(ArrayList<Node> blocks, String textStyle) {
		for(Node block : blocks) {
			if(block instanceof Label) {
				((Label) block).setStyle(((Label) block).getStyle() + textStyle);
			}

			if(block instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<>();
				for(int i = 0; i < ((Pane) block).getChildren().size(); i++) {
					childs.add(((Pane) block).getChildren().get(i));
				}
				addStyleForAllLabels(childs, textStyle);
			}
		}
	}


	/**
	 * Builds one state row for each line model of the extended if action. What is shown depends on
	 * the window holding parent. A touch button stage passes its edit page id, button location and
	 * the touch object's initial boolean state. A flow editor passes nulls and false. Any other
	 * window shows no state information.
	 */
	private Node getCurrentStateLine(BaseAction action, ActionsTableView parent) {
		// Get the extended if action
		LogicExtendedIfAction extendedIfAction = (LogicExtendedIfAction) action;
		VBox result = new VBox();

		for(IfActionLineModel line : extendedIfAction.getLineModels()) {

			HBox stateLine = new HBox();
			stateLine.setStyle("-fx-min-height: 36px;-fx-text-fill: #ffffff;-fx-padding: 0px 0px 0px 20px;");

			// A line with no dynamic variable gets the no-state label and skips the window lookup
			// entirely.
			if(line.getDynamicVar() == null) {
				Label lbl = new Label(Messages.getString("General.no_state_information"));
				lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
				stateLine.getChildren().add(lbl);
				result.getChildren().add(stateLine);
				continue;
			}


			// Check the actual stage we are in at the moment
			Window w = parent.getScene().getWindow();

			if(w instanceof TouchButtonStage) {
				// Get current page and touchobject
				String pageId = ((TouchButtonStage) w).getEditPageId();
				GridLocation loc = ((TouchButtonStage) w).getEditButtonLocation();

				// Get inital boolean state
				boolean initial = false;
				// If the page or the touch object at that location is missing, the initial state
				// stays false.
				if(PageManager.get().getPage(pageId) != null) {
					if(PageManager.get().getPage(pageId).getTouchObject(loc) != null) {
						initial = PageManager.get().getPage(pageId).getTouchObject(loc).isInitialBooleanState();
					}
				}

				// Get the current state
				String currentState = "No state found...";
				// Only a String result counts as a state. Any other type, and the literal "No
				// state found..." compared case-insensitively, both end up as the no-state label.
				Object currentStateObj = line.getDynamicVar().getCurrentState(pageId, loc, initial, null);
				if(currentStateObj instanceof String) {
					currentState = (String) currentStateObj;
				}

				if(currentState.equalsIgnoreCase("No state found...")) {
					// No state found
					Label lbl = new Label(Messages.getString("General.no_state_information"));
					lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
					stateLine.getChildren().add(lbl);
				} else {
					// State found
					Label lbl = new Label(Messages.getString("General.current") + ": " + currentState);
					lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
					stateLine.getChildren().add(lbl);
				}
			} else if(w instanceof FlowEditorStage) {
				// Flow editor
				boolean initial = false;

				// Get the current state
				String currentState = "No state found...";
				// The flow editor has no page or button, so the lookup gets null for both together
				// with an initial state of false.
				Object currentStateObj = line.getDynamicVar().getCurrentState(null, null, initial, null);
				if(currentStateObj instanceof String) {
					currentState = (String) currentStateObj;
				}

				if(currentState.equalsIgnoreCase("No state found...")) {
					// No state found
					Label lbl = new Label(Messages.getString("General.no_state_information"));
					lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
					stateLine.getChildren().add(lbl);
				} else {
					// State found
					Label lbl = new Label(Messages.getString("General.current") + ": " + currentState);
					lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
					stateLine.getChildren().add(lbl);
				}
			} else {
				// Any other window
				Label lbl = new Label(Messages.getString("General.no_state_information"));
				lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;");
				stateLine.getChildren().add(lbl);
			}

			result.getChildren().add(stateLine);
		}

		return result;
	}

	/**
	 * Puts the toolbox into a 36 px high rounded container with the same gradient as the action
	 * line. Its fixed height keeps it the same height as a normal action row.
	 */
	private Node getToolbox(BaseAction action, Node toolbox, String colorLight, String colorDark) {

		HBox container = new HBox();

		String css;

		css = "-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-min-height: 36px;-fx-max-height: 36px;";

		css += "-fx-background-radius: 5 5 5 5;";
		HBox.setMargin(container, new Insets(2, 0, 2, 0));


		container.setStyle(css);
		container.setPadding(new Insets(0, 10, 0, 10));

		container.getChildren().add(toolbox);


		return container;
	}

}
