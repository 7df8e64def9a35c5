/*
 * Builds the JavaFX nodes for one row of the actions table in a formal visual style, replacing the
 * empty defaults of ActionRendererInfo. renderLevels draws one fixed-width indentation segment per
 * nesting level of the row at listIndex, coloured from the current theme, and caps the innermost
 * segment with a coloured topper. renderAction lays out a category indicator, then an optional
 * action line built from the action's own views, then a rounded ender for IF actions. Every part
 * is sized from the shared SETTING_SIZE constants, and most heights are bound to the enclosing
 * cell or container, so the pieces stretch together when the row height changes.
 */
package app.core.api.actions.renderer;

import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.IntFieldWithTag;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.ValueSpinner;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Stateless apart from its size constants, so one instance can render any number of rows.
 */
public class ActionRendererFormal extends ActionRendererInfo {

	/*
	 * {@summary} THEME SPECIFIC SETTINGS
	 */
	private final int SETTING_SIZE_INDENT = 40;
	/**
	 * Width of the category indicator column built by getCategoryIndicator.
	 */
	private final int SETTING_SIZE_INDICATOR = 50;
	/**
	 * Width of the gradient downline inside each 40 px indentation segment.
	 */
	private final int SETTING_SIZE_LINE = 30;
	/**
	 * Height of every coloured topper band; bound heights subtract it so the band plus the block
	 * below fill the available height.
	 */
	private final int SETTING_SIZE_TOPPER = 8;
	
	/*
	 * {@summary} METHODS
	 */
	
