/*
 * Describes one selectable graphics option: an id, a name, the section code it belongs to and an
 * ordered list of typed settings. getLayout builds a control per setting type (int spinner, color
 * picker, selection checkbox, choice combo box), binds it to the setting, and on a user edit
 * writes the new text value into the setting and posts a save message for this option's section.
 * toJson and fromJson move the settings' string values by key, and updateVisuals copies stored
 * values into the controls from the last getLayout. BaseUpgradeModel calls preloadWithDefaults
 * before getLayout, and the getSettingsValue overloads read values back with fallbacks.
 */
package app.upgrades;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.section.pages.msg.PageSettingsDissmisableStateChangeMsg;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import java.awt.Color;
import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphicsUpgradeOption {
    private int id;
    private String name;
    /**
     * Matched by isFor, and named in every save message this option posts.
     */
    private int section;
    /**
     * List order is the order of controls in getLayout and of entries in toJson.
     */
    private ArrayList<GraphicsUpgradeOptionSetting> settings = new ArrayList<>();

    public GraphicsUpgradeOption(int id, String name, int forSection) {
        this.id = id;
        this.name = name;
        this.section = forSection;
    }

    public void addSetting(GraphicsUpgradeOptionSetting val) {
        this.settings.add(val);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public ArrayList<GraphicsUpgradeOptionSetting> getSettings() {
        return settings;
    }

    public void setSettings(ArrayList<GraphicsUpgradeOptionSetting> settings) {
        // Replaces the list itself; controls bound by an earlier getLayout stay attached to the
        // old settings.
        this.settings = settings;
    }

    /**
     * Each call creates fresh controls and rebinds every setting to them, so updateVisuals only
     * reaches the latest layout. Types are compared ignoring case; a setting of any other type
     * gets a label and no control.
     */
    public VBox getLayout(Stage parentStage) {
        VBox container = new VBox(5);

        for(GraphicsUpgradeOptionSetting setting : this.settings) {
            // Checkboxes carry their own text, so they get no separate label.
            if(!setting.getType().equalsIgnoreCase("selection")) {
                Label title = new Label(setting.getName());
                title.getStyleClass().add("StandardLabel");
                title.setWrapText(true);
                title.setPrefWidth(150);
                container.getChildren().add(title);
                VBox.setMargin(title, new Insets(5, 0, 0, 20));
            }

            if(setting.getType().equalsIgnoreCase("int")) {
                // The spinner starts at the default int, not the stored value; a stored value
                // reaches it only through updateVisuals.
                SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(setting.getLowerBound(), setting.getUpperBound(), setting.getDefaultInt(), setting.getStepSize());

                Spinner<Integer> intControl = new Spinner<>();
                intControl.setPrefWidth(90);
                intControl.setPrefHeight(30);
                intControl.getStyleClass().add("StandardSpinner");
                intControl.setValueFactory(valueFactory);
                intControl.valueProperty().addListener(new ChangeListener<Integer>() {
                    @Override
                    public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                        String oldValueString = setting.getValue();
                        // Compared as text, so e.g. new value 5 against stored "5" posts no save.
                        if(oldValueString == null || !oldValueString.equalsIgnoreCase(newValue + "")) {
                            setting.setValue(""+newValue);
                            PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(section));
                        }
                    }
                });

                container.getChildren().add(intControl);
                VBox.setMargin(intControl, new Insets(0, 0, 0, 20));

                setting.setControl(intControl);
            } else if(setting.getType().equalsIgnoreCase("color")) {
                ColorPicker colorControl = new ColorPicker();
                // A stored value wins over the default; a blank or null default leaves the picker
                // at its own initial color.
                if(setting.getValue() != null) {
                    Color awtColor = ColorUtil.converHexWithAlphaToAwtColor(setting.getValue());
                    javafx.scene.paint.Color fxColor = ColorUtil.convertAwtColorToJavaFXColor(awtColor);
                    colorControl.setValue(fxColor);
                } else if(setting.getDefaultValue() != null && !setting.getDefaultValue().trim().isEmpty()) {
                    Color awtColor = ColorUtil.converHexWithAlphaToAwtColor(setting.getDefaultValue());
                    javafx.scene.paint.Color fxColor = ColorUtil.convertAwtColorToJavaFXColor(awtColor);
                    colorControl.setValue(fxColor);
                }
                colorControl.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        String oldValue = setting.getValue();
                        // Saved as ARGB hex text, the same form read back when the picker is
                        // built.
                        String newValue = ColorUtil.colorWithAlphaToArgbHex(ColorUtil.convertFromJavaFXColor(colorControl.getValue()));

                        if(oldValue == null || !oldValue.equalsIgnoreCase(newValue)) {
                            setting.setValue(newValue);
                            PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(section));
                        }

                        // Posted even when nothing changed, allowing the page settings to be
                        // dismissed again after the click handler below blocked it.
                        PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true));
                    }
                });

                // Closing the popup without a choice also lifts the block set on click.
                colorControl.setOnHidden(event -> PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true)));

                // Pressed and released events stop here so parents don't react to them; clicks are
                // handled below.
                colorControl.setOnMousePressed(event -> event.consume());
                colorControl.setOnMouseReleased(event -> event.consume());
                colorControl.setOnMouseClicked(event -> {
                    // Every click, left or right, blocks dismissing the page settings until an
                    // action, paste, or hiding the popup or the context menu posts true again.
                    PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(false));
                    if(event.getButton() == MouseButton.SECONDARY) {
                        ContextMenu menu = new ContextMenu();
                        menu.getStyleClass().add("GenericContextMenu");
                        menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
                        menu.setOnHidden(hiddenEvent -> PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true)));

                        MenuItem menuCopy = new MenuItem();
                        menuCopy.setText("Copy");
                        menuCopy.setOnAction(event1 -> {
                            ColorUtil.storeColor(colorControl.getValue());
                        });
                        menu.getItems().add(menuCopy);

                        // Each paste item is inserted at index 1, right after Copy, so with colors
                        // c1 then c2 the menu reads Copy, c2, c1, separator: reverse order,
                        // separator last.
                        int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
                        if(copiedColorSize > 0) {
                            menu.getItems().add(new SeparatorMenuItem());

                            for(javafx.scene.paint.Color c : ColorUtil.getLast10CopiedColors()) {
                                // RGBA hex is used for the label and swatch style, while the saved
                                // value stays ARGB.
                                String hex = ColorUtil.colorWithAlphaToRgbaHex(c);
                                MenuItem menuColor = new MenuItem();
                                menuColor.setText(Messages.getString("General.paste") + " " + hex);

                                HBox colorIcon = new HBox();
                                JavaFXUtils.setControlSize(colorIcon, 16, 16);
                                colorIcon.setStyle("-fx-background-color: " + hex);
                                menuColor.setGraphic(colorIcon);

                                menuColor.setOnAction(colorEvent -> {
                                    // Same change check and save as the picker's action handler,
                                    // applied to the pasted color, then the dismiss block is
                                    // lifted.
                                    colorControl.setValue(c);

                                    String oldValue = setting.getValue();
                                    String newValue = ColorUtil.colorWithAlphaToArgbHex(ColorUtil.convertFromJavaFXColor(colorControl.getValue()));
                                    if(oldValue == null || !oldValue.equalsIgnoreCase(newValue)) {
                                        setting.setValue(newValue);
                                        PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(section));
                                    }

                                    PubSub.get().post(new PageSettingsDissmisableStateChangeMsg(true));
                                });
                                menu.getItems().add(1, menuColor);
                            }
                        }

                        // Placed at the pointer's screen position read through AWT.
                        menu.show(parentStage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                        event.consume();
                    }
                });

                container.getChildren().add(colorControl);
                colorControl.setPrefHeight(30);
                colorControl.setPrefWidth(120);
                VBox.setMargin(colorControl, new Insets(0, 0, 0, 20));

                setting.setControl(colorControl);
            } else if(setting.getType().equalsIgnoreCase("selection")) {
                // The box is not ticked from the stored value here; updateVisuals does that. Every
                // click saves, writing "true" or "false" with no change check.
                CheckBox chk = new CheckBox(setting.getName());
                chk.setOnAction(event -> {
                    setting.setValue(chk.isSelected() ? "true" : "false");
                    PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(section));
                });

                container.getChildren().add(chk);
                VBox.setMargin(chk, new Insets(5, 0, 0, 20));

                setting.setControl(chk);
            } else if(setting.getType().equalsIgnoreCase("choice")) {
                ComboBox<String> choiceControl = new ComboBox<>();
                choiceControl.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Same text comparison as the other controls: a save is posted only when
                        // the picked value differs ignoring case.
                        String oldValue = setting.getValue();
                        String newValue = choiceControl.getValue();

                        if(oldValue == null || !oldValue.equalsIgnoreCase(newValue)) {
                            setting.setValue(newValue);
                            PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(section));
                        }
                    }
                });

                ArrayList<String> options = setting.getOptions();

                // A null or empty list shows a single error entry, so the box is never left
                // without items.
                if(options == null)  {
                    options = new ArrayList<String>();
                }

                if(options.size() < 1) {
                    options.add("Error: No items can be found for this option...");
                }

                choiceControl.getItems().clear();
                choiceControl.getItems().addAll(options);
                choiceControl.setPrefWidth(120);
                choiceControl.setPrefHeight(30);
                choiceControl.getStyleClass().add("StandardComboBox");

                // Starts at the stored value, or the default when none is stored; updateVisuals
                // replaces it with the stored value when the two differ.
                if(setting.getDefaultValue() != null) {
                    choiceControl.setValue(setting.getValue() != null ? setting.getValue() : setting.getDefaultValue());
                }

                VBox.setMargin(choiceControl, new Insets(0, 0, 0, 20));

                container.getChildren().add(choiceControl);

                setting.setControl(choiceControl);
            }
        }


        return container;
    }

    /**
     * Produces {"array":[{"key":"value"},...]}, one single-key object per setting in list order. A
     * null value makes JSONObject.put drop the key, leaving an empty object in the array.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        JSONArray settingsData = new JSONArray();
        for(GraphicsUpgradeOptionSetting setting : settings) {
            JSONObject settingData = new JSONObject();
            settingData.put(setting.getKey(), setting.getValue());
            settingsData.put(settingData);
        }
        result.put("array", settingsData);
        return result;
    }

    /**
     * Without an "array" entry nothing changes. Keys are matched ignoring case against every
     * setting, so settings sharing a key all take the value and unknown keys are ignored; a
     * non-string value makes getString throw JSONException.
     */
    public void fromJson(JSONObject jsonObject) {
        if(jsonObject.has("array")) {
            JSONArray settingsData = jsonObject.getJSONArray("array");
            for(int i = 0; i < settingsData.length(); i++) {
                JSONObject item = settingsData.getJSONObject(i);
                Iterator<String> keys = item.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    String value = item.getString(key);

                    // Find existing setting value
                    for(GraphicsUpgradeOptionSetting setting : settings) {
                        if(setting.getKey().equalsIgnoreCase(key)) {
                            setting.setValue(value);
                        }
                    }
                }
            }
        }
    }

    public void updateVisuals() {
        for(GraphicsUpgradeOptionSetting setting : settings) {
            if(setting.getType().equalsIgnoreCase("int")) {
                // A null or blank stored value, or a spinner with no value, leaves the spinner as
                // it is; a non-numeric stored value throws NumberFormatException.
                Spinner<Integer> spinner = (Spinner)setting.getControl();
                String valueString = setting.getValue();
                int value = 0;
                if(valueString != null && !valueString.trim().isEmpty()) {
                    value = Integer.parseInt(valueString);
                }

                if(spinner != null && valueString != null && !valueString.trim().isEmpty()) {
                    if(spinner.getValue() != null && value != spinner.getValue()) {
                        spinner.getValueFactory().setValue(value);
                    }
                }
            } else if(setting.getType().equalsIgnoreCase("color")) {
                if(setting.getValue() != null) {
                    ColorPicker picker = (ColorPicker)setting.getControl();
                    if(picker != null) {
                        Color awtColor = ColorUtil.converHexWithAlphaToAwtColor(setting.getValue());
                        javafx.scene.paint.Color fxColor = ColorUtil.convertAwtColorToJavaFXColor(awtColor);
                        picker.setValue(fxColor);
                    }
                }
            } else if(setting.getType().equalsIgnoreCase("selection")) {
                if(setting.getValue() != null) {
                    CheckBox chk = (CheckBox)setting.getControl();
                    if(chk != null) {
                        // Only the text "true", in any case, ticks the box; any other stored text
                        // clears it.
                        chk.setSelected(setting.getValue().equalsIgnoreCase("true") ? true : false);
                    }
                }
            } else if(setting.getType().equalsIgnoreCase("choice")) {
                if(setting.getValue() != null) {
                    ComboBox<String> choice = (ComboBox)setting.getControl();
                    String storedValue = setting.getValue();
                    String currentValue = null;
                    if (choice != null) {
                        if (choice.getValue() != null) {
                            currentValue = choice.getValue();
                        }

                        // Sets the box when it is empty or shows something other than the stored
                        // value, compared ignoring case.
                        if ((currentValue == null || (storedValue != null && !storedValue.equalsIgnoreCase(currentValue))) && (setting != null && setting.getValue() != null)) {
                            choice.setValue(setting.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Exact match on one section code, so an option belongs to a single section only.
     */
    public boolean isFor(int forSection) {
        if(this.section == forSection) {
            return true;
        }

        return false;
    }

    /**
     * The first setting with a matching key decides; a null or non-numeric value such as "abc"
     * makes Integer.parseInt throw NumberFormatException, which returns defaultValue, as does a
     * missing key.
     */
    public int getSettingsValue(String settingsTag, int defaultValue) {
        for(GraphicsUpgradeOptionSetting setting : this.settings) {
            if(setting.getKey().equalsIgnoreCase(settingsTag)) {
                try {
                    return Integer.parseInt(setting.getValue());
                } catch(NumberFormatException nfe) {
                    return defaultValue;
                }
            }
        }

        return defaultValue;
    }

    /**
     * A null stored value or a missing key returns defaultValue; otherwise the stored text for the
     * first matching key is returned.
     */
    public String getSettingsValue(String settingsTag, String defaultValue) {
        for(GraphicsUpgradeOptionSetting setting : this.settings) {
            if(setting.getKey().equalsIgnoreCase(settingsTag)) {
                if(setting.getValue() == null) {
                    return defaultValue;
                }

                // Convert argb to rgba if type is color
                if(setting.getType().equalsIgnoreCase("color")) {
                    String alpha = setting.getValue().substring(1, 3);
                    return "#" + setting.getValue().substring(3) + alpha;
                }

                return setting.getValue();
            }
        }

        return defaultValue;
    }

    /**
     * Any stored text other than "true" ignoring case, e.g. "yes", reads as false; only a null
     * value or a missing key falls back to defaultValue.
     */
    public boolean getSettingsValue(String settingsTag, boolean defaultValue) {
        for(GraphicsUpgradeOptionSetting setting : this.settings) {
            if(setting.getKey().equalsIgnoreCase(settingsTag)) {
                if(setting.getValue() == null) {
                    return defaultValue;
                }

                return setting.getValue().equalsIgnoreCase("true") ? true : false;
            }
        }

        return defaultValue;
    }

    /**
     *
     * For string types
     *
     * @param settingsTag
     * @return
     */
    public String getSettingsValue(String settingsTag) {
        // Unlike the overload with a default, a null value falls back to the setting's own
        // default, and a missing key gives an empty string.
        for(GraphicsUpgradeOptionSetting setting : this.settings) {
            if(setting.getKey().equalsIgnoreCase(settingsTag)) {
                if(setting.getValue() == null) {
                    return setting.getDefaultValue();
                }

                // Convert argb to rgba if type is color
                if(setting.getType().equalsIgnoreCase("color")) {
                    String alpha = setting.getValue().substring(1, 3);
                    return "#" + setting.getValue().substring(3) + alpha;
                }

                return setting.getValue();
            }
        }

        return "";
    }

    /**
     * Fills only null values with the setting's default, so loaded or edited values survive
     * repeated calls; a null default leaves the value null, and settings of other types are left
     * untouched.
     */
    public void preloadWithDefaults() {
        for(GraphicsUpgradeOptionSetting setting : settings) {
            if(setting.getType().equalsIgnoreCase("int")) {
                if(setting.getValue() == null) {
                    setting.setValue(setting.getDefaultValue());
                }
            } else if(setting.getType().equalsIgnoreCase("color")) {
                if(setting.getValue() == null) {
                    setting.setValue(setting.getDefaultValue());
                }
            } else if(setting.getType().equalsIgnoreCase("selection")) {
                if(setting.getValue() == null) {
                    setting.setValue(setting.getDefaultValue());
                }
            } else if(setting.getType().equalsIgnoreCase("choice")) {
                if(setting.getValue() == null) {
                    setting.setValue(setting.getDefaultValue());
                }
            }
        }
    }
}
