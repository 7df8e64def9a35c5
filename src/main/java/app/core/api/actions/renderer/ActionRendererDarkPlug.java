/*
 * Builds the JavaFX nodes for one row of an action list in a dark style. renderLevels draws the
 * indentation column: vertical lines, an elbow and a dot for each nesting level of the row.
 * renderAction puts the row together from a category indicator pill, the action's own views
 * restyled by getActionLine (or a gray text summary when disabled), an optional hidden toolbox,
 * and an end cap for some event types. getActionLine picks a background and a styling path by
 * action type. It then hands the action's view nodes to recursive helpers that walk Pane children
 * and replace or append inline CSS and HBox margins. The nodes passed in are changed in place and
 * added to new parents, so each row should be rendered from views built for it.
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
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.KeyPressAction;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.input.actions.MouseClickAction;
import app.categories.input.actions.macos.HoldKeyPressMacOsAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.events.AutoUpdaterEvent;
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
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.api.actions.ActionApi;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.api.actions.EndEventAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.IntFieldWithTag;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsMultipleRows;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.core.views.ValueSpinner;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.sdk.Plugin;
import app.sdk.PluginAction;
import app.sdk.Sdk;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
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
 * Holds no state beyond the constant fields, so one instance can render any number of rows. Every
 * public method builds new containers on each call and returns them without keeping a reference.
 */
public class ActionRendererDarkPlug extends ActionRendererInfo {

    /**
     * Width in pixels of each level column in the indentation strip. The elbow line takes half of
     * it (20) and starts at the column's center, where the vertical line sits.
     */
    private final int SETTING_SIZE_INDENT = 40;
    /**
     * Fixed width of the icon-style category indicator. Keyword pills such as IF or REPEAT are
     * sized by their label instead.
     */
    private final int SETTING_SIZE_INDICATOR = 50;
    /**
     * Thickness in pixels of both the vertical level lines and the horizontal elbow.
     */
    private final int SETTING_SIZE_LINE = 4;
    /**
     * Base gap between row elements, used as a right margin. Divided by 4 (3.0) it gives the top
     * and bottom margin of the action line background, and divided by 3 (4.0) the top margin of
     * labels in key press and visuals rows.
     */
    private final int ELEMENT_SPACING = 12;

    /**
     * Background and accent colors passed to setColor on the custom input controls. The TextField,
     * ComboBox and ColorPicker CSS strings repeat the same hex values as literals rather than
     * reading these fields, so changing the color means editing those strings too.
     */
    private final String COLOR_CONTROL_BG = "#2a2a2a";
    private final String COLOR_CONTROL_ACCENT = "#555555";

