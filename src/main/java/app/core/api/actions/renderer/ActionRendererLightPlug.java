/*
 * Builds the JavaFX nodes for one row of an action list in a light style: indentation guides on
 * the left, a rounded category badge, a light bar holding the action's own controls, and an
 * optional toolbox. renderLevels draws the guides. renderAction assembles the row, calling
 * getCategoryIndicator, getActionLine and getToolbox in that order. getActionLine restyles the
 * nodes the action supplies, first block by block and then through recursive walkers that descend
 * through Pane children. Only the constant sizes and colours are shared between calls, and every
 * step restyles the given nodes in place.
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
import app.core.views.TextAreaWithTag;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Overrides the rendering hooks of ActionRendererInfo. Each method builds fresh containers, but it
 * also changes the style, margins and visibility of nodes that belong to the action, so the same
 * nodes pass through several styling steps in a fixed order.
 */
public class ActionRendererLightPlug extends ActionRendererInfo {


    /**
     * Width in pixels of one indentation column in renderLevels. The horizontal connector is this
     * value minus 20 and starts 20 pixels in, so with 40 it fills the right half of the column.
     */
    private final int SETTING_SIZE_INDENT = 40;
    /**
     * Exact width of the icon badge, used for actions that do not show a text label such as IF or
     * REPEAT.
     */
    private final int SETTING_SIZE_INDICATOR = 50;
    /**
     * Thickness in pixels of both the vertical guide and the horizontal connector drawn for each
     * level.
     */
    private final int SETTING_SIZE_LINE = 4;
    private final int ELEMENT_SPACING = 12;

    /**
     * Background shared by every input control inside the light bar, giving dark fields on a light
     * row. It is passed together with the accent colour to the custom views' setColor.
     */
    private final String COLOR_CONTROL_BG = "#2a2a2a";
    private final String COLOR_CONTROL_ACCENT = "#555555";



