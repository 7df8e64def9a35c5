package app.core.api.actions.renderer;

import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.visuals.CommentAction;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.DynamicVarTagView;
import app.core.views.DynamicVarTagWithControlsView;
import app.core.views.IntFieldWithTag;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.core.views.ValueSpinner;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ActionRendererCode extends ActionRendererInfo {


    /**
     * Width in pixels of one indent strip, so an action nested three levels deep starts 60 pixels
     * after the 30-pixel number column.
     */
    private final int SETTING_SIZE_INDENT = 20;


    /**
     * The returned box always starts with the row number; strips follow only when level data
     * exists for this row.
     */
    @Override
    public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction, BaseAction currentAction, BaseAction nextAction) {
        HBox result = new HBox();

        // listIndex is zero-based, so the displayed number adds one; index 4 shows "5".
        Label countLbl = new Label((listIndex + 1) + "");
        countLbl.setStyle("-fx-font-size: 13px;" +
                "-fx-font-family: monospace;" +
                "-fx-text-fill: #ababab;" +
                "-fx-text-alignment: right;"
        );
        countLbl.setAlignment(Pos.CENTER_RIGHT);
        countLbl.setPadding(new Insets(1, 0, 0, 0));
        // A fixed width keeps numbers of different digit counts right-aligned in one column across
        // rows.
        JavaFXUtils.setNodeExactWidth(countLbl,30);

        result.getChildren().add(countLbl);
        HBox.setMargin(countLbl, new Insets(0, 10, 0, 0));

        // With null or empty level data the row gets only its number and no indentation.
        if(levels == null || levels.size() <  1)
            return result;

        String color = "";
        String color2 = "";
        int cnt = 0;

        // listIndex must be a valid index into levels, or get throws; each entry in levelTypes
        // yields one strip.
        ArrayList<Integer> levelTypes = levels.get(listIndex).getLevelTypes();
        for (int type : levelTypes) {
            cnt++;

            StackPane part = new StackPane();
            part.setPrefWidth(SETTING_SIZE_INDENT);
            part.setMaxWidth(SETTING_SIZE_INDENT);
            part.setMinWidth(SETTING_SIZE_INDENT);
            result.getChildren().add(part);

            color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
            color2 = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(type));

            // Binding all three height properties to the cell forces each strip to the full row
            // height, whatever its content, so strips in consecutive rows line up vertically.
            part.minHeightProperty().bind(cell.heightProperty());
            part.maxHeightProperty().bind(cell.heightProperty());
            part.prefHeightProperty().bind(cell.heightProperty());
        }


        return result;
    }


    /**
     * The category indicator is always the first child, and the action line is appended only when
     * getActionLine returns something to show.
     */
    @Override
    public HBox renderAction(BaseAction action, String colorLight, String colorDark, final ActionsTableView actionsTableView, ActionListVariant currentListVariant) {
        HBox container = new HBox();
        HBox.setMargin(container, new Insets(1, 0, 1, 0));

        container.getChildren().add(getCategoryIndicator(action, colorLight, colorDark));

        // This is null when the action has no views, or when a logic action's only view is the
        // keyword the indicator already shows.
        HBox line = getActionLine(action, colorLight, colorDark,currentListVariant);
        if (line != null) {
            container.getChildren().add(line);
        }

        return container;
    }

    /**
     * Restyles the action's own view nodes in place, overwriting any style they carried, and
     * collects them into one HBox. Because a JavaFX node can have only one parent, adding them
     * here removes them from wherever they were before.
     */
    private HBox getActionLine(BaseAction action, String colorLight, String colorDark,ActionListVariant currentListVariant) {
        boolean shouldRemoveFirstNode = false;
        ArrayList<Node> blocks = action.getActionLineViews(currentListVariant);
        if (blocks.size() < 1) {
            return null;
        }

        // Logic actions show their keyword through the category indicator instead of the first block
        if (action instanceof LogicIfAction || action instanceof LogicElseAction || action instanceof LogicEndIfAction) {
            shouldRemoveFirstNode = true;
        }


        HBox baseBackground = new HBox();
        baseBackground.setStyle("-fx-padding:0px; -fx-pref-height:4px;");
        baseBackground.setPadding(new Insets(0));

        // Shared colors for the control restyling below: a dark fill for editable fields and a
        // transparent accent.
        String COLOR_CONTROL_BG = "#444444";
        String COLOR_CONTROL_ACCENT = "transparent";
        int ELEMENT_SPACING = 12;

        int cnt = 0;

        // For comment actions only VBox views are kept; any other view is dropped, and the
        // returned box holds just the styled comment blocks.
        if(action instanceof CommentAction)
        {
            for (Node n : blocks) {
                if(n instanceof VBox)
                {
                    n.setStyle("");
                    for(Node childNode : ((VBox) n).getChildren())
                    {
                        if (childNode instanceof Label)
                        {
                            ((Label) childNode).setText("/**");
                            String currentStyle = childNode.getStyle();
                            childNode.setStyle(currentStyle+"-fx-text-fill: #7d7d7d;-fx-font-family: monospace;" +
                                    "-fx-font-size: 14px;" +
                                    "-fx-padding: 0px;");

                            VBox.setMargin(childNode, new Insets(0,0,0,0));
                        }else if(childNode instanceof TextArea)
                        {
                            ((TextArea) childNode).setStyle("-fx-font-family: monospace;"+
                                    "-fx-text-fill: #7d7d7d;");
                            VBox.setMargin((TextArea) childNode,new Insets(0,0,-5,0));
                        }
                    }

                    if(((VBox) n).getChildren().size() == 2)
                    {
                        Label lblClose = new Label("*/");
                        lblClose.setStyle("-fx-text-fill: #7d7d7d;-fx-font-family: monospace;" +
                                "-fx-font-size: 14px;" +
                                "-fx-padding: 0px;");
                        ((VBox) n).getChildren().add(lblClose);
                    }

                    baseBackground.getChildren().add(n);
                }
            }

            return baseBackground;
        }

        for (Node n : blocks) {
            cnt++;
            // Skipping the first view of a logic action avoids a duplicate keyword. If that was
            // the only view, null tells renderAction to show the indicator alone.
            if (shouldRemoveFirstNode && cnt == 1) {
                if (blocks.size() == 1) {
                    return null;
                } else {
                    continue;
                }
            } else if (n instanceof Label) {
                n.setStyle("-fx-text-fill: " + colorLight + ";-fx-font-family: monospace;" +
                        "-fx-font-size: 14px;");
                HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));

                ((Label) n).setPadding(new Insets(0, 0, 0, 0));

            } else if (n instanceof StackPane) {
                n.setStyle("");
                HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
                ((StackPane) n).setPrefHeight(2);


                for(Node n2 : ((StackPane) n).getChildren())
                {
                    if(n2 instanceof TextField)
                    {
                        ((TextField) n2).setStyle("-fx-text-fill: #ffffff;" +
                                "-fx-background-color: "+COLOR_CONTROL_BG+";"+
                                "-fx-background-radius: 10 10 10 10;" +
                                "-fx-min-width: 40px;");

                    }else if(n2 instanceof ComboBox)
                    {
                        ((ComboBox) n2).setStyle("-fx-text-fill: #ffffff;" +
                                "-fx-background-color: "+COLOR_CONTROL_ACCENT+";"+
                                "-fx-min-width: 40px;"+
                                "-fx-font-size: 14px;" +
                    "-fx-font-family: monospace;" +
                        "-fx-min-height: 14px;" +
                        "-fx-padding: -5px;" +
                                "-fx-background-insets: 0;"+
                            "-fx-border-insets: 0;");
                        ((ComboBox) n2).setMaxHeight(2);
                        // Pinning both the wrapper and the combo box to 14 pixels keeps the
                        // dropdown no taller than the 14px monospace text around it.
                        JavaFXUtils.setNodeExactHeight((StackPane) n,14);
                        JavaFXUtils.setNodeExactHeight((ComboBox) n2,14);
                    }else if(n2 instanceof TextAreaWithTag)
                    {
                        ((TextAreaWithTag) n2).setColor(COLOR_CONTROL_BG,COLOR_CONTROL_ACCENT);
                    }else if(n2 instanceof DropDownMultiLevel)
                    {
                        ((DropDownMultiLevel) n2).setColor("transparent","transparent");
                        ((DropDownMultiLevel) n2).setMinHeight(14);
                        ((DropDownMultiLevel) n2).setPrefHeight(14);
                        ((DropDownMultiLevel) n2).setMaxHeight(14);

                        ((DropDownMultiLevel) n2).update(14,14);
                        StackPane.setMargin(n2,new Insets(0));
                        ((StackPane) n).setPadding(new Insets(0));
                        // The wrapper is fixed at 16 pixels, two more than the 14-pixel control
                        // inside it, and its padding is removed, so the row height stays tight.
                        JavaFXUtils.setNodeExactHeight((StackPane) n,16);
                    }else if(n2 instanceof TextFieldWithButtonAndTag)
                    {
                        ((TextFieldWithButtonAndTag) n2).setColor(COLOR_CONTROL_BG,COLOR_CONTROL_ACCENT);
                    }else if(n2 instanceof TextFieldWithTag)
                    {
                        ((TextFieldWithTag) n2).setColor(COLOR_CONTROL_BG,COLOR_CONTROL_ACCENT);
                    }else if(n2 instanceof TextFieldWithButton)
                    {
                        ((TextFieldWithButton) n2).setColor(COLOR_CONTROL_BG,COLOR_CONTROL_ACCENT);
                    }else if(n2 instanceof ValueSpinner)
                    {
                        ((ValueSpinner) n2).setColor(COLOR_CONTROL_BG,COLOR_CONTROL_ACCENT);
                    }else if(n2 instanceof IntFieldWithTag)
                    {
                        ((IntFieldWithTag) n2).setColor(COLOR_CONTROL_BG,COLOR_CONTROL_ACCENT);
                    }else if(n2 instanceof TextFieldWithVisualTagsSingleRow)
                    {
                        ((TextFieldWithVisualTagsSingleRow) n2).setColor("#00000000", "#00000000");
                        ((TextFieldWithVisualTagsSingleRow) n2).setMinHeight(14);
                        ((TextFieldWithVisualTagsSingleRow) n2).setPrefHeight(14);
                        ((TextFieldWithVisualTagsSingleRow) n2).setMaxHeight(14);

                        ((TextFieldWithVisualTagsSingleRow) n2).update(14,14);
                        StackPane.setMargin(n2,new Insets(0));
                        ((StackPane) n).setPadding(new Insets(0));
                        JavaFXUtils.setNodeExactHeight((StackPane) n,16);

                        // The cast requires this component to be an HBox; its nested text fields
                        // and tag views are restyled separately, as setColor alone does not reach
                        // them.
                        changeVisualsTagComponents((HBox) n2);
                    } else if(n2 instanceof TextFieldWithVisualTagsAndButtonSingleRow)
                    {
                        ((TextFieldWithVisualTagsAndButtonSingleRow) n2).setColor("#00000000", "#00000000");
                        ((TextFieldWithVisualTagsAndButtonSingleRow) n2).setMinHeight(14);
                        ((TextFieldWithVisualTagsAndButtonSingleRow) n2).setPrefHeight(14);
                        ((TextFieldWithVisualTagsAndButtonSingleRow) n2).setMaxHeight(14);

                        ((TextFieldWithVisualTagsAndButtonSingleRow) n2).update(14,14,0,0);
                        StackPane.setMargin(n2,new Insets(0));
                        ((StackPane) n).setPadding(new Insets(0));
                        JavaFXUtils.setNodeExactHeight((StackPane) n,16);

                        changeVisualsTagComponents((HBox) n2);
                    }
                }



            } else {
                // Any other kind of view loses its style but keeps the same spacing as labels and
                // controls.
                n.setStyle("");
                HBox.setMargin(n, new Insets(0, ELEMENT_SPACING, 0, 0));
            }

            baseBackground.getChildren().add(n);
        }


        return baseBackground;
    }

    /**
     * Walks one level of nested HBoxes inside a visual-tags component. Buttons are left untouched,
     * text fields become transparent monospace inputs with no padding, and DynamicVarTagView nodes
     * restyle themselves through updateVisualsForCodeTheme. Direct children that are not HBoxes
     * are ignored.
     */
    private void changeVisualsTagComponents(HBox container)
    {
        for(Node n : container.getChildren())
        {

            if(n instanceof Button)
            {
                continue;
            }

            if(n instanceof HBox)
            {
                for(Node n2 : ((HBox) n).getChildren())
                {
                    if((n2 instanceof TextField))
                    {
                        ((TextField) n2).setStyle("-fx-text-fill: #ffffff;"+
                                "-fx-background-color: transparent;"+
                                "-fx-min-width: 10px;"+
                                "-fx-font-size: 14px;" +
                                "-fx-font-family: monospace;" +
                                "-fx-min-height: 14px;" +
                                "-fx-padding: -5px;" +
                                "-fx-background-insets: 0;"+
                                "-fx-border-insets: 0;");
                        ((TextField) n2).setPadding(new Insets(0,0,0,0));
                    }else if(n2 instanceof DynamicVarTagView)
                    {
                        ((DynamicVarTagView) n2).updateVisualsForCodeTheme();
                    }else if(n2 instanceof DynamicVarTagWithControlsView)
                    {
                    }
                }
            }
        }
    }

    /**
     * Always returns a Label, so renderAction's first child is always a label. Logic actions get
     * their keyword in the light color, comments get an empty unstyled label, and every other
     * action gets an empty label set in the dark color.
     */
    private Label getCategoryIndicator(BaseAction action, String colorLight, String colorDark) {
        action.getCategoryId();
        String css = "";
        if (action instanceof LogicIfAction) {
            Label lbl = new Label("IF");
            lbl.setStyle("-fx-text-fill: " + colorLight + ";-fx-font-family: monospace;" +
                    "-fx-font-size: 14px;");
            return lbl;
        } else if (action instanceof LogicElseAction) {
            Label lbl = new Label("ELSE");
            lbl.setStyle("-fx-text-fill: " + colorLight + ";-fx-font-family: monospace;" +
                    "-fx-font-size: 14px;");
            return lbl;
        } else if (action instanceof LogicEndIfAction) {
            Label lbl = new Label("END IF");
            lbl.setStyle("-fx-text-fill: " + colorLight + ";-fx-font-family: monospace;" +
                    "-fx-font-size: 14px;");

            return lbl;
        } else if (action instanceof CommentAction) {
            return new Label("");
        }

        Label lbl = new Label("");
        lbl.setStyle("-fx-text-fill: " + colorDark + ";-fx-font-family: monospace;" +
                "-fx-font-size: 14px;");
        return lbl;
    }

    /**
     * Ignores its arguments and returns an empty box, so this renderer draws nothing where an
     * event ends.
     */
    @Override
    public HBox renderEventEnder(String colorLight, String colorDark, boolean isDisabled) {


        return new HBox();
    }
}
