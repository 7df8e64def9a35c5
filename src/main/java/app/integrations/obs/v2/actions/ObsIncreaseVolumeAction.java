/*
 * Raises the volume of one named OBS audio source by a stored step. The step is applied once per
 * trigger through doAction, or every 50 ms while a button is held between doButtonDown and
 * doButtonUp. The step lives in volumeDelta as a 0..1 fraction and is turned into a percentage
 * (times 100) for incVolumeWithPercentage, the summary text and the text field. getActionLayout
 * builds an editable row: its text field feeds volumeDelta through volumefieldChangeListener, and
 * its dropdown opens showSourcesMenu to pick the source. clearVisuals detaches and drops those
 * controls, while toJson and fromJsonString persist the step, the source name and the enabled
 * flag.
 */
package app.integrations.obs.v2.actions;

import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.frames.StringSelectorStage;
import app.integrations.obs.v2.Obs;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsIncreaseVolumeAction extends BaseAction {
    private static final long serialVersionUID = 2566897350967651287L;

    /**
     * Filled once by the static block below; it holds the same values as the media actions in this
     * package, plus 2.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    public static final String TYPE = "OBS_INCREASE_SOURCE_VOLUME_ACTION";
    private static final String PRETTY_TYPE = Messages.getString("OBSActions.audio_source");

    /**
     * fromJsonString looks up these exact keys, so stored data under any other key loads as the
     * defaults 0 and the empty source.
     */
    private static final String KEY_VOLUME_INCREASE = "KEY_VOLUME_INCREASE";
    private static final String KEY_SOURCE = "KEY_SOURCE";

    public static final int THEME_COLOR_INDEX = 9;

    /**
     * Fraction of full volume, kept within 0..1 when it comes from the text field; 0.25 means a 25
     * percent step.
     */
    private double volumeDelta = 0;
    private String source = "";
    /**
     * Set by doButtonDown and cleared by doButtonUp; being atomic, a clear made on another thread
     * is seen by the repeat loop.
     */
    private AtomicBoolean isPressing = new AtomicBoolean(false);
    /**
     * Replaced by a new TextField in getActionLayout and set to null by clearVisuals, so code
     * touching it has to allow for null.
     */
    private TextField volumeField = new TextField();
    private ComboBox<String> valueCombobox = new ComboBox<>();
    private DropDownMultiLevel multiSourceSelector;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    //--------------------- START CONSTRUCTORS ---------------------
    public ObsIncreaseVolumeAction() {
        super();
        setInfo("link_ref", "obs-source-volume-increase");
    }

    @Override
    public void clearVisuals() {
        if(valueCombobox != null){
            valueCombobox.getItems().clear();
            valueCombobox.setCellFactory(null);
            valueCombobox = null;
        }
        if(volumeField != null){
            // The listener is removed first, so the discarded field can no longer write into
            // volumeDelta.
            volumeField.textProperty().removeListener(volumefieldChangeListener);
            volumeField = null;
        }
        super.clearVisuals();
    }

    //--------------------- START INHERIT FUNCTIONS ---------------------

    @Override
    public void doAction(LocalStates localStates) {
        // Applies the step once, the same as one pass of the held-button loop: a volumeDelta of
        // 0.25 becomes incVolumeWithPercentage(25).
        Obs.get()
                .getSourceByName(source)
                .incVolumeWithPercentage(volumeDelta * 100f);
    }

    @Override
    public void doButtonUp(){
        // Clearing the flag is what ends the loop in doButtonDown.
        isPressing.set(false);
        super.doButtonUp();
    }
    @Override
    public void doButtonDown(){
        isPressing.set(true);
        // Repeats the step every 50 ms while isPressing stays true. This call blocks its thread
        // until doButtonUp runs on another one, and only then does super.doButtonDown execute.
        while (isPressing.get()){
            Obs.get()
                    .getSourceByName(source)
                    .incVolumeWithPercentage(volumeDelta * 100f);

            Tools.sleep(50);
        }
        super.doButtonDown();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // Each value written here is read back by fromJsonString under the same key.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_VOLUME_INCREASE, volumeDelta);
        jsonObject.put(KEY_SOURCE, source);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);

        // Every key is optional, and a missing one leaves the current value in place. The volume
        // is read with getFloat, so the restored fraction has float precision.
        if (jsonObject.has(KEY_VOLUME_INCREASE)) {
            volumeDelta =  jsonObject.getFloat(KEY_VOLUME_INCREASE);
        }
        if (jsonObject.has(KEY_SOURCE)) {
            source = jsonObject.getString(KEY_SOURCE);
        }
        if (jsonObject.has("kIEn")) {
            // If the key holds something that is not a boolean, optBoolean falls back to enabled.
            setEnabled(jsonObject.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        return "["+ getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // For source Mic and volumeDelta 0.25 this gives "Increase Volume Mic with 25.0%".
        return "Increase Volume " + source + " with " + getVolumePercentage() +"%";
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    //--------------------- START GETTERS AND SETTERS ---------------------

    public double getVolume() {
        return volumeDelta;
    }

    public void setVolume(double volumePercentage) {
        // Stores the value as the fraction that doAction multiplies by 100; unlike the text-field
        // path, no 0..1 clamp is applied here.
        volumeDelta = volumePercentage;
    }

    private String getVolumePercentage(){
        // Gives the percent rounded to one decimal: 0.1234 * 100 * 10 = 123.4, Math.round gives
        // 123, and dividing by 10.0 gives 12.3. The result always carries a decimal point, so 0.25
        // prints as 25.0.
        double result = (Math.round(volumeDelta * 100f*10f))/10.0;
        return "" + result;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    //--------------------- START LISTENERS ---------------------

    @Override
    public boolean isEditable(){
        return false;
    }

    // Parses the entered percentage into a 0..1 fraction; unparsable input resets it to 0
    private ChangeListener<String> volumefieldChangeListener = (observable, oldValue, newValue) -> {
        // Runs on every edit of the field; a change that differs only in letter case is ignored.
        if (!oldValue.equalsIgnoreCase(newValue)) {
            double volume = 0;
            try{
                // Typing 150 gives 1.5, which is clamped to 1, and -20 clamps to 0. Text that is
                // not a number, including an empty field, leaves volume at 0, so volumeDelta is
                // reset.
                volume = Double.parseDouble(volumeField.getText());

                volume = volume * 0.01;

                volume = Math.max(0, volume);
                volume = Math.min(1, volume);
            } catch (NumberFormatException e){
            }
            volumeDelta = volume;
        }
    };

    @Override
    public HBox getActionLayout(final int radius,int topMargin, int bottomMargin,int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // The row is built once and then reused while line is set; the colors computed above only
        // take effect on that first build.
        if(line != null){
            return line;
        }
        line = new HBox(0);

        Label ifPrefix = new Label(getTypeString());
        ifPrefix.setStyle("-fx-background-color: " + color +
                ";-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 " + overrideRadiusLeftBottom+"; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle( "-fx-background-color: " + color +
                ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");

        // Clicking the dropdown opens the source picker, whose choice updates both source and this
        // dropdown's text.
        multiSourceSelector = new DropDownMultiLevel(new DropDownMultiLevel.OnDrowDownClickedListener() {
            @Override
            public void onClick(DropDownMultiLevel view) {
                showSourcesMenu();
            }
        });
        multiSourceSelector.setColor(colorSecond, color);
        multiSourceSelector.setText(source);

        valueContainer.getChildren().add(multiSourceSelector);

        line.getChildren().add(valueContainer);


        Label volumePrefix = new Label(Messages.getString("OBSActions.increase_volume"));
        volumePrefix.setStyle("-fx-background-color: " + color +
                ";-fx-background-radius: 0 0 0 0; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(volumePrefix);


        StackPane idContainer = new StackPane();
        idContainer.setStyle( "-fx-background-color: " + color +
                ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        volumeField = new TextField();
        // Consuming the request suppresses the text field's context menu.
        volumeField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        volumeField.setStyle("-fx-background-color: " + colorSecond +
                ";-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-pref-width: 50px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");

        // The listener is attached before setText, so the initial text passes through it too.
        // volumeDelta is replaced by the parsed, clamped one-decimal value shown: 0.12345 displays
        // as 12.3 and comes back as 0.123.
        volumeField.textProperty().addListener(volumefieldChangeListener);
        volumeField.setText("" +getVolumePercentage());
        idContainer.getChildren().add(volumeField);
        line.getChildren().add(idContainer);

        Label timerPostfix = new Label("%");
        timerPostfix.setStyle("-fx-background-color: " + color +
                ";-fx-background-radius: 0 10 10 0;" +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 20 0 0;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(timerPostfix);

        // Only top and bottom margins are set, so the five pieces sit flush side by side.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));

        HBox.setMargin(volumePrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    protected void showSourcesMenu(){
        // An empty scene list only shows an info message. Otherwise the picker lists the source
        // names, not the scene names.
        if (Obs.get().getScenesStrings().size() < 1) {
            MessageUtil.showInfoMessage( Messages.getString("Obs.error_option_dropdown_listboxes_not_connected"));
        } else {
            String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
            String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
            StringSelectorStage select = new StringSelectorStage(400, 200, colorLight, colorDark, Obs.get().getSourcesStrings(), value -> {
                setSource(value);
                multiSourceSelector.setText(value);
            });
            // Places the picker next to the dropdown and makes the main stage its owner before
            // showing it.
            Tools.setLocationStageInScreen(select, 400, 400,multiSourceSelector);
            select.initOwner(MainStage.ref);

            select.show();
        }
    }
}