    /**
     * Builds one fixed-width column for each entry in the level types of the row at listIndex, and
     * stretches each column to the cell height. Every column carries a vertical guide. The last
     * column also gets a connector and a dot pointing at the action, and its guide is cut to the
     * upper half when the next action closes a block.
     */
    @Override
    public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction, BaseAction currentAction, BaseAction nextAction) {

        HBox result = new HBox();

        // A null or empty list yields an empty HBox. Otherwise listIndex must lie within levels,
        // because get is called without a range check.
        if (levels == null || levels.size() <= 0) return result;

        String color = "";
        String color2 = "";

        // Columns are counted from 1, so cnt equal to levelTypes.size() marks the innermost
        // column, the one next to the action itself.
        int cnt = 0;

        ArrayList<Integer> levelTypes = levels.get(listIndex).getLevelTypes();

        for (int type : levelTypes) {


            cnt++;

            // Equal pref, min and max widths fix every column at SETTING_SIZE_INDENT, so guides
            // line up across rows whatever the content is. The column is added before it is
            // filled, and StackPane paints later children on top, so the dot added last sits above
            // both lines.
            StackPane part = new StackPane();
            part.setPrefWidth(SETTING_SIZE_INDENT);
            part.setMaxWidth(SETTING_SIZE_INDENT);
            part.setMinWidth(SETTING_SIZE_INDENT);

            result.getChildren().add(part);


            // A type of -1 draws the column in a fixed grey. Any other value picks the primary and
            // dark colours for that type from the current theme: color is used for the dot and
            // color2 for the lines.
            if (type == -1) { // Grey
                color = "#454545";
                color2 = "#454545";
            } else {
                color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
                color2 = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(type));

            }


            // The StackPane centres the vertical guide and, with no height limit, lets it fill the
            // whole column, so the guides of consecutive rows join into one continuous line.
            HBox downline = new HBox();
            part.getChildren().add(downline);
            downline.setStyle("-fx-background-color: " + color2 + ";");
            downline.setPrefWidth(SETTING_SIZE_LINE);
            downline.setMaxWidth(SETTING_SIZE_LINE);
            downline.setMinWidth(SETTING_SIZE_LINE);

            // This applies only on the innermost column, and only when the following action is an
            // else, the end of an if, file-if, repeat or file iteration, or the end of a held key.
            // In that case the guide has to stop at the dot instead of running into the next row.
            if (nextAction != null && cnt == levelTypes.size() && (nextAction instanceof LogicElseAction || nextAction instanceof LogicEndIfAction
                    || nextAction instanceof EndIfFileAction
                    || nextAction instanceof LogicRepeatAmountEndAction
                    || nextAction instanceof IterateFilesFromFolderEndAction || nextAction instanceof HoldKeyPressEndAction)) {
                // Max height and bottom margin are both half the part height, and the StackPane
                // centres the line in the space left above the margin. For a 36 pixel cell the
                // line is 18 high with an 18 pixel margin, so it covers just the top half, down to
                // the dot.
                downline.maxHeightProperty().bind(part.heightProperty().multiply(0.5));

                // Keep the bottom margin at half the cell height
                final DoubleProperty prop = new SimpleDoubleProperty();
                // The listener is attached before bind, so the first bound value already sets the
                // margin and every later height change moves it. A margin is an Insets value and
                // cannot be bound directly, hence the listener.
                prop.addListener((observable, oldVal, newVal) -> StackPane.setMargin(downline, new Insets(0, 0, newVal.doubleValue(), 0)));
                prop.bind(part.heightProperty().multiply(0.5));
                // The line node keeps the property reachable for as long as the row exists.
                downline.getProperties().put("bottomMarginProperty", prop);


            } else {
                // Resets the margin so the full-height guide has no offset.
                StackPane.setMargin(downline, new Insets(0, 0, 0, 0));

            }


            if (cnt == levelTypes.size()) {

                // The connector is 20 wide and shifted right by 20. Inside a 40 pixel column it
                // therefore runs from the centred vertical guide to the right edge, reaching the
                // action's badge.
                HBox sideline = new HBox();
                part.getChildren().add(sideline);
                sideline.setPrefWidth(SETTING_SIZE_INDENT - 20);
                sideline.setMaxWidth(SETTING_SIZE_INDENT - 20);
                sideline.setMinWidth(SETTING_SIZE_INDENT - 20);
                sideline.setPrefHeight(SETTING_SIZE_LINE);
                sideline.setMaxHeight(SETTING_SIZE_LINE);
                sideline.setMinHeight(SETTING_SIZE_LINE);
                sideline.setStyle("-fx-background-color: " + color2 + ";");
                StackPane.setMargin(sideline, new Insets(0, 0, 0, 20));

                // A 10 by 10 box with a 5 pixel radius draws a circle in the lighter colour,
                // centred on the point where the two lines meet.
                HBox dot = new HBox();
                part.getChildren().add(dot);
                JavaFXUtils.setControlSize(dot, 10, 10);
                dot.setStyle("-fx-background-color: " + color + ";" +
                        "-fx-background-radius: 5px;");

            }

            // Line Style
            part.minHeightProperty().bind(cell.heightProperty());
            // Binding min, max and pref to the cell height forces the column to exactly the row
            // height, which the half-height binding above also relies on.
            part.maxHeightProperty().bind(cell.heightProperty());
            part.prefHeightProperty().bind(cell.heightProperty());


        }


        return result;
    }

    /**
     * Assembles a row from left to right: category badge, action line or its disabled form, a
     * hidden toolbox, and a rounded end cap for some event types. The returned HBox is new, but
     * the action's own nodes are moved into it and restyled.
     */
    @Override
    public HBox renderAction(BaseAction action, String colorLight, String colorDark, ActionsTableView actionsTableView, ActionListVariant currentListVariant) {
        HBox container = new HBox();
        // The 1 pixel top and bottom margin only takes effect when the container is placed in an
        // HBox parent.
        HBox.setMargin(container, new Insets(1, 0, 1, 0));

        // Category Indicator

        if (!(action instanceof CommentAction)) {
            // Comment actions get no badge, so their text starts at the left edge of the row.
            container.getChildren().add(getCategoryIndicator(action, colorLight, colorDark, action.isDisabled()));
        }

        // Action line

        Node actionLine = getActionLine(action, colorLight, colorDark, currentListVariant);

        // getActionLine returns null for actions with no views, for block-closing actions, and for
        // if, else and HTTP actions whose only block is skipped. Such rows show just the badge and
        // never receive a toolbox.
        if (actionLine != null) {

            if (action.isDisabled()) {
                // A disabled action shows a grey bar with a text summary instead of its live
                // controls. The nodes in actionLine are read to build that text but are not added
                // to the row.
                container.getChildren().add(createDisabledLine(actionLine, action));
            } else {
                container.getChildren().add(actionLine);
            }


            // Toolbox

            Node toolbox = action.getToolBoxCore();


            if (toolbox != null) {

                // The wrapper is registered on the action before hideToolboxWrapper is called, so
                // each row starts with its toolbox hidden and the action holds the node it
                // controls.
                Node toolboxWrapper = getToolbox(action, toolbox, colorLight, colorDark);
                action.setToolboxWrapper(toolboxWrapper);
                container.getChildren().add(toolboxWrapper);
                HBox.setMargin(toolboxWrapper, new Insets(2, 0, 2, 10));
                action.hideToolboxWrapper();

            }
        }

        // These four event types get a 24 pixel cap in the category gradient with rounded right
        // corners, closing the row the way the left badge opens it.
        if (action instanceof OnObsCPUToTextEvent || action instanceof AutoUpdaterEvent
                || action instanceof KeepButtonImageLinkedToExternalFileEvent
                || action instanceof OnSourceOutputToIconEvent) {
            StackPane ender = new StackPane();
            ender.setStyle("-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");" +
                    "-fx-background-radius: 0 16 16 0;" +
                    "-fx-min-height: 36px;" +
                    "-fx-pref-width: 24px;");

            container.getChildren().add(ender);
        }


        return container;
    }

    /**
     * Builds the replacement bar: a grey gradient with rounded right corners holding one white
     * label. The label reads "[ DISABLED ] -" followed by the text ActionApi derives from the line
     * and the action.
     */
    private Node createDisabledLine(Node actionLine, BaseAction action) {
        HBox result = new HBox();

        String css = "-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 36px;";
        css += "-fx-background-radius: 0 16 16 0;";

        result.setStyle(css);


        String output = "[ DISABLED ] -" + ActionApi.getStringRepresentationOfActionNode(actionLine, action);
        Label lbl = new Label(output);
        lbl.setStyle("-fx-text-fill: #ffffff;");

        // The 12 pixel top margin moves the label down inside the 36 pixel minimum height of the
        // bar, because an HBox aligns its children to the top by default.
        HBox.setMargin(lbl, new Insets(12, 16, 0, 10));

        result.getChildren().add(lbl);

        return result;
    }


    /**
     * Wraps the action's line views in a light bar and restyles them. Comment actions and
     * extended-if actions leave early through their own branches. All other actions go through a
     * per-block pass and then a type-specific pass over the whole block tree. The method returns
     * null when there is nothing to show.
     */
    private HBox getActionLine(BaseAction action, String colorLight, String colorDark, ActionListVariant currentListVariant) {

        boolean shouldRemoveFirstNode = false;

        ArrayList<Node> blocks = action.getActionLineViews(currentListVariant);

        // Empty views and the closing actions for events, file iteration and repeat produce no
        // line, so renderAction shows only their badge.
        if (blocks.size() < 1) return null;

        if (action instanceof EndEventAction || action instanceof IterateFilesFromFolderEndAction
                || action instanceof LogicRepeatAmountEndAction) return null;

        // For these if, else, file-if and HTTP actions the first block is left out in the generic
        // pass. In the extended-if branch the first label is hidden instead.
        if (action instanceof LogicIfAction || action instanceof LogicElseAction || action instanceof IfFileAction
                || action instanceof EndIfFileAction || action instanceof LogicExtendedIfAction
                || action instanceof HttpGetAction || action instanceof HttpPutAction
                || action instanceof HttpDeleteAction
                || action instanceof HttpPatchAction
                || action instanceof HttpPostAction
                || action instanceof LogicEndIfAction) {
            shouldRemoveFirstNode = true;
        }

        HBox baseBackground = new HBox();


        // The if bar has square corners, comments are transparent, plugin actions get 10 pixels of
        // right padding, and everything else gets rounded right corners. Math.max(0, -2) evaluates
        // to 0, so the if bar and the default bar have a right padding of 0.
        if (action instanceof LogicIfAction) {
            baseBackground.setStyle("-fx-background-color: linear-gradient(to bottom, #fdfdfd, #eaeaea);" + "-fx-min-height: 36px;");
            baseBackground.setPadding(new Insets(0, Math.max(0, -2), 0, 10));
        } else if (action instanceof CommentAction) {
            baseBackground.setStyle("-fx-background-color: transparent;" + "-fx-min-height: 36px;");
        } else if (action instanceof PluginAction) {
            baseBackground.setStyle("-fx-background-color: linear-gradient(to bottom, #fdfdfd, #eaeaea);" +
                    "-fx-min-height: 36px;" +
                    "-fx-background-radius: 0 5 5 0;");
            baseBackground.setPadding(new Insets(0, 10, 0, 10));
        } else {
            baseBackground.setStyle("-fx-background-color: linear-gradient(to bottom, #fdfdfd, #eaeaea);" +
                    "-fx-min-height: 36px;" +
                    "-fx-background-radius: 0 5 5 0;");
            baseBackground.setPadding(new Insets(0, Math.max(0, -2), 0, 10));
        }

        // Adds 3 pixels above and below the bar. This applies because renderAction places the bar
        // inside its HBox container.
        HBox.setMargin(baseBackground, new Insets(3, 0, 3, 0));


        // Style Controls inside the line

        if (action instanceof CommentAction) { // Comment Action

            // Add padding to nodes

            for (Node n : blocks) {
                // Only VBox blocks are kept for comments; any other block is not added to the bar.
                // Each VBox gets a 20 pixel top margin. Its labels get grey monospace text
                // appended to their current style, and its text areas get a dark rounded style
                // that replaces theirs.
                if (n instanceof VBox) {
                    n.setStyle("-fx-padding: 0 0 0 0;");

                    ((VBox) n).setPadding(new Insets(0));
                    HBox.setMargin(n, new Insets(20, 0, 0, 0));

                    // Set label
                    for (Node childNode : ((VBox) n).getChildren()) {
                        if (childNode instanceof Label) {
                            String currentStyle = childNode.getStyle();
                            childNode.setStyle(currentStyle + "-fx-text-fill: #7d7d7d;-fx-font-family: monospace;-fx-font-size: 14px;-fx-padding: 0px;");
                            VBox.setMargin(childNode, new Insets(0, 0, 0, 0));
                        } else if (childNode instanceof TextArea) {
                            ((TextArea) childNode).setStyle("-fx-font-family: monospace;-fx-text-fill: #e3e3e3;-fx-background-color: #3e3e3e;-fx-background-radius: 10px;-fx-padding: 10px;");
                        }
                    }


                    baseBackground.getChildren().add(n);
                }

            }

            // Comment bars return without the inner shadow that the other branches add.
            return baseBackground;

        } else if (action instanceof LogicExtendedIfAction) {

            // The extended-if branch styles the whole tree with the recursive walkers instead of
            // the per-block pass, and the order of these calls matters. Labels and stack panes are
            // restyled first, then combo boxes and custom controls. Last, any node tagged 255 gets
            // a transparent 36 pixel style that replaces whatever the earlier calls set on it.
            String lblStyle = "-fx-text-fill: #626262;-fx-min-height: 36px;" +
                    "-fx-font-family: 'Roboto', Arial, sans-serif;" +  // Set font to Roboto or Arial
                    "-fx-font-size: 13px;";  // Set font size

            setStyleForAllLabels(blocks, lblStyle);
            setStyleForAllStackpanes(blocks, "");
            setStyleForAllComboboxes(blocks);
            setColorForControl(blocks);
            setStyleForControlWithUserTag(blocks, 255, "-fx-background-color: transparent; -fx-pref-height: 36px;");
            int cnt = 0;

            for (Node n : blocks) {
                cnt++;

                // The first block is handled only when it is a VBox. Its first child must be an
                // HBox with at least one child, because get(0) is called on both lists without a
                // size check.
                if (shouldRemoveFirstNode && cnt == 1 && n != null && n instanceof VBox) {
                    // Special cases

                    Node c2 = ((VBox) n).getChildren().get(0);

                    if (c2 != null && c2 instanceof HBox) {

                        Node lbl = ((HBox) c2).getChildren().get(0);

                        // The label becomes invisible, zero wide and marginless, so it takes no
                        // room while the rest of the first block stays visible.
                        if (lbl != null && lbl instanceof Label) {
                            ((Label) lbl).setVisible(false);
                            ((Label) lbl).setMaxWidth(0);
                            ((Label) lbl).setMinWidth(0);
                            ((Label) lbl).setPrefWidth(0);
                            HBox.setMargin(lbl, new Insets(0, 0, 0, 0));
                        }

                    }


                }

                baseBackground.getChildren().add(n);
            }


            // A grey Gaussian inner shadow with an 8 pixel radius, shifted 1 pixel along x, gives
            // the bar a slightly sunken look.
            baseBackground.setEffect(new InnerShadow(BlurType.GAUSSIAN, Color.GRAY, 8, 0, 1, 0));
            return baseBackground;
        }


        baseBackground.setEffect(new InnerShadow(BlurType.GAUSSIAN, Color.GRAY, 8, 0, 1, 0));

        int cnt = 0;
        for (Node n : blocks) {
            cnt++;

            // A skipped first block is never added to the bar, and if it was the only block the
            // whole line becomes null. It remains in blocks, though, so the type-specific walkers
            // further down still restyle it.
            if (shouldRemoveFirstNode && cnt == 1) {

                if (blocks.size() == 1) {
                    return null;
                } else {
                    continue;
                }

            }

            // Labels get grey 13 pixel text and a 12 pixel gap before the next block. Key-press
            // labels also get a 4 pixel top margin and left alignment.
            if (n instanceof Label) {
                n.setStyle("-fx-text-fill: #626262;-fx-min-height: 36px;" +
                        "-fx-font-family: 'Roboto', Arial, sans-serif;" +  // Set font to Roboto or Arial
                        "-fx-font-size: 13px;" +  // Set font size
                        "-fx-padding: 0px;");

                if (action instanceof KeyPressActionV2 || action instanceof HoldKeyPressAction
                        || action instanceof HoldKeyPressMacOsAction
                        || action instanceof HoldKeyPressEndAction || action instanceof KeyPressAction) {
                    HBox.setMargin(n, new Insets(4, 12, 0, 0));
                    ((Label) n).setAlignment(Pos.CENTER_LEFT);
                } else {
                    HBox.setMargin(n, new Insets(0, 12, 0, 0));
                }


            } else if (n instanceof TextFlow) {
                // A grey fill is appended to each Text in a TextFlow. The bar's right padding
                // rises to 10, so the text keeps 10 pixels from the right edge.
                for (Node n2 : ((TextFlow) n).getChildren()) {
                    n2.setStyle(n2.getStyle() + "-fx-fill: #626262;");
                }
                baseBackground.setPadding(new Insets(0, 10, 0, 10));
            } else if (n instanceof VBox) {
                // A VBox is treated as a stack of rows. HBox rows have their StackPane-wrapped
                // controls restyled through processLine. A CheckBox gets the
                // actionCheckboxInverted style class, 20 pixels of right padding, and clears the
                // VBox's inline style.
                ArrayList<Node> childs = new ArrayList<Node>();

                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    Node n2 = ((Pane) n).getChildren().get(i);
                    childs.add(n2);

                    if (n2 instanceof HBox) {
                        processLine(n2, colorLight, colorDark);
                    } else if (n2 instanceof CheckBox) {
                        n.setStyle("");
                        n2.getStyleClass().add("actionCheckboxInverted");
                        ((CheckBox) n2).setPadding(new Insets(2, 20, 0, 0));
                    }

                }

            } else if (n instanceof StackPane) {
                // A StackPane loses its inline style. Each direct child that is a known input
                // control then gets either the dark field style or setColor with the shared
                // colours; deeper children are not visited here.
                n.setStyle("");
                HBox.setMargin(n, new Insets(0, 12, 0, 0));

                for (Node n2 : ((StackPane) n).getChildren()) {
                    if (n2 instanceof TextField) {
                        ((TextField) n2).setStyle("-fx-text-fill: #ffffff;"
                                + "-fx-background-color: " + COLOR_CONTROL_BG + ";"
                                + "-fx-background-radius: 10 10 10 10;"
                                + "-fx-min-width: 40px;"
                                + "	-fx-pref-height: 26px;"
                                + "	-fx-min-height: 26px;"
                                + "	-fx-max-height: 26px;");


                    } else if (n2 instanceof ComboBox) {
                        ((ComboBox) n2).setStyle("-fx-text-fill: #ffffff;"
                                + "-fx-background-color: " + COLOR_CONTROL_BG + ";"
                                + "-fx-background-radius: 10 10 10 10;"
                                + "	-fx-pref-height: 26px;"
                                + "	-fx-min-height: 26px;"
                                + "	-fx-max-height: 26px;"
                                + "-fx-min-width: 40px;"
                                + "-fx-font-size: 13px;");


                    } else if (n2 instanceof ColorPicker) {
                        ((ColorPicker) n2).setStyle("-fx-background-color: " + COLOR_CONTROL_BG + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");
                    } else if (n2 instanceof TextAreaWithTag) {
                        ((TextAreaWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.DropDownMultiLevel) {
                        ((app.core.views.DropDownMultiLevel) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.TextFieldWithButtonAndTag) {
                        ((app.core.views.TextFieldWithButtonAndTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.TextFieldWithTag) {
                        ((app.core.views.TextFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.TextFieldWithButton) {
                        ((app.core.views.TextFieldWithButton) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.TextFieldWithVisualTagsSingleRow) {
                        ((app.core.views.TextFieldWithVisualTagsSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.TextFieldWithVisualTagsAndButtonSingleRow) {
                        ((app.core.views.TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.TextFieldWithVisualTagsMultipleRows) {
                        ((app.core.views.TextFieldWithVisualTagsMultipleRows) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.ValueSpinner) {
                        ((app.core.views.ValueSpinner) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    } else if (n2 instanceof app.core.views.IntFieldWithTag) {
                        ((app.core.views.IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                    }
                }


            } else if (n instanceof Button) {
                // Buttons keep their style and only get the 12 pixel gap.
                HBox.setMargin(n, new Insets(0, 12, 0, 0));
            } else if (n instanceof HBox) {
                // In HBox blocks only CheckBoxes inside nested VBoxes are restyled. Text children
                // are skipped, and other children keep their style.
                n.setStyle("");
                HBox.setMargin(n, new Insets(0, 12, 0, 0));

                for (Node n2 : ((HBox) n).getChildren()) {
                    if (n2 instanceof Text) continue;
                    if (n2 instanceof VBox) {
                        for (int i = 0; i < ((Pane) n2).getChildren().size(); i++) {
                            Node n3 = ((Pane) n2).getChildren().get(i);

                            if (n3 instanceof CheckBox) {
                                n2.setStyle("");
                                n3.getStyleClass().add("actionCheckboxInverted");
                                ((CheckBox) n3).setPadding(new Insets(2, 20, 0, 0));
                            }

                        }
                    }
                }
            } else {
                // Any other node loses its inline style and gets the standard 12 pixel gap.
                n.setStyle("");
                HBox.setMargin(n, new Insets(0, 12, 0, 0));
            }

            // Blocks are attached in their original order after styling. A JavaFX node has only
            // one parent, so adding a block here takes it out of any parent it had before.
            baseBackground.getChildren().add(n);
        }


        // Style Buttons and comboboxes
        if (action instanceof ChangeButtonVisualsAction) {

            // This pass runs after the bar is filled and walks the whole tree, so it reaches
            // controls nested deeper than the per-block pass did. Change-visuals actions get
            // custom control colours and the dark style on combo boxes and colour pickers. Their
            // labels keep their earlier style, extended by a grey 36 pixel suffix and a 4 pixel
            // top margin.
            setColorForControl(blocks);

            setStyleForAllComboboxes(blocks);
            setStyleForAllColorpickers(blocks);

            String s = "-fx-text-fill: #626262;-fx-pref-height: 36px;-fx-padding: 0px;";
            addStyleForAllLabels(blocks, s, new Insets(4, 12, 0, 0));

        } else if (action instanceof KeyPressAction || action instanceof HoldKeyPressAction ||
                action instanceof HoldKeyPressMacOsAction ||
                action instanceof HoldKeyPressEndAction || action instanceof KeyPressActionV2) {

            // Key-press actions get the same label suffix, and every Button in the tree gets 4
            // pixels above and below and 12 to the right.
            String s = "-fx-text-fill: #626262;-fx-pref-height: 36px;-fx-padding: 0px;";
            addStyleForAllLabels(blocks, s, new Insets(4, 12, 0, 0));


            applyMarginForAllButtons(blocks, new Insets(4, 12, 4, 0));
        } else if (action instanceof HttpPostAction || action instanceof HttpPutAction || action instanceof HttpDeleteAction
                || action instanceof HttpPatchAction
                || action instanceof HttpGetAction) {

            // HTTP actions only append a grey text colour to labels and a grey fill to Text nodes,
            // so the rest of their earlier styles stays.
            String s = "-fx-text-fill: #626262;";
            addStyleForAllLabels(blocks, s, new Insets(4, 12, 0, 0));

            String textStyle = "-fx-fill: #626262;";
            addStyleForAllTexts(blocks, textStyle);

        } else {
            // All other actions have their label styles replaced outright, so the -fx-padding of 0
            // set in the per-block pass is dropped, while Text fills are appended. In every
            // branch, labels whose user data is 301 keep their style.
            String lblStyle = "-fx-text-fill: #626262;-fx-min-height: 36px;" +
                    "-fx-font-family: 'Roboto', Arial, sans-serif;" +  // Set font to Roboto or Arial
                    "-fx-font-size: 13px;";  // Set font size
            setStyleForAllLabels(blocks, lblStyle);
            String textStyle = "-fx-fill: #626262;";
            addStyleForAllTexts(blocks, textStyle);
        }

        return baseBackground;

    }

    /**
     * Passes only the direct StackPane children of an HBox row to applyControl. Other children,
     * including nested containers, stay as they are.
     */
    private void processLine(Node node, String colorLight, String colorDark) {

        if (node instanceof HBox) {

            ArrayList<Node> childs = new ArrayList<Node>();

            for (int i = 0; i < ((Pane) node).getChildren().size(); i++) {
                Node n2 = ((Pane) node).getChildren().get(i);

                if (n2 instanceof StackPane) {
                    applyControl(n2, colorLight, colorDark);
                }


            }

        }
    }

    /**
     * Makes the wrapper transparent with no padding by appending to its current style, then styles
     * only its first child. A TextField or ComboBox gets the fixed 26 pixel dark style and a
     * ColorPicker a dark rounded style. The custom views are asked to colour themselves with the
     * shared background and accent.
     */
    private void applyControl(Node node, String colorLight, String colorDark) {

        if (node instanceof StackPane) {
            String currentStyle = node.getStyle();
            node.setStyle(currentStyle + "-fx-background-color: transparent;-fx-padding: 0px;");

            // An empty StackPane only gets the transparent background.
            if (((StackPane) node).getChildren().size() > 0) {
                Node n2 = ((StackPane) node).getChildren().get(0);

                if (n2 instanceof TextField) {
                    applyTextField(n2, colorLight, colorDark);
                } else if (n2 instanceof ComboBox) {
                    applyCombobox(n2, colorLight, colorDark);
                } else if (n2 instanceof ColorPicker) {
                    ((ColorPicker) n2).setStyle("-fx-background-color: " + COLOR_CONTROL_BG + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;-fx-font-size: 13px;");


                } else if (n2 instanceof TextAreaWithTag) {
                    ((TextAreaWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof app.core.views.DropDownMultiLevel) {
                    ((app.core.views.DropDownMultiLevel) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof app.core.views.TextFieldWithButtonAndTag) {
                    ((app.core.views.TextFieldWithButtonAndTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof app.core.views.TextFieldWithTag) {
                    ((app.core.views.TextFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof app.core.views.TextFieldWithButton) {
                    ((app.core.views.TextFieldWithButton) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else
                if (n2 instanceof app.core.views.ValueSpinner) {
                    ((app.core.views.ValueSpinner) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof app.core.views.IntFieldWithTag) {
                    ((app.core.views.IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof app.core.views.TextFieldWithVisualTagsSingleRow) {
                    ((app.core.views.TextFieldWithVisualTagsSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof app.core.views.TextFieldWithVisualTagsAndButtonSingleRow) {
                    ((app.core.views.TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                } else if (n2 instanceof app.core.views.TextFieldWithVisualTagsMultipleRows) {
                    ((app.core.views.TextFieldWithVisualTagsMultipleRows) n2).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
                }

            }


        }


    }

    /**
     * Replaces the combo box's whole inline style: white text on the shared dark background,
     * radius 10, and a height fixed at 26 pixels by equal min, pref and max. The box is also at
     * least 40 pixels wide.
     */
    private void applyCombobox(Node node, String colorLight, String colorDark) {

        ((ComboBox) node).setStyle("-fx-text-fill: #ffffff;"
                + "-fx-background-color: " + COLOR_CONTROL_BG + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "	-fx-pref-height: 26px;"
                + "	-fx-min-height: 26px;"
                + "	-fx-max-height: 26px;"
                + "-fx-min-width: 40px;"
                + "-fx-font-size: 13px;");
    }

    /**
     * Gives a TextField the same fixed-height dark style, replacing any earlier inline style.
     */
    private void applyTextField(Node node, String colorLight, String colorDark) {
        ((TextField) node).setStyle("-fx-text-fill: #ffffff;"
                + "-fx-background-color: " + COLOR_CONTROL_BG + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-min-width: 40px;"
                + "	-fx-pref-height: 26px;"
                + "	-fx-min-height: 26px;"
                + "	-fx-max-height: 26px;-fx-font-size: 13px;");
    }

    /**
     * Appends textStyle to every Text node found by descending through the tree. Because the style
     * is appended, a property repeated in textStyle overrides its earlier value, and calling this
     * twice leaves both copies in the string.
     */
    private void addStyleForAllTexts(ArrayList<Node> blocks, String textStyle) {
        for (Node n : blocks) {

            if (n instanceof Text) {
                ((Text) n).setStyle(((Text) n).getStyle() + textStyle);
            }

            // Recursion only descends through Pane subclasses, so nodes held inside controls such
            // as a ComboBox or a Button are never reached.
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
     * Replaces the inline style of every node in the tree whose user data equals tag. Any node
     * with user data set must hold an Integer there, since the value is cast to int before the
     * comparison.
     */
    private void setStyleForControlWithUserTag(ArrayList<Node> blocks, int tag, String controlCss) {
        for (Node n : blocks) {

            if (n.getUserData() != null) {
                int ud = (int) n.getUserData();

                if (ud == tag) {
                    n.setStyle(controlCss);
                }

            }

            // A node is first checked against the tag and only then descended into, so a tagged
            // container is restyled and so are its tagged descendants.
            if (n instanceof Pane) {
                ArrayList<Node> childs = new ArrayList<>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    childs.add(((Pane) n).getChildren().get(i));
                }

                setStyleForControlWithUserTag(childs, tag, controlCss);

            }

        }
    }

    /**
     * Calls setColor with the shared background and accent on every custom input view in the tree,
     * descending through Panes. Controls that are not among the listed view types are left
     * unchanged.
     */
    private void setColorForControl(ArrayList<Node> blocks) {

        for (Node n : blocks) {


            if (n instanceof TextAreaWithTag) {
                ((TextAreaWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof app.core.views.DropDownMultiLevel) {
                ((app.core.views.DropDownMultiLevel) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof app.core.views.TextFieldWithButtonAndTag) {
                ((app.core.views.TextFieldWithButtonAndTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof app.core.views.TextFieldWithTag) {
                ((app.core.views.TextFieldWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof app.core.views.TextFieldWithButton) {
                ((app.core.views.TextFieldWithButton) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else
            if (n instanceof app.core.views.ValueSpinner) {
                ((app.core.views.ValueSpinner) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof app.core.views.IntFieldWithTag) {
                ((app.core.views.IntFieldWithTag) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof app.core.views.TextFieldWithVisualTagsSingleRow) {
                ((app.core.views.TextFieldWithVisualTagsSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof app.core.views.TextFieldWithVisualTagsAndButtonSingleRow) {
                ((app.core.views.TextFieldWithVisualTagsAndButtonSingleRow) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            } else if (n instanceof app.core.views.TextFieldWithVisualTagsMultipleRows) {
                ((app.core.views.TextFieldWithVisualTagsMultipleRows) n).setColor(COLOR_CONTROL_BG, COLOR_CONTROL_ACCENT);
            }

            if (n instanceof Pane) {
                ArrayList<Node> childs = new ArrayList<>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    childs.add(((Pane) n).getChildren().get(i));
                }

                setColorForControl(childs);

            }

        }
    }

    /**
     * Gives every ComboBox in the tree the same fixed-height dark style as applyCombobox and a 12
     * pixel right margin. The margin only has an effect where the combo box's parent is an HBox.
     */
    private void setStyleForAllComboboxes(ArrayList<Node> blocks) {

        String controlCss = "-fx-text-fill: #ffffff;"
                + "-fx-background-color: " + COLOR_CONTROL_BG + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "	-fx-pref-height: 26px;"
                + "	-fx-min-height: 26px;"
                + "	-fx-max-height: 26px;"
                + "-fx-min-width: 40px;"
                + "-fx-font-size: 13px;";

        for (Node n : blocks) {

            if (n instanceof ComboBox) {
                ((ComboBox) n).setStyle(controlCss);
                HBox.setMargin(n, new Insets(0, 12, 0, 0));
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
     * Gives every ColorPicker in the tree a dark rounded background, no border, a pref height of
     * 26 and 13 pixel text, plus the 12 pixel gap.
     */
    private void setStyleForAllColorpickers(ArrayList<Node> blocks) {

        String controlCss = "-fx-background-color: " + COLOR_CONTROL_BG + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0;"
                + "-fx-pref-height: 26px;"
                + "-fx-font-size: 13px;";

        for (Node n : blocks) {

            if (n instanceof ColorPicker) {
                ((ColorPicker) n).setStyle(controlCss);

                HBox.setMargin(n, new Insets(0, 12, 0, 0));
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
     * Sets the given style on every StackPane in the tree and adds the 12 pixel gap. StackPane is
     * itself a Pane, so its children are walked afterwards as well. With an empty string this
     * clears the inline styles.
     */
    private void setStyleForAllStackpanes(ArrayList<Node> blocks, String lblStyle) {
        for (Node n : blocks) {

            if (n instanceof StackPane) {
                ((StackPane) n).setStyle(lblStyle);
                HBox.setMargin(n, new Insets(0, 12, 0, 0));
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
     * Replaces the style of every Label in the tree and sets a 12 pixel right margin. Labels whose
     * user data is 301 keep both their style and their margin. Labels carrying any other user data
     * must hold an Integer there.
     */
    private void setStyleForAllLabels(ArrayList<Node> blocks, String lblStyle) {
        for (Node n : blocks) {

            if (n instanceof Label) {
                Label lbl = (Label) n;

                if (lbl.getUserData() != null && (int) lbl.getUserData() == 301) {
                    // Do nothing (do not style)
                } else {
                    ((Label) n).setStyle(lblStyle);
                    HBox.setMargin(n, new Insets(0, 12, 0, 0));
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
     * Works like setStyleForAllLabels but appends textStyle to each label's current style and
     * applies the given margin. Properties set earlier therefore survive unless textStyle repeats
     * them.
     */
    private void addStyleForAllLabels(ArrayList<Node> blocks, String textStyle, Insets marginForLabel) {
        for (Node n : blocks) {

            if (n instanceof Label) {
                Label lbl = (Label) n;
                if (lbl.getUserData() != null && (int) lbl.getUserData() == 301) {
                    // Do nothing (do not style)
                } else {
                    ((Label) n).setStyle(((Label) n).getStyle() + textStyle);
                    HBox.setMargin(n, marginForLabel);
                }

            }

            if (n instanceof Pane) {
                ArrayList<Node> childs = new ArrayList<Node>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    childs.add(((Pane) n).getChildren().get(i));
                }

                addStyleForAllLabels(childs, textStyle, marginForLabel);

            }

        }
    }

    /**
     * Gives every Button in the tree the given margin without touching styles. The margin only
     * takes effect for buttons whose parent is an HBox.
     */
    private void applyMarginForAllButtons(ArrayList<Node> blocks, Insets marginForLabel) {
        for (Node n : blocks) {

            if (n instanceof Button) {
                HBox.setMargin(n, marginForLabel);
            }

            if (n instanceof Pane) {
                ArrayList<Node> childs = new ArrayList<Node>();
                for (int i = 0; i < ((Pane) n).getChildren().size(); i++) {
                    childs.add(((Pane) n).getChildren().get(i));
                }

                applyMarginForAllButtons(childs, marginForLabel);

            }

        }
    }

    /**
     * Builds the left badge of a row, using the given gradient unless the action is disabled.
     * Block actions get a text label, and ELSE and the END variants become a fully rounded pill.
     * Every other action gets a fixed 50 pixel badge with an icon, chosen by category id or, for
     * plugin actions, supplied by the plugin.
     */
    private Pane getCategoryIndicator(BaseAction action, String colorLight, String colorDark, boolean isDisabled) {

        int catId = action.getCategoryId();
        // Events use the id 99907 instead of their category. The class checks further down still
        // take precedence over this for the actions they list.
        if (action.isEvent()) {
            catId = 99907;
        }

        StackPane categoryIndicator = new StackPane();

        // End-event actions skip the badge and get the event ender strip; the StackPane created
        // above is not used for them.
        if (action instanceof EndEventAction) {
            return renderEventEnder(colorLight, colorDark, action.isDisabled());
        }

        String css = "";

        // The css string is only applied at the end, and some branches extend it first. An
        // appended -fx-background-radius therefore overrides the left-rounded 16 0 0 16 set here,
        // because the later declaration wins.
        if (isDisabled) {
            css = "-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-background-radius: 16 0 0 16;-fx-min-height: 36px;";
        } else {
            css = "-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: 16 0 0 16;-fx-min-height: 36px;";
        }


        if (action instanceof LogicIfAction || action instanceof LogicExtendedIfAction) {
            Label lbl = new Label("IF");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 50px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
        } else if (action instanceof LogicElseAction) {
            Label lbl = new Label("ELSE");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
            css += "-fx-background-radius: 16 16 16 16;";
        } else if (action instanceof IfFileAction) {
            Label lbl = new Label("IF FILE");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
        } else if (action instanceof EndIfFileAction) {
            Label lbl = new Label("END FILE IF");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
            css += "-fx-background-radius: 16 16 16 16;";
        } else if (action instanceof LogicRepeatAmountAction) {
            Label lbl = new Label("REPEAT");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
        } else if (action instanceof IterateFilesFromFolderAction) {
            Label lbl = new Label("ITERATE FOLDER");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
        } else if (action instanceof LogicRepeatAmountEndAction) {
            Label lbl = new Label("END REPEAT");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
            css += "-fx-background-radius: 16 16 16 16;";
        } else if (action instanceof IterateFilesFromFolderEndAction) {
            Label lbl = new Label("END FILE ITERATION");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
            css += "-fx-background-radius: 16 16 16 16;";
        } else if (action instanceof LogicEndIfAction) {
            Label lbl = new Label("END IF");
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-min-width: 40px;"
                    + "	-fx-pref-height: 26px;"
                    + "	-fx-min-height: 26px;"
                    + "	-fx-max-height: 26px;");
            lbl.setPadding(new Insets(0, 16, 0, 16));
            categoryIndicator.getChildren().add(lbl);
            css += "-fx-background-radius: 16 16 16 16;";
        } else {
            // Icon badges are exactly SETTING_SIZE_INDICATOR wide. Text badges instead size to
            // their label, which has 16 pixels of padding on each side and a minimum width of 40
            // pixels, or 50 for IF.
            JavaFXUtils.setNodeExactWidth(categoryIndicator, SETTING_SIZE_INDICATOR);


            // Class-specific ids override both the category id and the event id. This covers mouse
            // clicks, the window and system actions, the clipboard actions, OpenFolderAction,
            // RunPowershellScriptAction and TimerAction, and each listed group shares one id.
            if (action instanceof MouseClickAction) {
                catId = 99901;
            } else if (action instanceof WinLockComputerAction || action instanceof WinShutdownAction
                    || action instanceof KillApplicationAction
                    || action instanceof ActivateWindowAction) {
                catId = 99902;
            } else if (action instanceof ClipboardToValueAction
                    || action instanceof CopyFileToClipboardAction
                    || action instanceof SetClipboardContentAction
                    || action instanceof CopyImageToClipboardAction) {
                catId = 99903;
            } else if (action instanceof OpenFolderAction) {
                catId = 99904;
            } else if (action instanceof RunPowershellScriptAction) {
                catId = 99905;
            } else if (action instanceof TimerAction) {
                catId = 99906;
            }


            ImageView categoryIcon = null;

            // A plugin action shows the icon its plugin reports for it, loaded through ImagePool
            // at 24 by 24 with Color.WHITE. This happens only if the file exists and its path ends
            // in .png in any letter case. A missing plugin or any other file falls back to the
            // category icon for id -9876.
            if (action instanceof PluginAction) {
                Plugin p = Sdk.get().getPluginById(((PluginAction) action).getPluginId());

                if (p != null) {
                    File f = new File(p.getIconPathByAction((PluginAction) action));
                    if (f != null && f.exists() && f.getAbsolutePath().trim().toLowerCase().endsWith(".png")) {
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


        // The style is applied after all branches, so the radius appended for the ELSE and END
        // badges is part of the final style.
        categoryIndicator.setStyle(css);

        return categoryIndicator;

    }
    /**
     * Builds a narrow strip in colorDark that closes an event block: 150 pixels wide, 12 high,
     * with a rounded bottom. The 40 pixel bottom margin and 18 pixel left indent only take effect
     * when the strip sits inside a VBox.
     */
    @Override
    public HBox renderEventEnder(String colorLight, String colorDark, boolean isDisabled) {
        HBox ender = new HBox();

        ender.setStyle("-fx-background-color: " + colorDark + ";"
                + "-fx-background-radius: 0 0 10 5; -fx-pref-height: 12px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;-fx-pref-width: 150px;-fx-min-width: 150px;-fx-max-width: 150px;");
        VBox.setMargin(ender, new Insets(0, 0, 40, 18));

        return ender;
    }

    /**
     * Frames the action's toolbox between two 24 by 36 gradient caps, rounded on their outer
     * sides, around a dark middle bar. The middle is 32 pixels high with 2 pixel top and bottom
     * margins, 36 pixels in all, which matches the caps.
     */
    private Node getToolbox(BaseAction action, Node toolbox, String colorLight,
                            String colorDark) {

        HBox container = new HBox();

        // LEFT EDGE
        HBox before = new HBox();
        JavaFXUtils.setControlSize(before, 24, 36);
        before.setStyle("-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: 16 0 0 16;");

        // RIGHT EDGE
        HBox after = new HBox();
        JavaFXUtils.setControlSize(after, 24, 36);
        after.setStyle("-fx-background-color: linear-gradient(to bottom, " + colorLight + ", " + colorDark + ");-fx-background-radius: 0 16 16 0;");

        HBox middle = new HBox();

        String css = "-fx-background-color: linear-gradient(to bottom, #4e4e4e, #3e3e3e);-fx-min-height: 32px;-fx-max-height: 32px;";

        // The toolbox top and bottom margin
        HBox.setMargin(middle, new Insets(2, 0, 2, 0));

        middle.setStyle(css);
        middle.setPadding(new Insets(0, 10, 0, 10));


        // The toolbox is added as a node, so it leaves any previous parent. Calling this again for
        // the same toolbox moves it into the new wrapper.
        middle.getChildren().add(toolbox);

        container.getChildren().addAll(before, middle, after);


        return container;
    }

}
