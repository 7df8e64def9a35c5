/*
 * Draws the thin closing bar that ends a block in the action list and does nothing when run. It
 * uses theme color index 0 directly instead of info entries.
 */
package app.core.api.actions;

import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;

public class EndEventAction extends BaseAction {

    public static final String TYPE = "LOGIC_IF_END_ACTION";

    public static final String PRETTY_TYPE = "END IF";

    public static final int THEME_COLOR_INDEX = 0;

    /**
     * The flag is inverted: passing true creates a disabled action.
     */
    public EndEventAction(boolean isDisabled) {
        setEnabled(!isDisabled);
    }

    @Override
    public void doAction(LocalStates localStates) {
        //n/a
    }


    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }


    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    /**
     * Unlike the base layout, this keeps its row in the inherited line field, so clearVisuals can
     * clear it. The bar is a fixed 100px wide and 18px high shape, rounded only at the bottom.
     */
    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        line = new HBox(0);


        HBox ender = new HBox();
        ender.setStyle(
                "-fx-background-color: " + color + ";" +
                        "-fx-background-radius: " + "0 0 10 10" + ";" +
                        " -fx-pref-height: 18px;" +
                        "-fx-padding: 0 20 0 20;" +
                        "-fx-text-fill: #ffffff;" +
                        "-fx-pref-width: 100px;" +
                        "-fx-min-width: 100px;" +
                        "-fx-max-width: 100px;");




        line.getChildren().add(ender);


        // The 30px bottom margin separates the closed block from the next row.
        HBox.setMargin(ender, new Insets(0, 0, 30, 0));

        return line;
    }


    /**
     * The no-argument toolbox call returns null, so this marker gets no toolbox through it.
     */
    @Override
    public Node getToolBoxCore() {
        return null;
    }

}
