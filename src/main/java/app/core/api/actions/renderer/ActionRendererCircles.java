/*
 * Draws one action list row in a circle style: a strip of columns for the nesting levels, a round
 * category badge, and a colored bar that holds the action's own views. renderLevels builds the
 * indentation from the level types of the row at listIndex. renderAction places the badge and the
 * bar side by side. Both helpers apply the same level-start rule, so the white bottom border lines
 * up across badge and bar.
 */
package app.core.api.actions.renderer;

import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.objects.ActionListItemInfo;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class ActionRendererCircles extends ActionRendererInfo {

    /**
     * Matches the 36 px badge width, so the centered level lines line up with the line through the
     * badge.
     */
    private final int SETTING_SIZE_INDENT = 36;
    private final int SETTING_SIZE_INDICATOR = 50;
    private final int SETTING_SIZE_LINE = 4;


    @Override
    public HBox renderLevels(ArrayList<ActionListItemInfo> levels, int listIndex, HBox cell, BaseAction previousAction, BaseAction currentAction, BaseAction nextAction) {

        HBox result = new HBox(); // always returns an HBox, empty when there are no levels

        if(levels != null && levels.size()>0) {

            String color = "";
            String color2 = "";
            int cnt = 0;
            // Only the row at listIndex is read, so listIndex must be a valid index into levels,
            // or get() throws IndexOutOfBoundsException.
            ArrayList<Integer> levelTypes = levels.get(listIndex).getLevelTypes();
            for(int type: levelTypes)
            {
                cnt++;
                // Each level type adds one fixed 36 px column, so a row with three level types is
                // indented by 108 px before its badge.
                StackPane part = new StackPane();
                part.setPrefWidth(SETTING_SIZE_INDENT);
                part.setMaxWidth(SETTING_SIZE_INDENT);
                part.setMinWidth(SETTING_SIZE_INDENT);
                result.getChildren().add(part);

                // first level color
                color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
                color2 = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(type));

                // line left down
                HBox downline = new HBox();
                // The StackPane centers the 4 px white line in its column, placing it at 16 to 20
                // px ((36-4)/2 = 16), the same position as the line through the badge.
                part.getChildren().add(downline);
                downline.setStyle("-fx-background-color: #ffffff;");
                downline.setPrefWidth(SETTING_SIZE_LINE);
                downline.setMaxWidth(SETTING_SIZE_LINE);
                downline.setMinWidth(SETTING_SIZE_LINE);
                // Binding to the cell height makes the line span the whole row, so it meets the
                // lines in the rows above and below.
                part.minHeightProperty().bind(cell.heightProperty());
                part.maxHeightProperty().bind(cell.heightProperty());
                part.prefHeightProperty().bind(cell.heightProperty());
            }
        }

        return result;
    }

    @Override
    public HBox renderAction(BaseAction action, String colorLight, String colorDark, ActionsTableView actionsTableView, ActionListVariant currentListVariant) {
        HBox container = new HBox();

        container.getChildren().add(getCategoryIndicator(action, colorLight, colorDark));
        container.getChildren().add(getActionLine(action, colorLight, colorDark, currentListVariant));

        return container;
    }

    private HBox getActionLine(BaseAction action, String colorLight, String colorDark, ActionListVariant currentListVariant) {
        ArrayList<Node> blocks = action.getActionLineViews(currentListVariant);
        HBox baseBackground = new HBox();
        // The flat left edge and the 16 px rounded right end let the bar sit flush against the
        // badge's colored right half.
        String css = "-fx-background-color: "+colorLight+";-fx-min-height: 36px;-fx-background-radius: 0 16 16 0;";
        // Rows that start or sit inside a level get a 3 px white bottom border, the same border
        // that is added to the badge strip.
        if(BaseAction.isLevelStart(action)|| BaseAction.isLevelMid(action)) css+="-fx-border-color: transparent transparent #ffffff transparent;-fx-border-width: 0px 0px 3px 0px;";
        baseBackground.setStyle(css);
        baseBackground.setPadding(new Insets(0,10,0,10));
        HBox.setMargin(baseBackground, new Insets(0,0,0,0));
        // Labels get white 13 px text at the bar's height, every other node has its inline style
        // cleared, and all nodes get a 6 px right gap.
        for(Node n: blocks) {
            if(n instanceof Label) {
                n.setStyle("-fx-text-fill: #ffffff;-fx-min-height: 36px;-fx-font-family: 'Roboto', Arial, sans-serif;-fx-font-size: 13px;");
                HBox.setMargin(n, new Insets(0,6,0,0));
            } else {
                n.setStyle("");
                HBox.setMargin(n, new Insets(0,6,0,0));
            }
            baseBackground.getChildren().add(n);
        }
        return baseBackground;
    }

    private StackPane getCategoryIndicator(BaseAction action, String colorLight, String colorDark) {

        int catId = action.getCategoryId();

        StackPane categoryIndicator = new StackPane();
        categoryIndicator.setMinHeight(40);

        // color
        HBox partialBg = new HBox();
        // An 18 px strip with an 18 px left margin fills only the right half of the 36 px badge,
        // so the color joins the bar while the left half stays clear.
        JavaFXUtils.setNodeExactWidth(partialBg, 18);
        partialBg.minHeightProperty().bind(categoryIndicator.heightProperty());
        partialBg.maxHeightProperty().bind(categoryIndicator.heightProperty());
        partialBg.prefHeightProperty().bind(categoryIndicator.heightProperty());
        partialBg.setStyle("-fx-background-color: "+colorLight+";");
        if(BaseAction.isLevelStart(action)|| BaseAction.isLevelMid(action)) partialBg.setStyle("-fx-background-color: "+colorLight+";-fx-border-color: transparent transparent #ffffff transparent;-fx-border-width: 0px 0px 3px 0px;");
        StackPane.setMargin(partialBg,  new Insets(0,0,0,18));
        categoryIndicator.getChildren().add(partialBg);

        // line left down
        HBox downline = new HBox();
        categoryIndicator.getChildren().add(downline);
        downline.setStyle("-fx-background-color: #ffffff;");
        downline.setPrefWidth(4);
        downline.setMaxWidth(4);
        downline.setMinWidth(4);
        downline.minHeightProperty().bind(categoryIndicator.heightProperty());
        downline.maxHeightProperty().bind(categoryIndicator.heightProperty());
        downline.prefHeightProperty().bind(categoryIndicator.heightProperty());

        JavaFXUtils.setNodeExactWidth(categoryIndicator, 36);

        StackPane icon = new StackPane();
        JavaFXUtils.setControlSize(icon, 36, 36);
        // A 36 px box with 18 px radii forms a full circle with a light-to-dark vertical gradient;
        // it is added last, so it draws over the strip and the line.
        icon.setStyle("-fx-background-color: linear-gradient(to bottom, "+colorLight+", "+colorDark+");-fx-background-radius: 18px 18px 18px 18px;-fx-border-radius: 18px 18px 18px 18px;-fx-border-color: #ffffff;-fx-border-width: 3px;");
        ImageView categoryIcon = new ImageView(ImagePool.get().getCategoryIcon(catId, null));
        icon.getChildren().add(categoryIcon);
        categoryIndicator.getChildren().add(icon);

        return categoryIndicator;

    }

}