    /**
     * Returns an HBox holding one fixed-width StackPane for each entry in
     * levels.get(listIndex).getLevelTypes(). Every part gets a vertical line, and the last part
     * also gets a horizontal elbow and a round dot. Example: level types [0, 2] give two 40px
     * columns. The first shows only a line in the dark theme color for 0. The second shows a line,
     * an elbow and a dot in the colors for 2. listIndex must be a valid index, and currentAction
     * must be non-null whenever the level list is not empty.
     */
    @Override
    public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction, BaseAction currentAction, BaseAction nextAction) {
        // if this returns null or empty levels, then no lines/indentation gets built!
        HBox result = new HBox();

        // Without this guard, levels.get(listIndex) would throw on a null or empty list. Returning
        // an empty HBox gives the row no indentation.
        if (levels == null || levels.size() <= 0) return result;

        // Both colors are reassigned on every iteration. cnt counts from 1, so it equals
        // levelTypes.size() on the last column.
        String color = ""; // color of the dot
        String color2 = ""; // color of the connecting lines
        int cnt = 0;

        // An empty level list skips the loop, and the method returns the empty HBox.
        ArrayList<Integer> levelTypes = levels.get(listIndex).getLevelTypes();

        for (int type : levelTypes) {
            cnt++;
            StackPane part = new StackPane();
            // Setting pref, min and max to the same value stops the parent HBox from stretching or
            // shrinking the column, so lines stay aligned from row to row.
            part.setPrefWidth(SETTING_SIZE_INDENT);
            part.setMaxWidth(SETTING_SIZE_INDENT);
            part.setMinWidth(SETTING_SIZE_INDENT);
            result.getChildren().add(part);

            // A level type of -1 gets a fixed gray for both the line and the dot instead of a
            // theme lookup.
            if (type == -1) {
                // no level color, only indentation
                color = "#363636";
                color2 = "#363636";
            } else {
                // The level type is passed straight to the theme as a color index. The dot uses
                // the primary shade and the lines use the dark shade.
                color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
                color2 = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(type));
            }

            /* Draw the vertical line of this level */
            HBox downline = new HBox();
            part.getChildren().add(downline);
            // The vertical line always uses the dark shade, color2. The dot below uses color.
            downline.setStyle("-fx-background-color: " + color2 + ";");
            downline.setPrefWidth(SETTING_SIZE_LINE);
            downline.setMaxWidth(SETTING_SIZE_LINE);
            downline.setMinWidth(SETTING_SIZE_LINE);

            // for the next action, if there is one, to know whether the current line must end at 50% height
            boolean isLastBlock = (cnt == levelTypes.size());
            // When the next row is an else, an end-if, an end-repeat, an end of file iteration or
            // an end of a held key press, the innermost line is cut to the top half of the cell so
            // it stops at the elbow. Example: in a 40px cell the line gets a max height of 20 and
            // a bottom margin of 20. The StackPane then lays it out in the top 20 pixels only.
            if (nextAction != null
                    && isLastBlock
                    && (nextAction instanceof LogicElseAction || nextAction instanceof LogicEndIfAction || nextAction instanceof EndIfFileAction || nextAction instanceof LogicRepeatAmountEndAction || nextAction instanceof IterateFilesFromFolderEndAction || nextAction instanceof HoldKeyPressEndAction)
            ) {
                downline.maxHeightProperty().bind(part.heightProperty().multiply(0.5));

                // StackPane margins are Insets values and cannot be bound directly. The property
                // follows half the part height, and its listener rewrites the bottom margin on
                // every change.
                DoubleProperty prop = new SimpleDoubleProperty();
                prop.addListener((observable, oldValue, newValue) -> StackPane.setMargin(downline, new Insets(0, 0, newValue.doubleValue(), 0)));
                prop.bind(part.heightProperty().multiply(0.5));
                // The line node keeps the property reachable for as long as the row exists.
                downline.getProperties().put("bottomMarginProperty", prop);
            } else {
                // In every other case the line has no margin, so it spans the full cell height and
                // joins the lines in the rows above and below.
                StackPane.setMargin(downline, new Insets(0, 0, 0, 0));
            }

            // Only the innermost column gets the elbow and dot that point toward the action's
            // indicator.
            if (isLastBlock) {
                // if this is the last block for this container / action, we need to draw the sideline too.
                HBox sideline = new HBox();
                part.getChildren().add(sideline);
                // Half the indent width: 40 / 2d = 20 pixels.
                sideline.setPrefWidth(SETTING_SIZE_INDENT / 2d);
                sideline.setMaxWidth(SETTING_SIZE_INDENT / 2d);
                sideline.setMinWidth(SETTING_SIZE_INDENT / 2d);
                // The elbow is as thick as the vertical line, so the two look like one stroke.
                sideline.setPrefHeight(SETTING_SIZE_LINE);
                sideline.setMaxHeight(SETTING_SIZE_LINE);
                sideline.setMinHeight(SETTING_SIZE_LINE);

                // If the action is disabled, we gray out the sideline
                if (currentAction.isDisabled()) {
                    sideline.setStyle("-fx-background-color: #363636;");
                } else {
                    sideline.setStyle("-fx-background-color: " + color2 + ";");
                }

                // The StackPane centers children. A 20px elbow with a 20px left margin therefore
                // sits across pixels 20 to 40 of the 40px column, running from the vertical line
                // at the center to the column's right edge.
                StackPane.setMargin(sideline, new Insets(0, 0, 0, SETTING_SIZE_INDENT / 2d));

                HBox dot = new HBox();
                part.getChildren().add(dot);
                // A 10 by 10 box with a 5px radius draws as a circle, centered on the line where
                // the elbow begins.
                JavaFXUtils.setControlSize(dot, 10, 10);
                dot.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 5px;");
            }

            // The part's min, max and pref heights are all bound to the cell height, so the column
            // grows with taller rows (for example multi-line comments) and the lines never leave
            // gaps.
            part.minHeightProperty().bind(cell.heightProperty());
            part.maxHeightProperty().bind(cell.heightProperty());
            part.prefHeightProperty().bind(cell.heightProperty());
        }

        return result;
    }

    /**
     * Children are added in this order: category indicator (left out for comments), action line or
     * disabled summary, toolbox wrapper, and end cap for certain events. When getActionLine
     * returns null, the row gets neither a line nor a toolbox, and shows only its indicator and
     * possibly an end cap.
     */
    @Override
    public HBox renderAction(BaseAction action, String colorLight, String colorDark, ActionsTableView actionsTableView, ActionListVariant currentListVariant) {
        HBox container = new HBox();
        // The 1px top and bottom margin only takes effect if the returned container is placed in
        // an HBox.
        HBox.setMargin(container, new Insets(1, 0, 1, 0));
        // Comment actions get no category indicator
        if (!(action instanceof CommentAction)) {
            // Disabled actions get their indicator in flat gray instead of the category gradient.
            if (action.isDisabled()) {
                container.getChildren().add(getCategoryIndicator(action, "#363636", "#363636"));
            } else {
                container.getChildren().add(getCategoryIndicator(action, colorLight, colorDark));
            }
        }

        // May be null for end markers, empty views, or rows whose only block is the skipped first
        // block.
        Node actionLine = getActionLine(action, colorLight, colorDark, currentListVariant);

        // getActionLine returns null when the action has no line to show
        if (actionLine != null) {
            if (action.isDisabled()) {
                // The disabled summary replaces the interactive controls. The real line node is
                // only read to build the summary text and is not added to the row.
                container.getChildren().add(createDisabledLine(actionLine, action));
            } else {
                container.getChildren().add(actionLine);
            }

            // The toolbox is wrapped in rounded caps, handed to the action through
            // setToolboxWrapper, and then hidden. Each row starts with its toolbox out of sight,
            // and showing it is left to the action.
            Node toolbox = action.getToolBoxCore();
            if (toolbox != null) {
                Node toolboxWrapper = getToolbox(action, toolbox, colorLight, colorDark);
                action.setToolboxWrapper(toolboxWrapper);
                container.getChildren().add(toolboxWrapper);
                // The 10px left margin separates the toolbox pill from the action line.
                HBox.setMargin(toolboxWrapper, new Insets(2, 0, 2, 10));
                action.hideToolboxWrapper();
            }
        }

        // these events get a rounded closing cap at the end of their row
        if (action instanceof OnObsCPUToTextEvent
                || action instanceof AutoUpdaterEvent
                || action instanceof KeepButtonImageLinkedToExternalFileEvent
                || action instanceof OnSourceOutputToIconEvent
        ) {
            // Closing cap for these event rows: 24px wide, at least 36px high, with the top-right
            // and bottom-right corners rounded by 16 and the same gradient as the indicator.
            StackPane ender = new StackPane();
            ender.setStyle("-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: 0 " + 16 + " " + 16 + " 0;-fx-min-height: 36px;-fx-pref-width: 24px;");
            container.getChildren().add(ender);
        }

        return container;
    }

    /**
     * Builds a gray bar with one white label instead of the action's controls. Its right corners
     * are rounded by 16 to close the row like the other line backgrounds.
     */
    private Node createDisabledLine(Node actionLine, BaseAction action) {
        HBox result = new HBox();

        String css = "-fx-background-color: linear-gradient(to bottom, #363636, #343434);-fx-min-height: 36px;";
        css += "-fx-background-radius: 0 " + 16 + " " + 16 + " 0;";

        result.setStyle(css);

        // The text is the fixed prefix followed by whatever ActionApi derives from the original
        // line and action. For a representation "X" the label reads "[ DISABLED ] -X".
        String output = "[ DISABLED ] -" + ActionApi.getStringRepresentationOfActionNode(actionLine, action);
        Label lbl = new Label(output);
        lbl.setStyle("-fx-text-fill: #ffffff;");

        // The 12px top margin moves the label down inside the 36px bar. The 10px left margin keeps
        // it away from the gray indicator.
        HBox.setMargin(lbl, new Insets(12, 16, 0, 10));
        result.getChildren().add(lbl);

        return result;
    }

    /**
     * Returns the styled line for an action, or null when there is nothing to show. Comment
     * actions and LogicExtendedIfAction return from their own branches. All other actions go
     * through the generic per-block loop and then through a second, type-specific styling pass at
     * the end of the method. That pass therefore never touches comment or extended-if rows.
     */
    private HBox getActionLine(BaseAction action, String colorLight, String colorDark, ActionListVariant currentListVariant) {
        boolean shouldRemoveFirstNode = false;

        // Block views come from the action and depend on which list variant is showing.
        ArrayList<Node> blocks = action.getActionLineViews(currentListVariant);
        // No views means no line. renderAction then also skips the toolbox.
        if (blocks.size() < 1) return null;

        // These closing actions return null even when they have views, so the row shows only its
        // indicator.
        if (action instanceof EndEventAction
                || action instanceof IterateFilesFromFolderEndAction
                || action instanceof LogicRepeatAmountEndAction
        ) {
            // these actions are shown by their category indicator only
            return null;
        }

        // for these action types the first node of the row is not shown
        if (action instanceof LogicIfAction
                || action instanceof LogicElseAction
                || action instanceof IfFileAction
                || action instanceof EndIfFileAction
                || action instanceof LogicExtendedIfAction
                || action instanceof HttpGetAction
                || action instanceof HttpPutAction
                || action instanceof HttpPostAction
                || action instanceof HttpPatchAction
                || action instanceof HttpDeleteAction
                || action instanceof LogicEndIfAction
        ) {
            shouldRemoveFirstNode = true;
        }

        // Every background is at least 36px high. LogicIfAction keeps square right corners. Other
        // non-comment types round the right corners by 5. Plugin actions get 10px padding on both
        // sides instead of left only.
        HBox baseBackground = new HBox();
        if (action instanceof LogicIfAction) {
            baseBackground.setStyle("-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 36px;");
            baseBackground.setPadding(new Insets(0, Math.max(0, -2), 0, 10));
        } else if (action instanceof CommentAction) {
            // Comment rows have no bar, so the comment text sits directly on the list background.
            baseBackground.setStyle("-fx-background-color: transparent;-fx-min-height: 36px;");
        } else if (action instanceof PluginAction) {
            baseBackground.setStyle("-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 36px;-fx-background-radius: 0 " + 5 + " " + 5 + " 0;");
            baseBackground.setPadding(new Insets(0, 10, 0, 10));
        } else {
            baseBackground.setStyle("-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 36px;-fx-background-radius: 0 " + 5 + " " + 5 + " 0;");
            baseBackground.setPadding(new Insets(0, Math.max(0, -2), 0, 10));
        }
        // 12 / 4d gives a 3px margin above and below the line.
        HBox.setMargin(baseBackground, new Insets(ELEMENT_SPACING / 4d, 0, ELEMENT_SPACING / 4d, 0));

        // Only VBox blocks of a comment are restyled and added. Blocks of any other type are left
        // out of the row.
        if (action instanceof CommentAction) {
            for (Node n : blocks) {
                if (n instanceof VBox) {
                    n.setStyle("-fx-padding: 0 0 0 0;");
                    ((VBox) n).setPadding(new Insets(0));
                    // The 20px top margin moves the comment block down within the row.
                    HBox.setMargin(n, new Insets(20, 0, 0, 0));

                    for (Node childNode : ((VBox) n).getChildren()) {
                        if (childNode instanceof Label) {
                            String currentStyle = childNode.getStyle();
                            // The gray monospace style is appended to each label's existing inline
                            // style rather than replacing it.
                            childNode.setStyle(currentStyle + "-fx-text-fill: #7d7d7d;-fx-font-family: monospace;-fx-font-size: 14px;-fx-padding: 0px;");
                            VBox.setMargin(childNode, new Insets(0, 0, 0, 0));
                        } else if (childNode instanceof TextArea) {
                            ((TextArea) childNode).setStyle("-fx-font-family: monospace;-fx-text-fill: #e3e3e3;-fx-background-color: #3e3e3e;-fx-background-radius: 10px;-fx-padding: 10px;");
                        }
                    }

                    baseBackground.getChildren().add(n);
                }
            }
            return baseBackground;
        } else if (action instanceof LogicExtendedIfAction) {
            String lblStyle = "-fx-text-fill: #d4d4d4;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;";

            // The order matters. Labels are styled first. StackPane styles are then cleared to the
            // empty string. Comboboxes and custom controls are recolored. Nodes tagged with user
            // data 255 are restyled last, so that CSS overrides anything set on them by the
            // earlier passes.
            setStyleForAllLabels(blocks, lblStyle);
            setStyleForAllStackpanes(blocks, "");
            setStyleForAllComboboxes(blocks);

            setColorForControl(blocks);
            setStyleForControlWithUserTag(blocks, 255, "-fx-background-color: transparent; -fx-pref-height: 36px;");
            int cnt = 0;
            for (Node n : blocks) {
                cnt++;

                // The first block stays in the row. Only child 0 of its first child HBox is
                // hidden, and only if it is a Label. Its widths and margin are set to zero so it
                // takes no space. When the first block is a VBox, it must have at least one child,
                // because get(0) is called on it.
                if (shouldRemoveFirstNode && cnt == 1) {
                    if (n != null) {
                        // the leading label of the first node sits in an HBox inside a VBox; hide it
                        if (n instanceof VBox) {
                            Node c2 = ((VBox) n).getChildren().get(0);
                            if (c2 != null) {
                                if (c2 instanceof HBox) {
                                    Node lbl = ((HBox) c2).getChildren().get(0);
                                    if (lbl != null) {
                                        if (lbl instanceof Label) {
                                            ((Label) lbl).setVisible(false);
                                            ((Label) lbl).setMaxWidth(0);
                                            ((Label) lbl).setMinWidth(0);
                                            ((Label) lbl).setPrefWidth(0);
                                            // Clearing the margin left by setStyleForAllLabels
                                            // means the hidden label leaves no 12px gap.
                                            HBox.setMargin(lbl, new Insets(0, 0, 0, 0));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                baseBackground.getChildren().add(n);
            }

            return baseBackground;
        } else {
            // Generic branch: each block is styled by its own type, then moved into
            // baseBackground.
            int cnt = 0;

            for (Node n : blocks) {
                cnt++;

                if (shouldRemoveFirstNode && cnt == 1) {
                    // If the skipped first block is the only one, the row has nothing to show.
                    // Null makes renderAction leave out the line and the toolbox.
                    if (blocks.size() == 1) {
                        return null; // if there is no second node we just won't use this line
                    } else {
                        // The first block is never added to baseBackground, so it is not displayed
                        // in this row.
                        continue;
                    }
                }

                // The style replaces the label's inline style. Key press rows also get a 4px top
                // margin (12 / 3d) and left alignment, so their text lines up with the key
                // buttons.
                if (n instanceof Label) {
                    n.setStyle("-fx-text-fill: #d4d4d4;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;-fx-padding: 0px;");

                    if (action instanceof KeyPressActionV2
                            || action instanceof HoldKeyPressAction
                            || action instanceof HoldKeyPressMacOsAction
                            || action instanceof HoldKeyPressEndAction
                            || action instanceof KeyPressAction
                    ) {
                        HBox.setMargin(n, new Insets(ELEMENT_SPACING / 3d, ELEMENT_SPACING, 0, 0));
                        ((Label) n).setAlignment(Pos.CENTER_LEFT);
                    } else {
                        HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
                    }
                } else if (n instanceof TextFlow) {

                    // Each piece inside the TextFlow gets a light fill appended. The whole
                    // background's padding becomes 10 on both sides, though the HTTP pass further
                    // down sets it to 20.
                    for (Node n2 : ((TextFlow) n).getChildren()) {
                        n2.setStyle(n2.getStyle() + "-fx-fill: #d4d4d4;");
                    }

                    baseBackground.setPadding(new Insets(0, 10, 0, 10));
                } else if (n instanceof VBox) {
                    // A VBox block becomes transparent. Its direct Label children are styled
                    // without indentation, and its direct HBox children are treated as lines
                    // through processLine. Deeper children are left as they are.
                    n.setStyle("-fx-background-color: transparent;");

                    ArrayList<Node> childs = new ArrayList<Node>();
                    for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                        Node n2 = ((Pane) n).getChildren().get(i);
                        childs.add(n2);

                        if (n2 instanceof Label) {
                            // Passing false gives the label 20px of right padding and no left
                            // indentation.
                            applyLabel(n2, action, false);
                        } else if (n2 instanceof HBox) {
                            // Lines inside a VBox are where plugin actions can receive a left
                            // indentation on their labels.
                            processLine(n2, colorLight, colorDark, action);
                        }
                    }

                } else if (n instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
                    ((TextFieldWithVisualTagsAndButtonSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n instanceof TextFieldWithVisualTagsSingleRow) {
                    ((TextFieldWithVisualTagsSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n instanceof IntFieldWithTag) {
                    ((IntFieldWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n instanceof StackPane) {

                    // A StackPane block has its own style cleared and gets a right margin. Only
                    // its direct children are styled by type. Deeper nodes are not visited here.
                    n.setStyle("");
                    HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));

                    for (Node n2 : ((StackPane) n).getChildren()) {
                        // Plain text fields are fixed at 26px high with 10px rounded corners, so
                        // they fit inside the 36px bar.
                        if (n2 instanceof TextField) {

                            ((TextField) n2).setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";-fx-min-width: 40px;" +
                                    "\t-fx-pref-height: 26px;" +
                                    "\t-fx-min-height: 26px;" +
                                    "\t-fx-max-height: 26px;");
                        } else if (n2 instanceof ComboBox) {

                            ((ComboBox) n2).setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";" +
                                    "\t-fx-pref-height: 26px;" +
                                    "\t-fx-min-height: 26px;" +
                                    "\t-fx-max-height: 26px;-fx-min-width: 40px;-fx-font-size: 13px;");
                        } else if (n2 instanceof ColorPicker) {

                            ((ColorPicker) n2).setStyle("-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                        } else if (n2 instanceof TextAreaWithTag) {
                            ((TextAreaWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof DropDownMultiLevel) {
                            ((DropDownMultiLevel) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
                            ((TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof TextFieldWithVisualTagsSingleRow) {
                            ((TextFieldWithVisualTagsSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof TextFieldWithButtonAndTag) {
                            ((TextFieldWithButtonAndTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof TextFieldWithTag) {
                            ((TextFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof TextFieldWithButton) {
                            ((TextFieldWithButton) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof IntFieldWithTag) {
                            ((IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof ValueSpinner) {
                            ((ValueSpinner) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        } else if (n2 instanceof TextFieldWithVisualTagsMultipleRows) {
                            ((TextFieldWithVisualTagsMultipleRows) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                        }
                    }
                } else if (n instanceof Button) {
                    // Buttons keep their own style and only get spacing.
                    HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
                } else if (n instanceof HBox) {
                    // An HBox block has its own inline style cleared and gets a right margin. Its
                    // children's styles are left unchanged.
                    n.setStyle("");
                    HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));

                    ArrayList<Node> childs = new ArrayList<Node>();
                    boolean allChildsAreText = false;
                    for (Node n2 : ((HBox) n).getChildren()) {
                        if (n2 instanceof Text) {
                            continue;
                        } else {
                            allChildsAreText = false;
                            break;
                        }
                    }
                } else {
                    // Any other node type has its inline style cleared and gets the standard right
                    // margin.
                    n.setStyle("");
                    HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
                }

                // Adding the block to baseBackground removes it from any parent it had before.
                baseBackground.getChildren().add(n);
            }
        }

        // This second pass runs only for rows from the generic branch. It walks the full block
        // tree, so nested controls missed by the loop above are styled here.
        if (action instanceof ChangeButtonVisualsAction) {
            setColorForControl(blocks);
            setStyleForAllComboboxes(blocks);
            setStyleForAllColorpickers(blocks);
            String s = "-fx-text-fill: #d4d4d4;-fx-pref-height: 36px;-fx-padding: 0px;";
            // Label styles are appended, with a 4px top margin and a 12px right margin.
            addStyleForAllLabels(blocks, s, new Insets(ELEMENT_SPACING / 3d, ELEMENT_SPACING, 0, 0));

            // Only nodes whose class is exactly BorderPane get the 20px right padding. Subclasses
            // do not match.
            addPaddingFor(BorderPane.class, blocks, new Insets(0, 20, 0, 0));
        } else if (action instanceof KeyPressAction
                || action instanceof HoldKeyPressAction
                || action instanceof HoldKeyPressMacOsAction
                || action instanceof HoldKeyPressEndAction
                || action instanceof KeyPressActionV2
        ) {
            // Repeats the label margin from the loop for labels nested anywhere. Buttons get 4px
            // above and below, so they sit vertically centered in the 36px bar.
            String s = "-fx-text-fill: #d4d4d4;-fx-pref-height: 36px;-fx-padding: 0px;";
            addStyleForAllLabels(blocks, s, new Insets(ELEMENT_SPACING / 3d, ELEMENT_SPACING, 0, 0));
            applyMarginForAllButtons(blocks, new Insets(ELEMENT_SPACING / 3d, ELEMENT_SPACING, ELEMENT_SPACING / 3d, 0));
        } else if (action instanceof HttpPostAction
                || action instanceof HttpPutAction
                || action instanceof HttpDeleteAction
                || action instanceof HttpPatchAction
                || action instanceof HttpGetAction
        ) {
            // HTTP rows append a light text color to labels and Text nodes. Their padding becomes
            // 20 on both sides, replacing any value set earlier.
            String s = "-fx-text-fill: #d4d4d4;";
            addStyleForAllLabels(blocks, s, new Insets(0, ELEMENT_SPACING, 0, 0));
            String textStyle = "-fx-fill: #d4d4d4;";
            addStyleForAllTexts(blocks, textStyle);
            baseBackground.setPadding(new Insets(0, 20, 0, 20));
        } else if (action instanceof PluginAction) {
            // plugin actions get no further styling
        } else {
            // This replaces rather than appends the inline style of every label in the tree,
            // including labels that applyLabel styled inside VBox lines. Labels tagged with user
            // data 301 are the only ones left unchanged.
            String lblStyle = "-fx-text-fill: #d4d4d4;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;";
            setStyleForAllLabels(blocks, lblStyle);

            String textStyle = "-fx-fill: #d4d4d4;";
            addStyleForAllTexts(blocks, textStyle);
        }

        return baseBackground;
    }

    /**
     * Appends a padding declaration to every node whose class is exactly cls, at any depth.
     * Example: Insets(0, 20, 0, 0) appends "-fx-padding: 0.0 20.0 0.0 0.0;". Matched nodes that
     * are Panes are searched as well.
     */
    private void addPaddingFor(Class<?> cls, ArrayList<Node> blocks, Insets insets) {
        for (Node n : blocks) {
            if (n.getClass() == cls) {
                String css = n.getStyle();
                n.setStyle(css + "-fx-padding: " + insets.getTop() + " " + insets.getRight() + " " + insets.getBottom() + " " + insets.getLeft() + ";");
            }

            // Recursion follows Pane children only. Controls are not Panes, so their internal skin
            // nodes are never visited.
            if (n instanceof Pane) {
                ArrayList<Node> childs = new ArrayList<Node>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    childs.add(((Pane) n).getChildren().get(i));
                }
                addPaddingFor(cls, childs, insets);
            }
        }
    }

    /**
     * Styles one line of a VBox block. The HBox becomes transparent, and its direct children are
     * styled by type. Nodes that are not HBoxes are ignored.
     */
    private void processLine(Node node, String colorLight, String colorDark, BaseAction action) {
        if (node instanceof HBox) {
            node.setStyle("-fx-background-color: transparent;");

            ArrayList<Node> childs = new ArrayList<Node>();
            for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                Node n2 = ((Pane) node).getChildren().get(i);

                if (n2 instanceof StackPane) {
                    // A StackPane child is styled through its first child only, in applyControl.
                    applyControl(n2, colorLight, colorDark);
                } else if (n2 instanceof Label) {
                    // true lets plugin actions push the label right by their suggestion
                    // indentation.
                    applyLabel(n2, action, true);
                } else if (n2 instanceof TextField) {
                    ((TextField) n2).setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";-fx-min-width: 40px;" +
                            "\t-fx-pref-height: 26px;" +
                            "\t-fx-min-height: 26px;" +
                            "\t-fx-max-height: 26px;");
                } else if (n2 instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
                    ((TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof TextFieldWithVisualTagsSingleRow) {
                    ((TextFieldWithVisualTagsSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof IntFieldWithTag) {
                    ((IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof ColorPicker) {
                    ((ColorPicker) n2).setStyle("-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                }
            }

        } else {
            return;
        }
    }

    /**
     * Appends a transparent background and zero padding to the StackPane, then styles only its
     * first child. Example: for a StackPane holding a TextField and a Label, only the TextField is
     * restyled. An empty StackPane just gets the append and the margin.
     */
    private void applyControl(Node node, String colorLight, String colorDark) {
        if (node instanceof StackPane) {
            String currentStyle = node.getStyle();
            node.setStyle(currentStyle + "-fx-background-color: transparent;-fx-padding: 0px;");

            if (((StackPane) node).getChildren().size() > 0) {
                Node n2 = ((StackPane) node).getChildren().get(0);

                if (n2 instanceof TextField) {
                    applyTextField(n2, colorLight, colorDark);
                } else if (n2 instanceof ComboBox) {
                    applyCombobox(n2, colorLight, colorDark);
                } else if (n2 instanceof Label) {
                    // No action is passed because indentation is off, and applyLabel only reads
                    // the action when indentation is on.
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
                    ((ColorPicker) n2).setStyle("-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                } else if (n2 instanceof TextFieldWithVisualTagsMultipleRows) {
                    ((TextFieldWithVisualTagsMultipleRows) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                }
            }

            // The 12px right margin only applies when this StackPane sits in an HBox.
            HBox.setMargin(node, new Insets(0, ELEMENT_SPACING, 0, 0));
        }
    }

    /**
     * Replaces the ComboBox's inline style with the fixed 26px dark rounded look and adds the
     * standard right margin.
     */
    private void applyCombobox(Node node, String colorLight, String colorDark) {
        ((ComboBox) node).setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";" +
                "\t-fx-pref-height: 26px;" +
                "\t-fx-min-height: 26px;" +
                "\t-fx-max-height: 26px;-fx-min-width: 40px;-fx-font-size: 13px;");

        HBox.setMargin(node, new Insets(0, ELEMENT_SPACING, 0, 0));
    }

    /**
     * Replaces the TextField's inline style with the same 26px dark look. Unlike applyCombobox, it
     * sets no margin.
     */
    private void applyTextField(Node node, String colorLight, String colorDark) {
        ((TextField) node).setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";-fx-min-width: 40px;" +
                "-fx-pref-height: 26px;" +
                "-fx-min-height: 26px;" +
                "-fx-max-height: 26px;-fx-font-size: 13px;");
    }

    /**
     * Appends white 13px text and a padding of "top right bottom left". With indentation, a plugin
     * action whose suggestion indentation is 24 gets "0px 0px 0px 24px;". Any other action gets
     * all zeros. Without indentation the result is "0px 20px 0px 0px;". paddingLeft carries the
     * closing semicolon because it comes last in the string.
     */
    private void applyLabel(Node node, BaseAction action, boolean shouldApplyIndentation) {
        String currentStyle = node.getStyle();

        String paddingLeft = "0px;";
        String paddingRight = "0px";
        if (shouldApplyIndentation) {
            if (action != null && action instanceof PluginAction pluginAction && pluginAction.getSuggestionLineIndentation() > -1) {
                paddingLeft = pluginAction.getSuggestionLineIndentation() + "px;";
            }
        } else {
            paddingRight = "20px";
        }

        node.setStyle(currentStyle + "-fx-text-fill: #ffffff;-fx-min-height: 26px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-background-color: transparent;-fx-font-size: 13px;-fx-background-radius: 0px;-fx-padding: 0px " + paddingRight + " 0px " + paddingLeft);
        HBox.setMargin(node, new Insets(0, ELEMENT_SPACING, 0, 0));
    }

    /**
     * Replaces the inline style of every node whose user data equals tag, at any depth. User data
     * found on any visited node must be null or an Integer, since it is cast to int.
     */
    private void setStyleForControlWithUserTag(ArrayList<Node> blocks, int tag, String controlCss) {
        for (Node n : blocks) {
            if (n.getUserData() != null) {
                int ud = (int) n.getUserData();
                if (ud == tag) {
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
     * Calls setColor with the two control colors on every recognized custom control in the tree.
     * The tree is walked through Pane children, so controls nested inside containers are reached
     * too.
     */
    private void setColorForControl(ArrayList<Node> blocks) {
        for (Node n : blocks) {
            if (n instanceof TextAreaWithTag) {
                ((TextAreaWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof DropDownMultiLevel) {
                ((DropDownMultiLevel) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof TextFieldWithButtonAndTag) {
                ((TextFieldWithButtonAndTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof TextFieldWithTag) {
                ((TextFieldWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof TextFieldWithButton) {
                ((TextFieldWithButton) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof ValueSpinner) {
                ((ValueSpinner) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof IntFieldWithTag) {
                ((IntFieldWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof TextFieldWithVisualTagsSingleRow) {
                ((TextFieldWithVisualTagsSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
                ((TextFieldWithVisualTagsAndButtonSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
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
     * Replaces the style of every ComboBox in the tree and gives each a 12px right margin.
     * ComboBoxes are Controls, so recursion does not descend into them.
     */
    private void setStyleForAllComboboxes(ArrayList<Node> blocks) {
        String controlCss = "-fx-text-fill: #ffffff;-fx-background-color: #2a2a2a;-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";" +
                "\t-fx-pref-height: 26px;" +
                "\t-fx-min-height: 26px;" +
                "\t-fx-max-height: 26px;-fx-min-width: 40px;-fx-font-size: 13px;";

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
     * Same as the ComboBox pass, for ColorPickers. Here the background is read from
     * COLOR_CONTROL_BG instead of written as a literal.
     */
    private void setStyleForAllColorpickers(ArrayList<Node> blocks) {
        String controlCss = "-fx-background-color: " + COLOR_CONTROL_BG + ";-fx-background-radius: " + 10 + " " + 10 + " " + 10 + " " + 10 + ";-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;";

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
     * Replaces the inline style of every StackPane in the tree with lblStyle. Called with an empty
     * string, it clears them. It also sets the standard right margin.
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
     * Replaces the style of every Label in the tree and sets a 12px right margin. A label whose
     * user data is 301 is skipped. Any other non-null user data on a label must be an Integer,
     * because it is cast to int.
     */
    private void setStyleForAllLabels(ArrayList<Node> blocks, String lblStyle) {
        for (Node n : blocks) {
            if (n instanceof Label lbl) {
                if (lbl.getUserData() != null && ((int) lbl.getUserData()) == 301) {
                    // labels tagged with user data 301 keep their own style
                    continue;
                }
                ((Label) n).setStyle(lblStyle);
                HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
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
     * Returns the left-hand pill of the row. End events get the event ender instead. Structural
     * logic and file actions get a keyword label. Every other action gets a 50px-wide icon chosen
     * by an id. Event actions start from id 99907 instead of their category id, but the instanceof
     * checks below can still replace it.
     */
    private Pane getCategoryIndicator(BaseAction action, String colorLight, String colorDark) {
        int catId = action.getCategoryId();

        if (action.isEvent()) {
            catId = 99907;
        }

        // Created before the EndEventAction check, so it is simply discarded in that case.
        StackPane categoryIndicator = new StackPane();

        if (action instanceof EndEventAction) {
            return renderEventEnder(colorLight, colorDark, action.isDisabled());
        }

        // Left corners are rounded by 16 and right corners stay square, so the pill joins the line
        // background to its right.
        String css = "-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: " + 16 + " 0 0 " + 16 + ";-fx-min-height: 36px;";

        // IF gets a 50px minimum width. The other keyword labels get 40px. All have 16px
        // horizontal padding and a fixed 26px height.
        if (action instanceof LogicIfAction || action instanceof LogicExtendedIfAction) {
            Label lbl = new Label("IF");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 50px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);

        } else if (action instanceof LogicElseAction) {
            Label lbl = new Label("ELSE");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);

            // A second radius declaration is appended after the first, so this pill is rounded on
            // all four corners. The same happens for the other closing and else keywords.
            css += "-fx-background-radius: " + 16 + " " + 16 + " " + 16 + " " + 16 + ";";
        } else if (action instanceof IfFileAction) {
            Label lbl = new Label("IF FILE");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
        } else if (action instanceof EndIfFileAction) {
            Label lbl = new Label("END FILE IF");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);

            css += "-fx-background-radius: " + 16 + " " + 16 + " " + 16 + " " + 16 + ";";
        } else if (action instanceof LogicRepeatAmountAction) {
            Label lbl = new Label("REPEAT");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
        } else if (action instanceof IterateFilesFromFolderAction) {
            Label lbl = new Label("ITERATE FILES");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
        } else if (action instanceof LogicRepeatAmountEndAction) {
            Label lbl = new Label("END REPEAT");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);

            css += "-fx-background-radius: " + 16 + " " + 16 + " " + 16 + " " + 16 + ";";
        } else if (action instanceof IterateFilesFromFolderEndAction) {
            Label lbl = new Label("END FILE ITERATION");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);

            css += "-fx-background-radius: " + 16 + " " + 16 + " " + 16 + " " + 16 + ";";
        } else if (action instanceof LogicEndIfAction) {
            Label lbl = new Label("END IF");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;\t-fx-pref-height: 26px;\t-fx-min-height: 26px;\t-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);

            css += "-fx-background-radius: " + 16 + " " + 16 + " " + 16 + " " + 16 + ";";
        } else {
            // Only icon indicators get an exact width. Keyword pills grow with their label text.
            JavaFXUtils.setNodeExactWidth(categoryIndicator, SETTING_SIZE_INDICATOR);

            // some actions use a dedicated icon id instead of their category's icon
            if (action instanceof MouseClickAction) catId = 99901;
            else if (action instanceof WinLockComputerAction) catId = 99902;
            else if (action instanceof WinShutdownAction) catId = 99902;
            else if (action instanceof KillApplicationAction) catId = 99902;
            else if (action instanceof ActivateWindowAction) catId = 99902;
            else if (action instanceof ClipboardToValueAction) catId = 99903;
            else if (action instanceof CopyFileToClipboardAction) catId = 99903;
            else if (action instanceof SetClipboardContentAction) catId = 99903;
            else if (action instanceof CopyImageToClipboardAction) catId = 99903;
            else if (action instanceof OpenFolderAction) catId = 99904;
            else if (action instanceof RunPowershellScriptAction) catId = 99905;
            else if (action instanceof TimerAction) catId = 99906;

            ImageView categoryIcon = null;
            // The plugin's icon is used only if the plugin is found and the path points to an
            // existing .png file. The extension check ignores case, so "icon.PNG" passes and
            // "icon.svg" falls back to the icon for id -9876. getIconPathByAction must not return
            // null, since new File rejects a null path.
            if (action instanceof PluginAction) {
                Plugin p = Sdk.get().getPluginById(((PluginAction) action).getPluginId());

                if (p != null) {
                    File f = new File(p.getIconPathByAction((PluginAction) action));

                    if (f != null && f.exists() && f.getAbsolutePath().trim().toLowerCase().endsWith(".png")) {
                        // The image is requested from ImagePool at 24 by 24 with Color.WHITE.
                        categoryIcon = new ImageView(ImagePool.get().getImage(f, 24, 24, Color.WHITE));
                    } else {
                        categoryIcon = new ImageView(ImagePool.get().getCategoryIcon(-9876, null));
                    }
                } else {
                    categoryIcon = new ImageView(ImagePool.get().getCategoryIcon(-9876, null));
                }
            } else {
                categoryIcon = new ImageView(ImagePool.get().getCategoryIcon(catId, null));
            }

            categoryIndicator.getChildren().add(categoryIcon);
        }

        // Applied after all branches, so any radius appended above is part of the final style.
        categoryIndicator.setStyle(css);

        return categoryIndicator;
    }

    /**
     * Returns a 150px-wide, 12px-high bar in the dark color that marks the end of an event block.
     * The radius "0 0 10 5" rounds the bottom-right corner by 10 and the bottom-left by 5. The
     * margin of 40 below and 18 to the left only applies when the bar is placed in a VBox.
     */
    @Override
    public HBox renderEventEnder(String colorLight, String colorDark, boolean isDisabled) {
        HBox ender = new HBox();
        ender.setStyle("-fx-background-color: " + colorDark + ";-fx-background-radius: 0 0 " + 10 + " " + 5 + "; " +
                "-fx-pref-height: 12px;" +
                "-fx-padding: 0 20 0 20;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-pref-width: 150px;" +
                "-fx-min-width: 150px;" +
                "-fx-max-width: 150px;");
        VBox.setMargin(ender, new Insets(0, 0, 40, 18));
        return ender;
    }

    /**
     * Unlike setStyleForAllLabels, this appends to each label's existing style and does not skip
     * labels tagged 301. The margin is replaced on every label found.
     */
    private void addStyleForAllLabels(ArrayList<Node> blocks, String textStyle, Insets margins) {
        for (Node n : blocks) {
            if (n instanceof Label) {
                ((Label) n).setStyle(((Label) n).getStyle() + textStyle);
                HBox.setMargin(n, margins);
            }

            if (n instanceof Pane) {
                ArrayList<Node> childs = new ArrayList<Node>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    childs.add(((Pane) n).getChildren().get(i));
                }
                addStyleForAllLabels(childs, textStyle, margins);
            }
        }
    }

    /**
     * Sets the given HBox margin on every Button at any depth. Button styles are not changed.
     */
    private void applyMarginForAllButtons(ArrayList<Node> blocks, Insets margins) {
        for (Node n : blocks) {
            if (n instanceof Button) {
                HBox.setMargin(n, margins);
            }

            if (n instanceof Pane) {
                ArrayList<Node> childs = new ArrayList<Node>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    childs.add(((Pane) n).getChildren().get(i));
                }
                applyMarginForAllButtons(childs, margins);
            }
        }
    }

    /**
     * Appends textStyle to every Text node at any depth. Text is a Shape, so its color is set with
     * -fx-fill rather than -fx-text-fill.
     */
    private void addStyleForAllTexts(ArrayList<Node> blocks, String textStyle) {
        for (Node n : blocks) {
            if (n instanceof Text) {
                ((Text) n).setStyle(((Text) n).getStyle() + textStyle);
            }

            if (n instanceof Pane) {
                ArrayList<Node> childs = new ArrayList<Node>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    childs.add(((Pane) n).getChildren().get(i));
                }
                addStyleForAllTexts(childs, textStyle);
            } else if (n instanceof TextFlow) {
                ArrayList<Node> childs = new ArrayList<Node>();
                for (int i = 0; i < ((TextFlow) n).getChildren().size(); i++) {
                    childs.add(((TextFlow) n).getChildren().get(i));
                }
                addStyleForAllTexts(childs, textStyle);
            }
        }
    }

    /**
     * Wraps the toolbox in a three-part pill: a 24 by 36 left cap, a dark middle strip holding the
     * toolbox, and a 24 by 36 right cap, both caps in the row's gradient. The middle is 32px high
     * with 2px margins above and below, so 2 + 32 + 2 = 36 matches the caps.
     */
    private Node getToolbox(BaseAction action, Node toolbox, String colorLight, String colorDark) {
        HBox container = new HBox();

        HBox before = new HBox();
        JavaFXUtils.setControlSize(before, 24, 36);
        before.setStyle("-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: " + 16 + " 0 0 " + 16 + ";");

        HBox after = new HBox();
        JavaFXUtils.setControlSize(after, 24, 36);
        after.setStyle("-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: 0 " + 16 + " " + 16 + " 0;");

        HBox middle = new HBox();
        String css = "-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 32px;-fx-max-height: 32px;";
        HBox.setMargin(middle, new Insets(2, 0, 2, 0));
        middle.setStyle(css);
        middle.setPadding(new Insets(0, 10, 0, 10));

        middle.getChildren().add(toolbox);

        // Order matters: the caps' rounded sides face outward only when they sit before and after
        // the middle strip.
        container.getChildren().addAll(before, middle, after);
        return container;
    }
}