	@Override
	public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction, BaseAction currentAction, BaseAction nextAction) {
		/*
		 * Renders visual indicators for nested action levels using colored segments and vertical lines
		 * This method visually represents the hierarchical structure of actions (indentation)
		 */
		
		/*
		 * RETURN VARIABLE
		 */
		HBox result = new HBox();
		
		/*
		 * NULL LEVELS CHECK
		 * If no levels exists return empty HBox
		 * Returns immediately if there are no nested levels
		 */
		if (levels == null) {
			return result;
		}
		if (levels.size() <= 0) {
			return result;
		}
		
		/*
		 * THEME STYLES EXTRACT
		 */
		String color = "";	
		String color2 = "";
		
		/*
		 * ACTION LAYOUT COLLECT
		 *   Variables setup
		 */
		int cnt = 0;
		// listIndex must be a valid index into levels, or ArrayList.get throws
		// IndexOutOfBoundsException; each entry of the returned list yields one segment, from the
		// outermost level to the innermost.
		ArrayList<Integer> levelTypes = levels.get(listIndex).getLevelTypes();
			
		/*
		 * ACTION LAYOUT COLLECT
		 *   Loop through level types and create visual indicators for each level
		 */
		for(int type: levelTypes) {
			// Counted before the last-segment test below, so cnt equals levelTypes.size() exactly
			// on the final pass.
			cnt ++;

			/*
			 * PART SETTING
			 *   Creates a StackPane for each level segment with fixed indentation width
			 */
			StackPane part = new StackPane();
			part.setPrefWidth(SETTING_SIZE_INDENT);
			part.setMaxWidth(SETTING_SIZE_INDENT);
			part.setMinWidth(SETTING_SIZE_INDENT);
			result.getChildren().add(part);

			/*
			 * THEME INSTANCE
			 *   Extracts current theme colors for the specific level type
			 */
			color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
			// The dark variant for this level type is the one the topper uses.
			color2 = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(type));
			
			/*
			 * DOWNLINE SETTING
			 *   Creates connecting lines between different action levels with a gradient background
			 */
			HBox downline = new HBox();
			part.getChildren().add(downline);
			// These gradient stops are fixed and do not follow the theme, so every level's
			// downline looks the same.
			downline.setStyle("-fx-background-color: linear-gradient(to right, #46606d 0%, #728893 50%, #46606d 100%);");
			downline.setPrefWidth(SETTING_SIZE_LINE);
			downline.setMaxWidth(SETTING_SIZE_LINE);
			downline.setMinWidth(SETTING_SIZE_LINE);
			// StackPane centres its children by default, so the 30 px downline sits in the middle
			// of the 40 px part with 5 px free on each side.
			StackPane.setMargin(downline, new Insets(0, 0, 0, 0));

			/*
			 * OUT OF PART LEVELS
			 *   The last level segment additionally gets a topper and a background block
			 */
			if (cnt == levelTypes.size()) {
				/*
				 * SIDELINE SETTING - VERTICAL
				 */
				HBox sideline = new HBox();
				// Added after the downline, so StackPane paints it above the downline and it
				// covers the line in the innermost segment.
				part.getChildren().add(sideline);

				/*
				 * {BORDER_PANE} CONTAINER PREP
				 */
				BorderPane box = new BorderPane();
				sideline.getChildren().add(box);

				/*
				 * TOPPER SETTING
				 *   Creates the colored header portion of the indentation block
				 */
				HBox topper = new HBox();
				// Only the innermost segment takes a theme colour; outer segments show just the
				// downline.
				topper.setStyle("-fx-background-color: "+color2+";");
				topper.setPrefWidth(SETTING_SIZE_INDENT);
				topper.setMaxWidth(SETTING_SIZE_INDENT);
				topper.setMinWidth(SETTING_SIZE_INDENT);
				topper.setPrefHeight(SETTING_SIZE_TOPPER);
				topper.setMaxHeight(SETTING_SIZE_TOPPER);
				topper.setMinHeight(SETTING_SIZE_TOPPER);
				box.setTop(topper);
				
				/*
				 * {SETTING} BOTTOM
				 *   Creates the background part of the indentation block
				 */
				HBox bottom = new HBox();
				bottom.setStyle("-fx-background-color: #f6f6f6;");	/*<--- BACKGROUND COLOR HERE*/
				bottom.setPrefWidth(SETTING_SIZE_INDENT);
				bottom.setMaxWidth(SETTING_SIZE_INDENT);
				bottom.setMinWidth(SETTING_SIZE_INDENT);
				// Example: for a 52 px cell, the part is 52, the sideline is 44 and the bottom
				// block is at least 36, leaving room for the 8 px topper inside the 44.
				bottom.minHeightProperty().bind(sideline.heightProperty().subtract(SETTING_SIZE_TOPPER));
				box.setBottom(bottom);

				/*
				 * {SIDELINE} CONTAINER SETTING
				 *   Binds the sideline height to the part height minus the topper height
				 */
				sideline.prefHeightProperty().bind(part.heightProperty().subtract(SETTING_SIZE_TOPPER));
				// Binding min, pref and max to the same expression pins the sideline to exactly
				// part height minus 8.
				sideline.minHeightProperty().bind(part.heightProperty().subtract(SETTING_SIZE_TOPPER));
				sideline.maxHeightProperty().bind(part.heightProperty().subtract(SETTING_SIZE_TOPPER));
			}
			
			/*
			 * PART CONTAINER SETTING
			 *   Binds the part height to match the parent cell height for consistent layout
			 */
			part.minHeightProperty().bind(cell.heightProperty());
			// Every segment follows the cell height, so the indentation column grows with
			// multi-line action rows.
			part.maxHeightProperty().bind(cell.heightProperty());
			part.prefHeightProperty().bind(cell.heightProperty());
		}
		
		return result;
	}
	
	@Override
	public HBox renderAction(BaseAction action, String colorLight, String colorDark, ActionsTableView actionsTableView, ActionListVariant currentListVariant){
		/*
		 * Renders the complete visual representation of an action including its configuration
		 * This method assembles the complete UI for an action block in the actions table
		 */
		
		/*
		 * RETURN VARIABLE
		 */
		HBox container = new HBox();
		// This margin is a constraint that only an HBox parent reads; it gives 4 px of space above
		// and below the row.
		HBox.setMargin(container, new Insets(4,0,4,0));

		/*
		 * CATEGORY INDICATOR
		 *   Creates the colored vertical sideline showing the action category
		 *   and places it at the start of the action container
		 */
		container.getChildren().add(getCategoryIndicator(action, colorLight, colorDark));

		/*
		 * ACTION LINE
		 *   Creates the main visual representation of the action with its parameters,
		 *   settings, and interactive controls
		 */
		Pane line = getActionLine(action, colorLight, colorDark, currentListVariant);
		// A null line means the action has nothing to show, or is a conditional whose only view is
		// skipped, so the row shows just the indicator.
		if (line != null) {
			container.getChildren().add(line);

		}
		
		/*
		 * CLOSE ACTION ENDER
		 *   Creates a special visual element (the "ender") that appears at the right edge
		 *   of IF actions
		 */
		if (action instanceof LogicIfAction) {
			// The ender is added last, so it closes the row on the right, after the action line.
			StackPane ender = new StackPane();
			// The radius list rounds only the top-right and bottom-right corners by 16 px, and the
			// 36 px minimum height matches the action line background.
			ender.setStyle("-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: 0 16 16 0;-fx-min-height: 36px;-fx-pref-width: 24px;");
			container.getChildren().add(ender);
		}
		
		return container;
	}
	
	/**
	 * Returns a BorderPane with an 8 px gradient topper and, below it, a row holding a separator
	 * followed by the restyled action views, or null when there is nothing to show; renderAction
	 * relies on that null.
	 */
	private Pane getActionLine(BaseAction action, String colorLight, String colorDark, ActionListVariant currentListVariant) {
		/*
		 * Creates a visual representation of the action line with colored background and controls
		 * Creates and formats the main action visualization container
		 */
		
		/*
		 * VARIABLES PREP
		 */
		boolean shouldRemoveFirstNode = false;

		/*
		 * ACTION LINE ELEMENTS COLLECT
		 */
		ArrayList<Node> blocks =  action.getActionLineViews(currentListVariant);

		/*
		 * IF WE HAVE NO BLOCKS, NO ACTION LINE IS RENDERED
		 */
		if (blocks.size() < 1) {
			// An empty view list ends rendering here, before any containers are built.
			return null;
		}
		
		/*
		 * {IF_ELSE_EVENTENDER} HACK
		 *   Conditional actions (IF/ELSE/END) skip their first node
		 */
		if (action instanceof LogicIfAction || action instanceof LogicElseAction || action instanceof LogicEndIfAction) {
			// Example: an IF action with views [a, b, c] shows only b and c; with just [a] the
			// method returns null.
			shouldRemoveFirstNode = true;
		}
		
		/*
		 * MAIN CONTAINER SETTINGS
		 *   Creates the root container for the action line
		 */
		BorderPane box = new BorderPane();
		
		/*
		 * TOPPER
		 */
		HBox topper = new HBox();
		topper.setPrefHeight(SETTING_SIZE_TOPPER);
		topper.setMaxHeight(SETTING_SIZE_TOPPER);
		topper.setMinHeight(SETTING_SIZE_TOPPER);
		// The gradient runs from the dark to the light category colour, and only the top-right
		// corner is rounded by 6 px.
		topper.setStyle(
			"-fx-background-color: "
			+ "linear-gradient(to right, "
				+ colorDark
				+ ", "
				+ colorLight
			+ ")"
			+ ";-fx-background-radius: 0 6 0 0;"
		);
		box.setTop(topper);
		
		/*
		 * MAIN CONTAINER SETTING
		 */
		HBox baseBackground = new HBox();
		// Nothing is placed in the centre, so the topper sits directly on top of the controls row.
		box.setBottom(baseBackground);

		/*
		 * {SETTING} SEPARATOR
		 *   Creates a vertical dividing line between sections
		 */
		HBox separator = new HBox();
		separator.setStyle("-fx-background-color: #515151;");
		// A 1 px wide bar; the margin below keeps it 6 px clear of the top and bottom edges and 8
		// px from the first control.
		JavaFXUtils.setNodeExactWidth(separator, 1);
		HBox.setMargin(separator, new Insets(6, 8, 6, 0));
		// Added before any block, so the separator is always the first child of the row.
		baseBackground.getChildren().add(separator);
		
		/*
		 * COLOR AND STYLE SETTINGS
		 *   Defines the visual style constants for different components
		 */
		final String COLOR_CONTROL_BG = "#333333";
		// Passed together with COLOR_CONTROL_BG to every custom control's setColor below, so all
		// inputs share one palette.
		final String COLOR_CONTROL_ACCENT = "#555555";
		
		/*
		 * ELEMENT ALIGNMENT
		 *   Sets uniform spacing between controls
		 */
		final int ELEMENT_SPACING = 12; 
		
		/*
		 * BASE BACKGROUND STYLE PREP
		 *   Applies special styling for IF blocks with gradient background and custom shape
		 */
		if (action instanceof LogicIfAction) {
			// IF lines get a dark grey gradient, while all other actions get the light background
			// below.
			baseBackground.setStyle(
				"-fx-background-color: "
				+ "linear-gradient(to bottom, "
					+ "#4e4e4e, "
					+ "#3e3e3e"
				+ ")"
				+ ";"
				+ "-fx-min-height: 36px;"
				+ "-fx-background-radius: 0 0 6 0;"
			);
		} else {
			// The #f6f6f6 fill matches the bottom block of the category indicator, so the
			// indicator and the line read as one band.
			baseBackground.setStyle("-fx-background-color: #f6f6f6;-fx-min-height: 36px;-fx-background-radius: 0 0 6 0;");
		}
		// Math.max(0, -2) evaluates to 0, so the row has 10 px of left padding and none on the
		// right.
		baseBackground.setPadding(new Insets(0,Math.max(0, -2),0,10));
		HBox.setMargin(baseBackground, new Insets(3,0,3,0));
		
		/*
		 * BLOCKS ITERATION
		 */
		int cnt = 0;
		// Views are moved into baseBackground in list order, so their on-screen order is the order
		// getActionLineViews returns.
		for (Node n: blocks) {
			/*
			 * At first counter should be increased!
			 * Otherwise condition with removing first element works incorrect!
			 */
			cnt ++;

			/*
			 * {IF_ELSE_EVENTENDER} HACK CONTINUATION
			 * Skip the first node of conditional actions
			 */
			if (shouldRemoveFirstNode) {
				// Only the first pass is skipped; later views of a conditional are styled and
				// added like any others.
				if (cnt == 1) {
					/*
					 * If we have only a single element, it means we dont have additional configuration.
					 */
					if (blocks.size() == 1) {
						// Return no container at all. We don't need it.
						return null;
					}
					continue; //If we need to remove first element, we just skip the first cycle
				}
			}
			
			/*
			 * VISUAL ITEM PREP
			 */
			if (n instanceof Label) {
				// Overwrites any style the action set on its labels.
				n.setStyle("-fx-text-fill: #515151;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
				HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
			}
			else if (n instanceof StackPane) {
				// Clearing the wrapper's style drops any inline style the action set on it; only
				// its direct children are restyled below, not deeper nodes.
				n.setStyle("");
				HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
				
				/*
				 * {IF} ADDITIONAL CHECKS
				 *   Styles all input controls inside stack panes with consistent formatting
				 */
				for (Node n2: ((StackPane)n).getChildren()) {
					/*
					 * {IF} TEXT_FIELD
					 */
					if (n2 instanceof TextField) {
						// Each else-if branch stops at the first matching type, so a child that
						// matches several of these types is styled only once.
						n2.setStyle(
							"-fx-text-fill: #ffffff;"
							+"-fx-background-color: #333333;"
							+ "-fx-background-radius: 10 10 10 10;"
							+"-fx-min-width: 40px;"
							+ "	-fx-pref-height: 26px;"
							+ "	-fx-min-height: 26px;"
							+ "	-fx-max-height: 26px;"
						);
					}

					/*
					 * {IF} COMBOBOX
					 */
					else if (n2 instanceof ComboBox) {
						// Same look as the text field above, with the font size also fixed at 13
						// px.
						n2.setStyle(
							"-fx-text-fill: #ffffff;"
							+"-fx-background-color: #333333;"
							+ "-fx-background-radius: 10 10 10 10;"
							+ "	-fx-pref-height: 26px;"
							+ "	-fx-min-height: 26px;"
							+ "	-fx-max-height: 26px;"					//NO MAX-WIDTH SETTING
							+"-fx-min-width: 40px;"
							+ "-fx-font-size: 13px;"
						);
					}

					/*
					 * {IF} TEXT_AREA_WITH_TAG
					 */
					else if (n2 instanceof TextAreaWithTag) {
						((TextAreaWithTag)n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
					}

					/*
					 * {IF} DROP_MULTI_LEVEL
					 */
					else if (n2 instanceof DropDownMultiLevel) {
						((DropDownMultiLevel)n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
					}

					/*
					 * {IF} TEXT_FIELD_WITH_BUTTON_AND_TAG
					 */
					else if (n2 instanceof TextFieldWithButtonAndTag) {
						((TextFieldWithButtonAndTag)n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
					}

					/*
					 * {IF} TEXT_FIELD_WITH_TAG
					 */
					else if (n2 instanceof TextFieldWithTag) {
						((TextFieldWithTag)n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
					} 

					/*
					 * {IF} TEXT_FIELD_WITH_BUTTON
					 */
					else if (n2 instanceof TextFieldWithButton) {
						((TextFieldWithButton)n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
					} 

					/*
					 * {IF} VALUE_SPINNER
					 */
					else if (n2 instanceof ValueSpinner) {
						((ValueSpinner)n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
					}

					/*
					 * {IF} INT_FIELD_WITH_TAG
					 */
					else if (n2 instanceof IntFieldWithTag) {
						((IntFieldWithTag)n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
					}
				}
			}
			/*
			 * {IF_NOT} LABEL_NOR_STACKPANE
			 */
			else {
				// Other node types lose any inline style but keep the shared right spacing.
				n.setStyle("");
				HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
			}
			
			/*
			 * BLOCK ADDING
			 */
			baseBackground.getChildren().add(n);
		}
		
		/*
		 * RETURN FINAL MAIN CONTAINER
		 */
		return box;
	}
	
	/**
	 * Returns a 50 px wide stack: a sideline with an 8 px dark topper over a light block, and the
	 * category icon drawn on top of it.
	 */
	private StackPane getCategoryIndicator(BaseAction action, String colorLight, String colorDark) {
		/*
		 * Creates a visual indicator showing the category of each action
		 * Builds the vertical colored sidebar that indicates which category an action belongs to
		 */

		/*
		 * CATEGORY_INDICATOR
		 */
		int catId = action.getCategoryId();
		// catId above selects which icon ImagePool supplies.
		StackPane categoryIndicator = new StackPane();

		/*
		 * {VERTICAL} SIDELINE_SETTING
		 */
		HBox sideline = new HBox();
		// The sideline is the first child, so the icon added later is painted over it.
		categoryIndicator.getChildren().add(sideline);

		/*
		 * {BORDER_PANE} CONTAINER_PREP
		 */
		BorderPane box = new BorderPane();
		sideline.getChildren().add(box);

		/*
		 * {SETTING} TOPPER
		 */
		HBox topper = new HBox();
		// Uses the dark category colour, matching the start of the action line's topper gradient.
		topper.setStyle("-fx-background-color: " + colorDark + ";");
		topper.setPrefWidth(SETTING_SIZE_INDICATOR);
		topper.setMaxWidth(SETTING_SIZE_INDICATOR);
		topper.setMinWidth(SETTING_SIZE_INDICATOR);
		topper.setPrefHeight(SETTING_SIZE_TOPPER);
		topper.setMaxHeight(SETTING_SIZE_TOPPER);
		topper.setMinHeight(SETTING_SIZE_TOPPER);
		box.setTop(topper);
		
		/*
		 * {SETTING} BOTTOM
		 */
		HBox bottom = new HBox();
		bottom.setStyle("-fx-background-color: #f6f6f6;");	/*<--- BACKGROUND COLOR HERE*/
		bottom.setPrefWidth(SETTING_SIZE_INDICATOR);
		bottom.setMaxWidth(SETTING_SIZE_INDICATOR);
		bottom.setMinWidth(SETTING_SIZE_INDICATOR);
		// Example: in a 44 px row, the sideline is 44 and the bottom block is at least 36, below
		// the 8 px topper.
		bottom.minHeightProperty().bind(sideline.heightProperty().subtract(SETTING_SIZE_TOPPER));
		box.setBottom(bottom);

		/*
		 * {SIDELINE} CONTAINER
		 */
		sideline.prefHeightProperty().bind(categoryIndicator.heightProperty());
		// The sideline fills the indicator exactly, so its coloured background spans the full row
		// height.
		sideline.minHeightProperty().bind(categoryIndicator.heightProperty());
		sideline.maxHeightProperty().bind(categoryIndicator.heightProperty());

		/*
		 * INDICATOR WIDTH
		 */
		JavaFXUtils.setNodeExactWidth(categoryIndicator, SETTING_SIZE_INDICATOR);

		/*
		 * CATEGORY ICON
		 */
		ImageView categoryIcon = new ImageView(ImagePool.get().getCategoryIcon(catId, "#515151"));
		// StackPane centres the icon over the sideline by default.
		categoryIndicator.getChildren().add(categoryIcon);
		
		/*
		 * RETURN FINAL MAIN CONTAINER
		 */
		return categoryIndicator;
	}
}
