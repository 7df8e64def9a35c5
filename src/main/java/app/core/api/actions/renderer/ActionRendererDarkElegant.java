/*
 * Builds the JavaFX nodes for one row of the action list in a dark style. renderLevels draws the
 * indentation columns to the left of a row. renderAction puts together a category indicator, the
 * action's own line views and an optional hidden toolbox in one HBox. getActionLine picks a
 * styling branch by action type, and the private helpers walk Pane children recursively to set
 * inline CSS, margins and custom-control colors. Most helpers replace a node's inline style, while
 * applyControl, applyLabel and the comment styling append to it, so the order in which they run
 * decides which declarations end up on a node.
 */
package app.core.api.actions.renderer;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.IterateFilesFromFolderAction;
import app.categories.fileio.actions.IterateFilesFromFolderEndAction;
import app.categories.http.actions.HttpDeleteAction;
import app.categories.http.actions.HttpGetAction;
import app.categories.http.actions.HttpPatchAction;
import app.categories.http.actions.HttpPostAction;
import app.categories.http.actions.HttpPutAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.MouseClickAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.run.OpenFolderAction;
import app.categories.run.RunPowershellScriptAction;
import app.categories.timers.actions.TimerAction;
import app.categories.utility.actions.ActivateWindowAction;
import app.categories.utility.actions.ClipboardToValueAction;
import app.categories.utility.actions.CopyFileToClipboardAction;
import app.categories.utility.actions.CopyImageToClipboardAction;
import app.categories.utility.actions.KillApplicationAction;
import app.categories.utility.actions.SetClipboardContentAction;
import app.categories.utility.actions.WinLockComputerAction;
import app.categories.utility.actions.WinShutdownAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.CommentAction;
import app.core.api.actions.ActionApi;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.api.actions.EndEventAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;
import app.core.views.DropDownMultiLevel;
import app.core.views.IntFieldWithTag;
import app.core.views.Switch;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.core.views.ValueSpinner;
import app.sdk.Plugin;
import app.sdk.PluginAction;
import app.sdk.Sdk;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Keeps no per-row state: all fields are final constants, and every method either builds new nodes
 * or restyles the nodes an action hands over, so one instance can render any number of rows.
 */
public class ActionRendererDarkElegant extends ActionRendererInfo {

	/**
	 * Width in pixels of each indentation column created by renderLevels; two nesting levels give
	 * 2 * 40 = 80 px of indent before the row content.
	 */
	private final int SETTING_SIZE_INDENT = 40;
	/**
	 * Used both as the exact width of the icon category indicator and as the fixed min and max
	 * height of the toolbox wrapper.
	 */
	private final int SETTING_SIZE_INDICATOR = 50;
	/**
	 * Width of the vertical strip drawn inside each indentation column.
	 */
	private final int SETTING_SIZE_LINE = 4;
	/**
	 * Right margin placed after most labels and controls in an action line, so adjacent elements
	 * sit 12 px apart.
	 */
	private final int ELEMENT_SPACING = 12;

	/**
	 * Background of ordinary action lines, of the toolbox and of non-event icon indicators.
	 */
	private final String COLOR_CONTROL_ACCENT = "#252525";
	/**
	 * Background handed to inputs: text fields, combo boxes, color pickers, buttons and, as first
	 * argument to setColor, the custom tag controls.
	 */
	private final String COLOR_CONTROL_BG = "#343434";
	/**
	 * Background of the indentation strips, of logic and loop rows and of event indicators.
	 */
	private final String COLOR_LOGIC_BG = "#1f1f1f";

	/**
	 * Top and bottom margin of each row container, applied when that container sits inside an
	 * HBox.
	 */
	private final int EXTRA_PADDING = 3;
	/**
	 * Minimum height of action lines and of the labels inside them, so rows with few controls keep
	 * the same height as the rest.
	 */
	private final int DEFAULT_HEIGHT = 44;

