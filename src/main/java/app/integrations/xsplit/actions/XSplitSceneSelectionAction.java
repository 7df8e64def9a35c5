/*
 * Stores a chosen XSplit scene and, when run, posts a RequestXSplitSceneChangeEvent carrying that
 * scene's id. The scene is saved as a nested JSON string under one key and read back into the
 * existing scene object. Building the layout creates a combo box filled with the scenes XSplitApi
 * currently holds; picking one replaces the stored scene and rechecks the error label.
 */
package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.XSplitApi;
import app.integrations.xsplit.XSplitScene;
import app.integrations.xsplit.msg.RequestXSplitSceneChangeEvent;
import app.utils.ColorUtil;
import app.utils.PubSub;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

public class XSplitSceneSelectionAction extends BaseAction {

    private static final long serialVersionUID = 741117658451255565L;
    /**
     * Fixed integer codes shared with the other XSplit actions, added once at class load.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "XSPLIT_SCENE_SELECTION_ACTION";
    private static final String PRETTY_TYPE = "XSplit Set Scene";
    public static final int THEME_COLOR_INDEX = 18;

    private static final String KEY_SCENE_VALUE = "KEY_SCENE_VALUE";

    /**
     * Starts as a scene built from an empty string, so getScene and doAction have an object before
     * any JSON load or selection.
     */
    private XSplitScene sceneObject = new XSplitScene("");

    /**
     * Reassigned on every getActionLayout call; the action handler reads this field, not a local
     * copy.
     */
    private ComboBox<XSplitScene> valueCombobox;

    public XSplitSceneSelectionAction(){
        super();
        setInfo("link_ref", "xsplit-set-scene");
    }

    @Override
    public void doAction(final LocalStates localStates) {
        // Only the scene id is sent; the name is used only for display.
        PubSub.get().post(new RequestXSplitSceneChangeEvent(sceneObject.getId()));
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        // The scene goes in as its own JSON string rather than a child object, which is why
        // fromJsonString reads it with getString.
        jsonObject.put(KEY_SCENE_VALUE, sceneObject.toJsonString());
        return jsonObject;
    }

    @Override
    public void fromJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        if(jsonObject.has(KEY_SCENE_VALUE)){
            // Loads into the current scene object in place, so a scene passed earlier to setScene
            // is overwritten, not replaced.
            sceneObject.fromJsonString(jsonObject.getString(KEY_SCENE_VALUE));
        }
        if(jsonObject.has("kIEn")) setEnabled(jsonObject.optBoolean("kIEn", true));
    }

    @Override
    public String toDetailedString() {
        return "["+ getTypeString() +"] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // Both the summary and the detailed string show only the scene name.
        return sceneObject.getName();
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public void setScene(XSplitScene xsplitscene){
        this.sceneObject = xsplitscene;
    }

    public XSplitScene getScene(){
        return this.sceneObject;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom){
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        Label ifPrefix = new Label(getTypeString());

        ifPrefix.setStyle(
                "-fx-background-color: "+color+";-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+"; -fx-pref-height: 36px;" +
                        "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;"
        );
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle(
                "-fx-background-color: "+color+";"+
                        "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;"
        );

        valueCombobox = new ComboBox<>();
        valueCombobox.setStyle("-fx-background-color: "+colorSecond+";-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;"+
                "-fx-text-fill: #ffffff;"+
                "-fx-font-size: 13px;"
        );

        valueCombobox.setCellFactory(new Callback<ListView<XSplitScene>, ListCell<XSplitScene>>() {
            @Override
            public ListCell<XSplitScene> call(ListView<XSplitScene> p) {

                ListCell<XSplitScene> cell = new ListCell<XSplitScene>() {

                    @Override
                    protected void updateItem(XSplitScene item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused while scrolling, so an empty or null cell must clear
                        // both text and style, or it keeps an earlier scene's look.
                        if (!empty && item != null) {
                            setText(item.getName());
                            setStyle("-fx-background-color: "+colorSecond+";");
                        } else {
                            setText(null);
                            setStyle(null);
                        }
                    }

                };

                return cell;

            }
        });

        valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The selection replaces the stored scene object outright; the next doAction sends
                // the new id.
                setScene(valueCombobox.getValue());
                // Rechecks the inherited error label against the newly chosen scene.
                reEvaluateErrorLabel(errorLabel);
            }
        });

        // The scene list is copied once per layout build; scenes reported later appear only after
        // the row is rebuilt.
        valueCombobox.getItems().addAll(XSplitApi.get().getXsplitScenes());

        // getScene is non-null unless setScene(null) was called; setValue runs after setOnAction,
        // so it also fires the handler, which stores the same scene again.
        if(getScene() != null){
            valueCombobox.setValue(getScene());
        }

        valueContainer.getChildren().add(valueCombobox);

        line.getChildren().add(valueContainer);

        HBox.setMargin(ifPrefix, new Insets(topMargin,0,bottomMargin,0));
        HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));

        return line;
    }
}
