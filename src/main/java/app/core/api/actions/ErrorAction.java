/*
 * Placeholder action shown as a red "Error / Action does not exist" row. It does nothing when run,
 * has no serialized form and ignores loaded data.
 */
package app.core.api.actions;

import app.core.objects.LocalStates;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ErrorAction extends BaseAction {
    private static final long serialVersionUID = 3485420110111304678L;

    public ErrorAction() {
        super();

    }

    @Override
    public void doAction(LocalStates localStates) {
    }



    /**
     * Both serializers return null, so code that saves actions has to handle a null result for
     * this type.
     */
    @Override
    public String toJsonString() {
        return null;
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * The input is ignored and onDataLoaded is never called, so data stays empty.
     */
    public void fromJsonString(String jsonString) {

    }





    public String toDetailedString() {
        return null;
    }

    @Override
    public String getTypeString() {
        return "Error";
    }


    @Override
    public String getUserDataString() {
        return "Action does not exist";
    }





    //color
    @Override
    public Color getColorPrimary() {
        return Color.RED;
    }

    @Override
    public Color getColorPrimaryDark() {
        return Color.RED;
    }

    @Override
    public boolean isEditable() { return false; }


    /**
     * TYPE here resolves to BaseAction's static field, since this class declares none.
     */
    public String getActionType() { return TYPE; }





    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);


        Label ifPrefix = new Label(getTypeString());
        // Only this prefix uses the override radii, for its left corners; the container rounds the
        // right side.
        ifPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");

        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: " + "0 10 10 0" + ";" +
                "-fx-text-fill: #ffffff;");

        Label appPath = new Label(getUserDataString());
        appPath.setStyle(
                "-fx-background-color: "+colorSecond+";" +
                        "-fx-background-radius: 10 10 10 10;" +
                        "-fx-padding: 4 20 4 20;" +
                        "-fx-text-fill: #ffffff;");


        // A JavaFX node has only one parent, so adding appPath to valueContainer moves it out of
        // line. The row ends up as the prefix followed by the container that holds the message
        // label.
        line.getChildren().add(appPath);
        valueContainer.getChildren().add(appPath);

        line.getChildren().add(valueContainer);

        HBox.setMargin(ifPrefix, new Insets(topMargin,0,bottomMargin,0));
        HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));

        return line;
    }

}