	/**
	 * Renders the indentation parts for each level of the action
	 */
	@Override
	public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction,
			BaseAction currentAction, BaseAction nextAction) {
		// Callers always get an HBox back; with no level data it stays empty, so the row has no
		// indent.
		HBox result = new HBox();
		if (levels == null || levels.size() <= 0)
			return result;

		int cnt = 0;
		// listIndex must be a valid index into levels; each entry of its level types adds one
		// column, whatever its value.
		ArrayList<Integer> levelTypes = levels.get(listIndex).getLevelTypes();
		for (Integer levelType : levelTypes) {
			cnt++;

			Integer type = levelType.intValue();
			StackPane part = new StackPane();
			part.setPrefWidth(SETTING_SIZE_INDENT);
			part.setMaxWidth(SETTING_SIZE_INDENT);
			part.setMinWidth(SETTING_SIZE_INDENT);
			result.getChildren().add(part);

			HBox downline = new HBox();
			part.getChildren().add(downline);
			downline.setStyle("-fx-background-color: " + COLOR_LOGIC_BG + ";");
			downline.setPrefWidth(SETTING_SIZE_LINE);
			downline.setMaxWidth(SETTING_SIZE_LINE);
			downline.setMinWidth(SETTING_SIZE_LINE);

			// Only the innermost column (cnt equals the number of levels) checks whether the next
			// action closes a block, such as ELSE, END IF, an end-of-loop or an end-of-hold
			// action. In that case the strip's max height is bound to its column, which ties the
			// line visually into the closing row. With two levels, only the second column does
			// this check.
			if (nextAction != null && cnt == levelTypes.size()
					&& (nextAction instanceof LogicElseAction || nextAction instanceof LogicEndIfAction
							|| nextAction instanceof EndIfFileAction
							|| nextAction instanceof LogicRepeatAmountEndAction
							|| nextAction instanceof IterateFilesFromFolderEndAction
							|| nextAction instanceof HoldKeyPressEndAction)) {
				// Bind to height
				downline.maxHeightProperty().bind(part.heightProperty());

			} else {
				StackPane.setMargin(downline, new Insets(0, 0, 0, 0));
			}

			// Bind parts to cell height
			part.minHeightProperty().bind(cell.heightProperty());
			// Binding min, max and pref height to the cell's height makes every column, and the
			// strip inside it, follow the row's height as it grows or shrinks.
			part.maxHeightProperty().bind(cell.heightProperty());
			part.prefHeightProperty().bind(cell.heightProperty());

		}
		return result;
	}

	@Override
	public HBox renderAction(BaseAction action, String colorLight, String colorDark, ActionsTableView actionsTableView,
			ActionListVariant currentListVariant) {

		// Row layout from left to right: category indicator (if any), action line or its disabled
		// replacement, then the toolbox wrapper.
		HBox container = new HBox();
		HBox.setMargin(container, new Insets(EXTRA_PADDING, 0, EXTRA_PADDING, 0));

		// Comments and file-if or end-file-if actions are drawn without a category indicator;
		// every other type gets one, including EndEventAction, which gets the end-of-event bar
		// from getCategoryIndicator.
		if (!(action instanceof CommentAction) && !(action instanceof IfFileAction)
				&& !(action instanceof EndIfFileAction)) {
			// Add category indicator
			if (action.isDisabled()) {
				// For disabled actions the same gray is passed as both colors, so the indicator
				// background is the same whether the action counts as an event or not.
				container.getChildren().add(getCategoryIndicator(action, "#454545", "#454545"));
			} else {
				container.getChildren().add(getCategoryIndicator(action, COLOR_LOGIC_BG, COLOR_CONTROL_ACCENT));
			}
		}

		// Add main line
		HBox actionLine = getActionLine(action, colorLight, colorDark, currentListVariant);
		// getActionLine returns null for actions with no line views, for EndEventAction and for a
		// logic action whose only block is its keyword. Such a row then shows only its indicator
		// and gets no toolbox.
		if (actionLine != null) {
			if (action.isDisabled()) {
				// A disabled action shows a flat label instead of its interactive controls, but
				// the text is still derived from the action line built just before.
				container.getChildren().add(createDisabledLine(actionLine, action));
			} else {
				container.getChildren().add(actionLine);
			}

			// Create toolbox
			Node toolbox = action.getToolBoxCore();
			if (toolbox != null) {
				// Add to later manage visibility
				Node toolboxWrapper = getToolbox(action, toolbox, colorLight, colorDark);
				// The action keeps the wrapper so it can show or hide it later; it starts hidden,
				// so a freshly rendered row never shows its toolbox.
				action.setToolboxWrapper(toolboxWrapper);
				container.getChildren().add(toolboxWrapper);

				// The 10 px left gap separates the toolbox from the action line when it becomes
				// visible.
				HBox.setMargin(toolboxWrapper, new Insets(0, 0, 0, 10));
				action.hideToolboxWrapper();
			}
		}

		return container;
	}

	/**
	 * Builds a gray bar with a one-line text summary that takes the place of the controls of a
	 * disabled action.
	 */
	private Node createDisabledLine(Node actionLine, BaseAction action) {
		HBox result = new HBox();
		String css = "-fx-background-color: #454545;"
				+ "-fx-min-height: 36px;";

		// All branches set the same radius except level-end actions, which also round the
		// bottom-left corner ("0 5 5 5").
		if (BaseAction.isLevelStart(action)) {
			css = css + "-fx-background-radius: 0 5 5 0;";
		} else if (BaseAction.isLevelMid(action)) {
			css = css + "-fx-background-radius: 0 5 5 0;";
		} else if (BaseAction.isLevelEnd(action)) {
			css = css + "-fx-background-radius: 0 5 5 5;";
		} else {
			css = css + "-fx-background-radius: 0 5 5 0;";
		}
		result.setStyle(css);

		// Plugin actions replace this text: with the plugin name and action name when the SDK
		// knows the plugin id, otherwise with a generic plugin label and the action name.
		String output = "[ DISABLED ] -" + ActionApi.getStringRepresentationOfActionNode(actionLine, action);
		if (action instanceof PluginAction) {
			Plugin p = Sdk.get().getPluginById(((PluginAction) action).getPluginId());
			if (p != null) {
				output = "[ DISABLED ] - " + p.getName() + " - " + ((PluginAction) action).getName();
			} else {
				output = "[ DISABLED ] - Plugin Action - " + ((PluginAction) action).getName();
			}
		}

		Label lbl = new Label(output);
		lbl.setStyle("-fx-text-fill: #ffffff;");

		// The 18 px top margin pushes the label down inside the 36 px minimum-height bar.
		HBox.setMargin(lbl, new Insets(18, 10, 0, 10));
		result.getChildren().add(lbl);

		return result;
	}

	/**
	 * Wraps the action's toolbox in a rounded panel of fixed height SETTING_SIZE_INDICATOR (50 px)
	 * with 7 px top and 10 px side padding; colorLight and colorDark are not read here.
	 */
	private Node getToolbox(BaseAction action, Node toolbox, String colorLight, String colorDark) {
		HBox container = new HBox();

		String css = "";
		css = "-fx-background-color: " + COLOR_CONTROL_ACCENT + ";"
				+ "-fx-min-height: " + SETTING_SIZE_INDICATOR + "px;"
				+ "-fx-max-height: " + SETTING_SIZE_INDICATOR + "px;";
		css = css + "-fx-background-radius: 5 5 5 5;";

		HBox.setMargin(container, new Insets(0, 0, 0, 0));
		container.setStyle(css);
		container.setPadding(new Insets(7, 10, 0, 10));
		container.getChildren().add(toolbox);
		return container;
	}

	/**
	 * Takes the nodes the action builds for the current list variant, picks a styling branch by
	 * action type, adds the kept nodes to a new HBox and sets that HBox's background last. The
	 * nodes are restyled in place, so changes from setStyle or setMargin stay on the action's own
	 * views.
	 */
	private HBox getActionLine(BaseAction action, String colorLight, String colorDark,
			ActionListVariant currentListVariant) {
		boolean shouldRemoveFirstNode = false;

		ArrayList<Node> blocks = action.getActionLineViews(currentListVariant);
		if (blocks.size() < 1) {
			// Nothing to draw/render
			return null;
		}

		// EndEventAction returns null even when it has line views, because its row consists only
		// of the end bar made by getCategoryIndicator.
		if (action instanceof EndEventAction) {
			// Nothing to draw/render
			return null;
		}

		// The IF, ELSE and END IF keywords are drawn in the category indicator, so their first
		// block would repeat them. The extended-if branch hides it, and the default branch skips
		// it.
		if (action instanceof LogicIfAction || action instanceof LogicElseAction || action instanceof LogicExtendedIfAction
				|| action instanceof LogicEndIfAction) {
			// Remove the first node since it only contains text that is displayed
			// differently in the logic category indicator
			shouldRemoveFirstNode = true;
		}

		HBox baseBackground = new HBox();

		// Math.max(0, -2) below evaluates to 0, so every branch has 3 px top and bottom padding
		// and no right padding. Only the left padding differs: 10 px for LogicIfAction, 18 px for
		// file-if actions and 0 for the rest.
		String bgCss = "-fx-min-height: " + DEFAULT_HEIGHT + "px;";
		if (action instanceof LogicIfAction) {
			// Indent first column
			baseBackground.setPadding(new Insets(3, Math.max(0, -2), 3, 10));

		} else if ((action instanceof IfFileAction ||
				action instanceof EndIfFileAction)) {
			// Indent first column
			baseBackground.setPadding(new Insets(3, Math.max(0, -2), 3, 18));

		} else if (action instanceof LogicExtendedIfAction) {
			baseBackground.setPadding(new Insets(3, Math.max(0, -2), 3, 0));

		} else {
			baseBackground.setPadding(new Insets(3, Math.max(0, -2), 3, 0));
		}

		// Logic, loop and event rows use the logic background, rounded on the right so they join
		// the indicator on their left. File-if rows, which have no indicator, are rounded on the
		// left instead.
		if (action instanceof LogicIfAction
				|| action instanceof LogicExtendedIfAction
				|| action instanceof LogicRepeatAmountEndAction
				|| action instanceof LogicRepeatAmountAction
				|| action instanceof IterateFilesFromFolderAction
				|| action instanceof IterateFilesFromFolderEndAction
				|| action.isEvent()) {
			bgCss = bgCss + "-fx-background-color:" + COLOR_LOGIC_BG + ";-fx-background-radius: 0 5 5 0;";

		} else if (action instanceof IfFileAction
				|| action instanceof EndIfFileAction) {
			bgCss = bgCss + "-fx-background-color:" + COLOR_LOGIC_BG + ";-fx-background-radius: 5 0 0 5;";

		} else if (action instanceof CommentAction) {
			bgCss = bgCss + "-fx-background-color:transparent;";

		} else {
			bgCss = bgCss + "-fx-background-color:" + COLOR_CONTROL_ACCENT + ";-fx-background-radius: 0 5 5 0;";
		}

		// Comment rows keep only their VBox blocks; any other block type from the action is not
		// added to the line.
		if (action instanceof CommentAction) {
			for (Node n : blocks) {
				if (n instanceof VBox) {
					n.setStyle("-fx-padding: 0 0 0 0;");
					((VBox) (n)).setPadding(new Insets(0));
					HBox.setMargin(n, new Insets(20, 0, 0, 0));

					// The label must come before the text area in the VBox for the width binding
					// to happen, because it is captured while iterating in child order.
					Label commentLabel = null;
					for (Node childNode : ((VBox) n).getChildren()) {
						if (childNode instanceof Label) {
							// Apply styles the the 'Comment' label
							final String currentStyle = childNode.getStyle();
							// Appends to the label's current style, so it turns into a narrow
							// header tab with rounded top corners sitting on the text area.
							childNode.setStyle(currentStyle
									+ "-fx-text-fill: #6d6d6d;"
									+ "-fx-background-radius: 5px 5px 0px 0px;"
									+ "-fx-font-size: 12px;"
									+ "-fx-background-color: #393939;"
									+ "-fx-padding: 0px 0px 0px 18px;");
							VBox.setMargin(childNode, new Insets(0, 0, 0, 0));

							// Bind widths
							commentLabel = ((Label) childNode);

						} else if (childNode instanceof TextArea) {
							// Apply styles to the comment text area
							((TextArea) childNode).setStyle(
									"-fx-text-fill: #e3e3e3;"
											+ "-fx-background-color: #353535;"
											+ "-fx-background-radius: 0px 0px 5px 5px;"
											+ "-fx-padding: 6px 10px 4px 20px;"
											+ "-fx-font-size: 14px;");

							// Bind widths
							if (commentLabel != null) {
								// Binding the header's preferred width to the text area's width
								// keeps the tab exactly as wide as the comment body when the area
								// resizes.
								commentLabel.prefWidthProperty().bind(((TextArea) childNode).widthProperty());
							}
						}
					}

					baseBackground.getChildren().add(n);
				}
			}
		} else if (action instanceof HttpGetAction
				|| action instanceof HttpPostAction
				|| action instanceof HttpPatchAction
				|| action instanceof HttpDeleteAction
				|| action instanceof HttpPutAction) {
			// HTTP actions keep all their blocks: labels get the shared text style and spacing,
			// and VBoxes get the row height and a 4 px top, 20 px right and 6 px left margin.
			for (Node n : blocks) {
				if (n instanceof Label) {
					n.setStyle("-fx-text-fill: #d4d4d4;"
							+ "-fx-min-height: " + DEFAULT_HEIGHT + "px;"
							+ "-fx-font-family: 'Roboto', Arial, sans-serif;"
							+ "-fx-font-size: 13px;");
					HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));

				} else if (n instanceof VBox) {
					n.setStyle("-fx-min-height: " + DEFAULT_HEIGHT + "px;");
					HBox.setMargin(n, new Insets(4, 20, 0, 6));

					for (Node childNode : ((VBox) n).getChildren()) {
						if (childNode instanceof HBox) {
							for (Node childNode2 : ((HBox) childNode).getChildren()) {
								if (childNode2 instanceof Label) {
									childNode2.setStyle("-fx-text-fill: #d4d4d4;"
											+ "-fx-font-family: 'Roboto', Arial, sans-serif;"
											+ "-fx-font-size: 13px;"
											+ "-fx-font-weight: bold;");

								} else if (childNode2 instanceof Text) {
									childNode2.setStyle("-fx-text-fill: #d4d4d4;"
											+ "-fx-font-family: 'Roboto', Arial, sans-serif;"
											+ "-fx-font-size: 13px;");
								}
							}
						}
					}
				}

				baseBackground.getChildren().add(n);
			}
		} else if (action instanceof LogicExtendedIfAction) {
			String lblStyle = "-fx-text-fill: #d4d4d4;"
					+ "-fx-min-height: " + DEFAULT_HEIGHT + "px;"
					+ "-fx-font-family: 'Roboto', Arial, sans-serif;"
					+ "-fx-font-size: 13px;";

			// Order matters: labels (except those with user data 301) get the text style first,
			// stack panes then lose their inline style, and combo boxes and custom controls are
			// colored. Last, any node tagged 255 gets a transparent background and a 44 px pref
			// height, which overrides earlier styles on tagged nodes.
			setStyleForAllLabels(blocks, lblStyle);
			setStyleForAllStackpanes(blocks, "");
			setStyleForAllComboboxes(blocks);
			setColorForControl(blocks);
			setStyleForControlWithUserTag(blocks, 255, "-fx-background-color: transparent; -fx-pref-height: " + DEFAULT_HEIGHT + "px;");

			// Unlike the default branch, the first block is kept here and only its leading label
			// is collapsed, because the rest of that block still holds the condition controls.
			int cnt = 0;
			for (Node n : blocks) {
				cnt++;
				if (shouldRemoveFirstNode && cnt == 1) {
					// Hide the leading label of the first node, its text is shown
					// in the logic category indicator instead
					if (n != null && n instanceof VBox) {
						// Expects the first VBox to have at least one child and that child's HBox
						// to have at least one child; get(0) on an empty list throws
						// IndexOutOfBoundsException.
						Node c2 = ((VBox) n).getChildren().get(0);
						if (c2 != null && c2 instanceof HBox) {
							Node lbl = ((HBox) c2).getChildren().get(0);
							if (lbl != null && lbl instanceof Label) {
								((Label) lbl).setVisible(false);
								((Label) lbl).setMaxWidth(0);
								((Label) lbl).setMinWidth(0);
								((Label) lbl).setPrefWidth(0);
								// Making the label invisible and setting min, pref and max width
								// and its margin to zero makes it take no room in the layout while
								// it stays in the scene graph.
								HBox.setMargin(lbl, new Insets(0, 0, 0, 0));
							}
						}
					}
				}

				baseBackground.getChildren().add(n);
			}
		} else if (action instanceof ChangeButtonVisualsAction) {
			// Each child of a VBox block is one input line. BorderPanes get 20 px right padding,
			// labels are styled without indentation and HBox lines are handled by
			// processChangeVisualsLine.
			for (Node n : blocks) {
				if (n instanceof VBox) {
					ArrayList<Node> childs = new ArrayList<Node>();

					// Loop each single line node (one line = one input)
					for (int i = 0; i < ((VBox) n).getChildren().size(); i++) {
						Node n2 = ((VBox) n).getChildren().get(i);
						childs.add(n2);

						if (n2 instanceof BorderPane) {
							((BorderPane) n2).setPadding(new Insets(0, 20, 0, 0));

						} else if (n2 instanceof Label) {
							applyLabel(n2, action, false);

						} else if (n2 instanceof HBox) {
							processChangeVisualsLine(n2, colorLight, colorDark, action);

							// Remove padding and margin of the line again
							((HBox) n2).setPadding(new Insets(0, 0, 0, 0));
							// processChangeVisualsLine leaves the line's inline height rules
							// alone, and this resets padding and the VBox margin afterwards so
							// suggestion lines stack with no gaps.
							VBox.setMargin(n2, new Insets(0, 0, 0, 0));
						}
					}
				}

				baseBackground.getChildren().add(n);
			}
		} else {
			// All other action types
			int cnt = 0;
			for (Node n : blocks) {
				cnt++;
				// With shouldRemoveFirstNode, an action that has only its keyword block yields no
				// line at all. Otherwise the first block is dropped and the rest are styled and
				// added. For example, an ELSE with a single block returns null, and renderAction
				// shows just the ELSE indicator.
				if (shouldRemoveFirstNode && cnt == 1) {
					// Remove the first node in the blocks list since it only has text
					// that is rendered differently within the logic category indicator

					if (blocks.size() == 1) {
						// Nothing to be drawn
						return null;
					}

					// Skip first
					continue;
				}

				// Top-level labels get the shared text style at the 44 px minimum height and a 12
				// px gap to the next element.
				if (n instanceof Label) {
					n.setStyle("-fx-text-fill: #d4d4d4;"
							+ "-fx-min-height: " + DEFAULT_HEIGHT + "px;"
							+ "-fx-font-family: 'Roboto', Arial, sans-serif;"
							+ "-fx-font-size: 13px;");
					HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));

				} else if (n instanceof TextFlow) {
					((TextFlow) n).setPadding(new Insets(6, 0, 0, 0));
					// A 6 px top padding and a 6 px top margin move text flows down to the
					// baseline of the neighboring labels.
					HBox.setMargin(n, new Insets(6, ELEMENT_SPACING, 0, 0));

				} else if (n instanceof VBox) {
					// Make sure background of invisible ui container is transparent
					n.setStyle("-fx-background-color: transparent;");

					ArrayList<Node> childs = new ArrayList<Node>();

					// Loop each single line node (one line = one input)
					for (int i = 0; i < ((VBox) n).getChildren().size(); i++) {
						Node n2 = ((VBox) n).getChildren().get(i);
						childs.add(n2);

						if (n2 instanceof Label) {
							// Labels directly inside a VBox get no suggestion indentation but 20
							// px right padding. Labels inside an HBox line go through processLine,
							// which applies the plugin's indentation.
							applyLabel(n2, action, false);

						} else if (n2 instanceof HBox) {
							processLine(n2, colorLight, colorDark, action);

						} else if (n2 instanceof CheckBox) {
							// For a CheckBox line the margin is set on the enclosing VBox block n,
							// not on the check box; the check box itself gets a transparent
							// background and 20 px right padding.
							HBox.setMargin(n, new Insets(3, 0, 4, 0));
							n2.setStyle("-fx-background-color: transparent;");
							((CheckBox) n2).setPadding(new Insets(2, 20, 0, 0));
						}
					}
				} else if (n instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
					((TextFieldWithVisualTagsAndButtonSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n instanceof TextFieldWithVisualTagsSingleRow) {
					((TextFieldWithVisualTagsSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n instanceof IntFieldWithTag) {
					((IntFieldWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n instanceof StackPane) {
					// Apply content margin if no custom stylings available
					n.setStyle("");
					// The stack pane's inline style is cleared first, then each direct child is
					// styled by type. Only one level is inspected here, unlike the recursive
					// helpers.
					HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));

					for (Node n2 : ((StackPane) n).getChildren()) {
						if (n2 instanceof TextField) {
							((TextField) n2).setStyle(
									"-fx-text-fill: #ffffff;"
											+ "-fx-background-color: " + COLOR_CONTROL_BG + ";"
											+ "-fx-background-radius: 10 10 10 10;"
											+ "-fx-min-width: 40px;"
											+ "\t-fx-pref-height: 26px;"
											+ "\t-fx-min-height: 26px;"
											+ "\t-fx-max-height: 26px;");

						} else if (n2 instanceof ComboBox) {
							((ComboBox) n2).setStyle(
									"-fx-text-fill: #ffffff;"
											+ "-fx-background-color: " + COLOR_CONTROL_BG + ";"
											+ "-fx-background-radius: 10 10 10 10;"
											+ "\t-fx-pref-height: 26px;"
											+ "\t-fx-min-height: 26px;"
											+ "\t-fx-max-height: 26px;"
											+ "-fx-min-width: 40px;"
											+ "-fx-font-size: 13px;");

						} else if (n2 instanceof ColorPicker) {
							((ColorPicker) n2).setStyle(
									"-fx-background-color: " + COLOR_CONTROL_BG + ";"
											+ "-fx-background-radius: 10 10 10 10;"
											+ "-fx-border-width: 0;"
											+ "-fx-pref-height: 26px;"
											+ "-fx-font-size: 13px;");

						} else if (n2 instanceof TextAreaWithTag) {
							((TextAreaWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

						} else if (n2 instanceof DropDownMultiLevel) {
							((DropDownMultiLevel) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

						} else if (n2 instanceof TextFieldWithButtonAndTag) {
							((TextFieldWithButtonAndTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

						} else if (n2 instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
							((TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

						} else if (n2 instanceof TextFieldWithVisualTagsSingleRow) {
							((TextFieldWithVisualTagsSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

						} else if (n2 instanceof TextFieldWithTag) {
							((TextFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

						} else if (n2 instanceof TextFieldWithButton) {
							((TextFieldWithButton) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

						} else if (n2 instanceof ValueSpinner) {
							((ValueSpinner) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

						} else if (n2 instanceof IntFieldWithTag) {
							((IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
						}
					}

				} else if (n instanceof HBox) {
					// Reset style and margin of nested containers in the action line
					n.setStyle("");

					// Nested HBoxes lose their inline style and get the 12 px right margin; Text
					// children get a 6 px top margin to line up with labels.
					HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));

					ArrayList<Node> childs = new ArrayList<Node>();

					for (Node n2 : ((HBox) n).getChildren()) {
						if (n2 instanceof Text) {
							HBox.setMargin(n2, new Insets(6, ELEMENT_SPACING, 0, 0));
						}
					}

				} else {
					// Any other node type has its inline style removed and gets only the shared
					// right margin.
					n.setStyle("");
					HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
				}

				baseBackground.getChildren().add(n);
			}

			if (action instanceof ChangeButtonVisualsAction) {
				setColorForControl(blocks);
				setStyleForAllComboboxes(blocks);
				setStyleForAllColorpickers(blocks);
			}
		}

		// The background CSS chosen above is applied only once all children have been added; the
		// same null-free HBox is returned for every non-null branch.
		baseBackground.setStyle(bgCss);

		return baseBackground;
	}

	/**
	 * Styles one suggestion line of a change-visuals action: the line is fixed to 32 px, and each
	 * child is styled according to its type. The first matching branch in the chain wins, so a
	 * child is never styled twice here.
	 */
	private void processChangeVisualsLine(Node node, String colorLight, String colorDark, BaseAction action) {
		// Override line processing from upper layer/level for each suggestion value
		if (node instanceof HBox) {
			// Setting min, pref and max height to 32 px makes every suggestion line the same
			// height, no matter which controls it holds.
			node.setStyle("-fx-max-height: 32px;-fx-min-height: 32px;-fx-pref-height: 32px;");

			ArrayList<Node> childs = new ArrayList<Node>();
			for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
				Node n2 = ((Pane) node).getChildren().get(i);

				if (n2 instanceof StackPane) {
					// Render control e.g. combobox, textfield, colorpicker, ...
					applyControl(n2, colorLight, colorDark);

				} else if (n2 instanceof Label) {
					// Render a label e.g. 'with Color'
					applyLabelChangeVisualsActionItem(n2, action, true);

				} else if (n2 instanceof TextField) {
					// Render a single control textfield (no button and no drop-down)
					applyTextField(n2, colorLight, colorDark);

				} else if (n2 instanceof ComboBox) {
					// Render a single control combobox (no button and no textfield)
					applyCombobox(n2, colorLight, colorDark);

				} else if (n2 instanceof Label) {
					// Render a label
					applyLabel(n2, null, false);

				} else if (n2 instanceof TextAreaWithTag) {
					// Render textarea control
					((TextAreaWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof DropDownMultiLevel) {
					// Render dropdownmultilevel control
					((DropDownMultiLevel) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextFieldWithButton) {
					// Render TextFieldWithButton control
					((TextFieldWithButton) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof ValueSpinner) {
					// Render ValueSpinner control
					((ValueSpinner) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextField) {
					// Render textfield without button and tag e.g. for suggestion values
					((TextField) n2).setStyle("-fx-text-fill: #ffffff;"
							+ "-fx-background-color: " + COLOR_CONTROL_BG + ";"
							+ "-fx-background-radius: 10 10 10 10;"
							+ "-fx-min-width: 40px;"
							+ "\t-fx-pref-height: 26px;"
							+ "\t-fx-min-height: 26px;"
							+ "\t-fx-max-height: 26px;");

				} else if (n2 instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
					// Render TextFieldWithVisualTagsAndButtonSingleRow control
					((TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextFieldWithVisualTagsSingleRow) {
					// Render TextFieldWithVisualTagsSingleRow control
					((TextFieldWithVisualTagsSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof IntFieldWithTag) {
					// Render IntFieldWithTag control
					((IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof ColorPicker) {
					// Render colorpicker control
					((ColorPicker) n2).setStyle("-fx-background-color: " + COLOR_CONTROL_BG + ";"
							+ "-fx-background-radius: 10 10 10 10;"
							+ "-fx-border-width: 0;"
							+ "-fx-pref-height: 26px;"
							+ "-fx-font-size: 13px;");

				} else if (n2 instanceof TextAreaWithTag || n2 instanceof Switch) {
					// Do nothing, a control should already be drawn

				} else if (n2 instanceof Button) {
					// Button only check button
					childs = new ArrayList<Node>();
					// A single Button is wrapped in a list so the recursive button styler can be
					// reused.
					childs.add(n2);
					setStyleForAllButtons(childs);

				} else if (n2 instanceof HBox) {
					// Find buttons in hbox
					childs = new ArrayList<Node>();
					// Only the direct children of the nested HBox are collected;
					// setStyleForAllButtons then descends further into any Pane among them.
					for (int j = 0; j < ((Pane) n2).getChildren().size(); j++) {
						Node n3 = ((Pane) n2).getChildren().get(j);
						childs.add(n3);
					}
					setStyleForAllButtons(childs);
				}
			}

		}
	}

	/**
	 * Walks the node list and, through recursion, every Pane below it, giving each Button the
	 * input style and the shared right margin. Non-Pane nodes are not descended into, so buttons
	 * inside other controls stay untouched.
	 */
	private void setStyleForAllButtons(ArrayList<Node> blocks) {
		String controlCss = "-fx-text-fill: #ffffff;" + "-fx-background-color: " + COLOR_CONTROL_BG + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "\t-fx-pref-height: 26px;"
				+ "\t-fx-min-height: 26px;"
				+ "\t-fx-max-height: 26px;"
				+ "-fx-min-width: 40px;"
				+ "-fx-font-size: 13px;";

		for (Node n : blocks) {
			if (n instanceof Button) {
				((Button) n).setStyle(controlCss);
				HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
			}
			if (n instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<Node>();
				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					childs.add(((Pane) n).getChildren().get(i));
				}
				setStyleForAllButtons(childs);
			}
		}
	}

	/**
	 * Styles one input line of a default-branch VBox: the line becomes transparent, and its direct
	 * children are styled by type. Labels here get the plugin's suggestion indentation through
	 * applyLabel with indentation on.
	 */
	private void processLine(Node node, String colorLight, String colorDark, BaseAction action) {
		// Override line processing from upper layer/level for each suggestion value
		if (node instanceof HBox) {
			node.setStyle("-fx-background-color: transparent;");

			ArrayList<Node> childs = new ArrayList<Node>();
			for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
				Node n2 = ((Pane) node).getChildren().get(i);

				if (n2 instanceof StackPane) {
					// Render control e.g. combobox, textfield, colorpicker, ...
					applyControl(n2, colorLight, colorDark);

				} else if (n2 instanceof Label) {
					// Render a label e.g. 'with Color'
					applyLabel(n2, action, true);

				} else if (n2 instanceof TextField) {
					// Render a single control textfield (no button and no drop-down)
					((TextField) n2).setStyle("-fx-text-fill: #ffffff;"
							+ "-fx-background-color: " + COLOR_CONTROL_BG + ";"
							+ "-fx-background-radius: 10 10 10 10;"
							+ "-fx-min-width: 40px;"
							+ "\t-fx-pref-height: 26px;"
							+ "\t-fx-min-height: 26px;"
							+ "\t-fx-max-height: 26px;");

				} else if (n2 instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
					((TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextFieldWithVisualTagsSingleRow) {
					((TextFieldWithVisualTagsSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof IntFieldWithTag) {
					((IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof ColorPicker) {
					// Render colorpicker control
					((ColorPicker) n2).setStyle("-fx-background-color: " + COLOR_CONTROL_BG + ";"
							+ "-fx-background-radius: 10 10 10 10;"
							+ "-fx-border-width: 0;"
							+ "-fx-pref-height: 26px;"
							+ "-fx-font-size: 13px;");
				}
			}
		}
	}

	/**
	 * Appends a transparent background and zero padding to the wrapper's existing style, then
	 * styles only its first child by type. Children after index 0 are left as they are, and an
	 * empty pane only gets the margin.
	 */
	private void applyControl(Node node, String colorLight, String colorDark) {
		if (node instanceof StackPane) {
			String currentStyle = node.getStyle();
			node.setStyle(currentStyle
					+ "-fx-background-color: transparent;"
					+ "-fx-padding: 0px;");

			if (((StackPane) node).getChildren().size() > 0) {
				Node n2 = ((StackPane) node).getChildren().get(0);
				if (n2 instanceof TextField) {
					applyTextField(n2, colorLight, colorDark);

				} else if (n2 instanceof ComboBox) {
					applyCombobox(n2, colorLight, colorDark);

				} else if (n2 instanceof Label) {
					applyLabel(n2, null, false);

				} else if (n2 instanceof TextAreaWithTag) {
					((TextAreaWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof DropDownMultiLevel) {
					((DropDownMultiLevel) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextFieldWithButtonAndTag) {
					((TextFieldWithButtonAndTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
					((TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextFieldWithVisualTagsSingleRow) {
					((TextFieldWithVisualTagsSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextFieldWithTag) {
					((TextFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof TextFieldWithButton) {
					((TextFieldWithButton) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof ValueSpinner) {
					((ValueSpinner) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof IntFieldWithTag) {
					((IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

				} else if (n2 instanceof ColorPicker) {
					((ColorPicker) n2).setStyle(
							"-fx-background-color: " + COLOR_CONTROL_BG + ";"
									+ "-fx-background-radius: 10 10 10 10;"
									+ "-fx-border-width: 0;"
									+ "-fx-pref-height: 26px;"
									+ "-fx-font-size: 13px;");
				}
			}

			// The wrapper, not the control inside it, carries the 12 px gap to the next element.
			HBox.setMargin(node, new Insets(0, ELEMENT_SPACING, 0, 0));
		}
	}

	/**
	 * Replaces the combo box's inline style with the 26 px rounded input style and adds the shared
	 * right margin; the color parameters are not read.
	 */
	private void applyCombobox(Node node, String colorLight, String colorDark) {
		((ComboBox) node).setStyle("-fx-text-fill: #ffffff;"
				+ "-fx-background-color: " + COLOR_CONTROL_BG + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "\t-fx-pref-height: 26px;"
				+ "\t-fx-min-height: 26px;"
				+ "\t-fx-max-height: 26px;"
				+ "-fx-min-width: 40px;"
				+ "-fx-font-size: 13px;");

		HBox.setMargin(node, new Insets(0, ELEMENT_SPACING, 0, 0));
	}

	/**
	 * Same 26 px rounded input style as the combo box, but no margin is set, so spacing comes from
	 * the wrapper or from the caller.
	 */
	private void applyTextField(Node node, String colorLight, String colorDark) {
		((TextField) node).setStyle("-fx-text-fill: #ffffff;"
				+ "-fx-background-color: " + COLOR_CONTROL_BG + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-min-width: 40px;"
				+ "-fx-pref-height: 26px;"
				+ "-fx-min-height: 26px;"
				+ "-fx-max-height: 26px;"
				+ "-fx-font-size: 13px;");
	}

	/**
	 * Like applyLabel, but with a 28 px minimum height and a 200 px preferred width so the labels
	 * of the suggestion lines line up in one column.
	 */
	private void applyLabelChangeVisualsActionItem(Node node, BaseAction action, boolean shouldApplyIndentation) {
		final String currentStyle = node.getStyle();
		String paddingLeft = "0px;";
		String paddingRight = "0px";
		if (shouldApplyIndentation) {
			// Indentation only applies to plugin actions that report a value above -1; otherwise
			// left padding stays 0px.
			if (action != null && action instanceof PluginAction
					&& ((PluginAction) action).getSuggestionLineIndentation() > -1) {
				final PluginAction a = (PluginAction) action;
				paddingLeft = a.getSuggestionLineIndentation() + "px;";
			}
		} else {
			paddingRight = "20px"; // Right spacing for labels without indentation
		}

		// The padding shorthand reads top, right, bottom, left. Indentation 30 gives "0px 0px 0px
		// 30px;", and no indentation gives "0px 20px 0px 0px;". paddingLeft carries the closing
		// semicolon, so it must stay the last piece of the string.
		node.setStyle(currentStyle
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-min-height: 28px;"
				+ "-fx-font-family: 'Roboto', Arial, sans-serif;"
				+ "-fx-background-color: transparent;"
				+ "-fx-font-size: 13px;"
				+ "-fx-background-radius: 0px;"
				+ "-fx-pref-width: 200px;"
				+ "-fx-padding: 0px " + paddingRight + " 0px " + paddingLeft);

		HBox.setMargin(node, new Insets(0, ELEMENT_SPACING, 0, 0));
	}

	/**
	 * Appends the label style to the node's current style. When shouldApplyIndentation is set, a
	 * plugin action with an indentation above -1 gives the label that many pixels of left padding.
	 * Without it, the label gets 20 px right padding.
	 */
	private void applyLabel(Node node, BaseAction action, boolean shouldApplyIndentation) {
		final String currentStyle = node.getStyle();
		String paddingLeft = "0px;";
		String paddingRight = "0px";
		if (shouldApplyIndentation) {
			if (action != null && action instanceof PluginAction
					&& ((PluginAction) action).getSuggestionLineIndentation() > -1) {
				final PluginAction a = (PluginAction) action;
				paddingLeft = a.getSuggestionLineIndentation() + "px;";
			}
		} else {
			paddingRight = "20px"; // Right spacing for labels without indentation
		}

		// Uses DEFAULT_HEIGHT as minimum height so labels fill the full action-line height, unlike
		// the 28 px change-visuals labels.
		node.setStyle(currentStyle
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-min-height: " + DEFAULT_HEIGHT + "px;"
				+ "-fx-font-family: 'Roboto', Arial, sans-serif;"
				+ "-fx-background-color: transparent;"
				+ "-fx-font-size: 13px;"
				+ "-fx-background-radius: 0px;"
				+ "-fx-padding: 0px " + paddingRight + " 0px " + paddingLeft);

		HBox.setMargin(node, new Insets(0, ELEMENT_SPACING, 0, 0));
	}

	/**
	 * Recursively appends a transparent background to every Label in the tree and gives it the
	 * shared right margin.
	 */
	private void setTwitterLabelStyles(ArrayList<Node> blocks) {
		String controlCss = "-fx-background-color: transparent;";

		for (Node n : blocks) {
			if (n instanceof Label) {
				String currentCss = ((Label) n).getStyle();
				((Label) n).setStyle(currentCss + "-fx-background-color: transparent;");
				HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
			}
			if (n instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<Node>();
				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					childs.add(((Pane) n).getChildren().get(i));
				}
				setTwitterLabelStyles(childs);
			}
		}
	}

	/**
	 * Walks the whole tree and replaces the inline style of every node whose user data equals tag.
	 * It recurses into any Pane whether or not that Pane matched. Any non-null user data is cast
	 * to Integer, so every node in the tree is expected to carry either no user data or an
	 * Integer.
	 */
	private void setStyleForControlWithUserTag(ArrayList<Node> blocks, int tag, String controlCss) {
		for (Node n : blocks) {
			if (n.getUserData() != null) {
				int ud = ((Integer) n.getUserData()).intValue();
				if (ud == tag) {
					// Found control with the matching tag
					n.setStyle(controlCss);
				}
			}
			if (n instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<Node>();
				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					childs.add(((Pane) n).getChildren().get(i));
				}
				setStyleForControlWithUserTag(childs, tag, controlCss);
			}
		}
	}

	/**
	 * The type test and the Pane recursion are separate ifs, so a node that is both a custom
	 * control and a Pane would be colored and also descended into.
	 */
	private void setColorForControl(ArrayList<Node> blocks) {
		// Set colors of all custom controls by recursive node search
		for (Node n : blocks) {
			if (n instanceof TextAreaWithTag) {
				((TextAreaWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

			} else if (n instanceof DropDownMultiLevel) {
				((DropDownMultiLevel) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

			} else if (n instanceof TextFieldWithButtonAndTag) {
				((TextFieldWithButtonAndTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

			} else if (n instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
				((TextFieldWithVisualTagsAndButtonSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

			} else if (n instanceof TextFieldWithVisualTagsSingleRow) {
				((TextFieldWithVisualTagsSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

			} else if (n instanceof TextFieldWithTag) {
				((TextFieldWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

			} else if (n instanceof TextFieldWithButton) {
				((TextFieldWithButton) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

			} else if (n instanceof ValueSpinner) {
				((ValueSpinner) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);

			} else if (n instanceof IntFieldWithTag) {
				((IntFieldWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
			}

			if (n instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<Node>();
				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					childs.add(((Pane) n).getChildren().get(i));
				}
				setColorForControl(childs);
			}
		}
	}

	/**
	 * Recursively gives every ComboBox in the tree the 26 px input style and the shared right
	 * margin, replacing any inline style it had.
	 */
	private void setStyleForAllComboboxes(ArrayList<Node> blocks) {
		String controlCss = "-fx-text-fill: #ffffff;" +
				"-fx-background-color: " + COLOR_CONTROL_BG + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"\t-fx-pref-height: 26px;" +
				"\t-fx-min-height: 26px;" +
				"\t-fx-max-height: 26px;" +
				"-fx-min-width: 40px;" +
				"-fx-font-size: 13px;";

		for (Node n : blocks) {
			if (n instanceof ComboBox) {
				((ComboBox) n).setStyle(controlCss);
				HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
			}
			if (n instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<Node>();
				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					childs.add(((Pane) n).getChildren().get(i));
				}
				setStyleForAllComboboxes(childs);
			}
		}
	}

	/**
	 * Recursively gives every ColorPicker in the tree the input background and no border,
	 * replacing its inline style.
	 */
	private void setStyleForAllColorpickers(ArrayList<Node> blocks) {
		String controlCss = "-fx-background-color: " + COLOR_CONTROL_BG + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0;" +
				"-fx-pref-height: 26px;" +
				"-fx-font-size: 13px;";

		for (Node n : blocks) {
			if (n instanceof ColorPicker) {
				((ColorPicker) n).setStyle(controlCss);
				HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
			}
			if (n instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<Node>();
				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					childs.add(((Pane) n).getChildren().get(i));
				}
				setStyleForAllColorpickers(childs);
			}
		}
	}

	/**
	 * Replaces the inline style of every StackPane in the tree with the given string (the
	 * extended-if branch passes an empty string to clear it). Recursion continues into each
	 * StackPane's own children.
	 */
	private void setStyleForAllStackpanes(ArrayList<Node> blocks, String lblStyle) {
		for (Node n : blocks) {
			if (n instanceof StackPane) {
				((StackPane) n).setStyle(lblStyle);
				HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
			}
			if (n instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<Node>();
				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					childs.add(((Pane) n).getChildren().get(i));
				}
				setStyleForAllStackpanes(childs, lblStyle);
			}
		}
	}

	/**
	 * Recursively applies lblStyle and the shared margin to every Label. Labels whose user data is
	 * 301 keep their own style and margin, and a label carrying non-Integer user data would fail
	 * the cast.
	 */
	private void setStyleForAllLabels(ArrayList<Node> blocks, String lblStyle) {
		for (Node n : blocks) {
			if (n instanceof Label) {
				Label lbl = ((Label) n);
				// Labels tagged with 301 are skipped
				if (lbl.getUserData() == null || ((Integer) lbl.getUserData()).intValue() != 301) {
					lbl.setStyle(lblStyle);
					HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
				}
			}
			if (n instanceof Pane) {
				ArrayList<Node> childs = new ArrayList<Node>();
				for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
					childs.add(((Pane) n).getChildren().get(i));
				}
				setStyleForAllLabels(childs, lblStyle);
			}
		}
	}

	/**
	 * Chooses what goes left of the action line: the end-of-event bar, a keyword label for IF,
	 * ELSE and END IF, a narrow bar for loops, or an icon box of width 50 for everything else.
	 * catId is changed only to select which category icon is used.
	 */
	private Pane getCategoryIndicator(BaseAction action, String colorBg, String colorBg2) {
		int catId = action.getCategoryId();

		if (action.isEvent()) {
			// Events start with this fixed id, which the later remapping only replaces for the
			// specific action types listed below.
			catId = 99907;
		}

		// Prepare the category indicator container
		StackPane categoryIndicator = new StackPane();

		if (action instanceof EndEventAction) {
			// The end-of-event bar replaces the indicator entirely, and its color is colorBg for
			// both arguments.
			return renderEventEnder(colorBg, colorBg, action.isDisabled());
		}

		// Prepare the category indicator container style
		String css = "-fx-background-radius: 4 0 0 4;"
				+ "-fx-min-height: " + DEFAULT_HEIGHT + "px;";

		if (action instanceof LogicIfAction || action instanceof LogicExtendedIfAction) {
			// Render label for if and clause action types
			Label lbl = new Label("IF");
			lbl.setStyle(
					"-fx-text-fill: #ffffff;"
							+ "-fx-min-width: 10px;"
							+ "\t-fx-pref-height: 26px;"
							+ "\t-fx-min-height: 26px;"
							+ "\t-fx-max-height: 26px;");
			lbl.setPadding(new Insets(0, 16, 0, 16));

			categoryIndicator.getChildren().add(lbl);
			// IF keeps the left-only corner radius, so it merges with the logic-colored line to
			// its right.
			css = css + "-fx-background-color: " + colorBg + ";";

		} else if (action instanceof LogicElseAction) {
			// Render label for else
			Label lbl = new Label("ELSE");
			lbl.setStyle(
					"-fx-text-fill: #ffffff;"
							+ "-fx-min-width: 40px;"
							+ "\t-fx-pref-height: 26px;"
							+ "\t-fx-min-height: 26px;"
							+ "\t-fx-max-height: 26px;");
			lbl.setPadding(new Insets(0, 16, 0, 16));

			categoryIndicator.getChildren().add(lbl);
			// Appended after the left-only radius, so for ELSE and END IF the later declaration
			// rounds all four corners and the keyword shows as a separate pill.
			css = css + "-fx-background-radius: 4 4 4 4;";
			css = css + "-fx-background-color: " + colorBg + ";";

		} else if (action instanceof LogicEndIfAction) {
			// Render label for end if
			Label lbl = new Label("END IF");
			lbl.setStyle(
					"-fx-text-fill: #ffffff;"
							+ "-fx-min-width: 40px;"
							+ "\t-fx-pref-height: 26px;"
							+ "\t-fx-min-height: 26px;"
							+ "\t-fx-max-height: 26px;");
			lbl.setPadding(new Insets(0, 16, 0, 16));

			categoryIndicator.getChildren().add(lbl);
			css = css + "-fx-background-radius: 4 4 4 4;";
			css = css + "-fx-background-color: " + colorBg + ";";

		} else if (action instanceof LogicRepeatAmountAction ||
				action instanceof IterateFilesFromFolderAction ||
				action instanceof IterateFilesFromFolderEndAction ||
				action instanceof LogicRepeatAmountEndAction) {
			// Loop actions only get a narrow indicator without label or icon
			css = css + "-fx-background-radius: 4 0 0 4;";
			css = css + "-fx-background-color: " + colorBg + ";";
			// Loop markers get no label or icon, only a 16 px wide colored bar.
			css = css + "-fx-pref-width: 16;";

		} else {
			if (action.isEvent()) {
				// Events use colorBg like logic rows; other actions use colorBg2. For disabled
				// actions both are the same gray.
				css = css + "-fx-background-color: " + colorBg + ";";
			} else {
				css = css + "-fx-background-color: " + colorBg2 + ";";
			}
			// Fixing the width keeps all icon indicators aligned, whatever size the icon has.
			JavaFXUtils.setNodeExactWidth(categoryIndicator, SETTING_SIZE_INDICATOR);

			// ID map to use different icon for different plugins/categories
			if (action instanceof MouseClickAction) {
				// Mouse click related actions
				catId = 99901;

			} else if (action instanceof WinLockComputerAction ||
					action instanceof WinShutdownAction ||
					action instanceof KillApplicationAction ||
					action instanceof ActivateWindowAction) {
				// Windows specific actions
				catId = 99902;

			} else if (action instanceof ClipboardToValueAction ||
					action instanceof CopyFileToClipboardAction ||
					action instanceof SetClipboardContentAction ||
					action instanceof CopyImageToClipboardAction) {
				// Clipboard specific action ids
				catId = 99903;

			} else if (action instanceof OpenFolderAction) {
				catId = 99904;

			} else if (action instanceof RunPowershellScriptAction) {
				catId = 99905;

			} else if (action instanceof TimerAction) {
				catId = 99906;
			}

			// Prepare the icon view
			ImageView categoryIcon = null;
			// Plugin actions ignore catId. They use the plugin's icon when the SDK finds the
			// plugin and the path points to an existing file ending in .png, compared after trim
			// and lowercasing, and the default plugin icon otherwise.
			if (action instanceof PluginAction) {
				// If possible use plugin icon for plugin actions
				Plugin p = Sdk.get().getPluginById(((PluginAction) action).getPluginId());
				if (p != null) {
					File f = new File(p.getIconPathByAction(((PluginAction) action)));
					if (f == null || !f.exists() || !f.getAbsolutePath().trim().toLowerCase().endsWith(".png")) {
						// Use default plugin icon
						categoryIcon = new ImageView(ImagePool.get().getCategoryIcon(-9876, null));
					} else {
						// The icon file is loaded at 24 x 24 through the image pool, with
						// Color.WHITE passed along.
						categoryIcon = new ImageView(ImagePool.get().getImage(f, 24, 24, Color.WHITE));
					}
				} else {
					// Use default plugin icon
					categoryIcon = new ImageView(ImagePool.get().getCategoryIcon(-9876, null));
				}
			} else {
				// Icons for all other action types
				categoryIcon = new ImageView(ImagePool.get().getCategoryIcon(catId, null));
			}

			// Exactly one icon is added; every branch above assigns categoryIcon before this
			// point.
			categoryIndicator.getChildren().add(categoryIcon);
		}

		categoryIndicator.setStyle(css);

		return categoryIndicator;
	}

	/**
	 * Builds the closing bar of an event: a rounded 200 px wide strip with a 12 px preferred
	 * height. The second color argument is not read.
	 */
	@Override
	public HBox renderEventEnder(String colorBg, String ignore, boolean isDisabled) {
		// Create a small bar that ends the event
		HBox ender = new HBox();
		ender.setStyle("-fx-background-color: " + colorBg + ";"
				+ "-fx-background-radius: 5 5 5 5; -fx-pref-height: 12px;"
				+ "-fx-padding: 0 20 0 0;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-pref-width: 200px;"
				+ "-fx-min-width: 200px;"
				+ "-fx-max-width: 200px;");
		// The 40 px bottom margin leaves room under the event's end when the bar sits in a VBox;
		// in other parents the margin has no effect.
		VBox.setMargin(ender, new Insets(0, 0, 40, 0));
		return ender;
	}

}
