/*
 * Stores the style of one button state of a premade control theme: background colors (top and
 * bottom of the gradient, ARGB ints), rounded corners, background visibility, text color, size,
 * font, alignment, position and offsets, and for the on-hold state whether the theme applies to it
 * at all. Builder makes the presets, fromJson and toJson store a theme in the preferences, and the
 * add* methods place an editor control for one value in the visual settings; every edit changes
 * this object, redraws its preview buttons and marks the settings as changed, so the settings'
 * Save stores it.
 */
package app.section.settings;

import app.core.fonts.FontApi;
import app.core.objects.IntStringPair;
import app.core.objects.TouchObject;
import app.core.views.Switch;
import app.core.views.TouchButton;
import app.frames.Messages;
import app.section.settings.msg.SettingsItemChangedEvent;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.json.JSONObject;

public class SettingPremadeControlThemeButton {

    private static final int PREVIEW_SIZE = 100;

    /* Background */
    private int backgroundColor1 = 0xff333333;
    private int backgroundColor2 = 0xff555555;
    private boolean backgroundRoundedCorners = true;
    private boolean backgroundVisible = true;

    /* Text */
    private int textColor = 0xffffffff;
    /**
     * -1 lets the button size the text itself.
     */
    private int textSize = -1;
    private String textFontFamily = FontApi.DEFAULT;
    private int textAlignment = TouchObject.TEXT_ALIGN_CENTER;
    private int textPosition = TouchObject.TEXT_POSITION_MIDDLE;
    /**
     * Percentages of the button's height and width.
     */
    private double textVerticalOffset = 0.0;
    private double textHorizontalOffset = 0.0;

    /**
     * Read only for the on-hold state, where a theme may leave the button's own style alone.
     */
    private boolean shouldApply = true;

    /**
     * Preview buttons made by addPreviewButton, redrawn after each edit.
     */
    private final ArrayList<TouchButton> previews = new ArrayList<>();

    public SettingPremadeControlThemeButton() {
    }

    // ------------------------------------------------------------------
    // Builder

    public static class Builder {
        private final SettingPremadeControlThemeButton button = new SettingPremadeControlThemeButton();

        public Builder backgroundColor1(int argb) {
            button.backgroundColor1 = argb;
            return this;
        }

        public Builder backgroundColor2(int argb) {
            button.backgroundColor2 = argb;
            return this;
        }

        public Builder backgroundRoundedCorners(boolean rounded) {
            button.backgroundRoundedCorners = rounded;
            return this;
        }

        public Builder textVerticalOffset(double offset) {
            button.textVerticalOffset = offset;
            return this;
        }

        public Builder textHorizontalOffset(double offset) {
            button.textHorizontalOffset = offset;
            return this;
        }

        public Builder textAlignment(int alignment) {
            button.textAlignment = alignment;
            return this;
        }

        public Builder textPosition(int position) {
            button.textPosition = position;
            return this;
        }

        public Builder textFontFamily(String fontFamily) {
            button.textFontFamily = fontFamily;
            return this;
        }

        public Builder textColor(int argb) {
            button.textColor = argb;
            return this;
        }

        public SettingPremadeControlThemeButton build() {
            return button;
        }
    }

    // ------------------------------------------------------------------
    // JSON

    /**
     * A null object (a theme stored without this state) gives the default style; missing keys keep
     * their defaults.
     */
    public static SettingPremadeControlThemeButton fromJson(JSONObject json) {
        SettingPremadeControlThemeButton result = new SettingPremadeControlThemeButton();
        if (json == null) {
            return result;
        }

        result.backgroundColor1 = json.optInt("backgroundColor1", result.backgroundColor1);
        result.backgroundColor2 = json.optInt("backgroundColor2", result.backgroundColor2);
        result.backgroundRoundedCorners = json.optBoolean("backgroundRoundedCorners", result.backgroundRoundedCorners);
        result.backgroundVisible = json.optBoolean("backgroundVisible", result.backgroundVisible);
        result.textColor = json.optInt("textColor", result.textColor);
        result.textSize = json.optInt("textSize", result.textSize);
        result.textFontFamily = json.optString("textFontFamily", result.textFontFamily);
        result.textAlignment = json.optInt("textAlignment", result.textAlignment);
        result.textPosition = json.optInt("textPosition", result.textPosition);
        result.textVerticalOffset = json.optDouble("textVerticalOffset", result.textVerticalOffset);
        result.textHorizontalOffset = json.optDouble("textHorizontalOffset", result.textHorizontalOffset);
        result.shouldApply = json.optBoolean("shouldApply", result.shouldApply);
        return result;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("backgroundColor1", backgroundColor1);
        json.put("backgroundColor2", backgroundColor2);
        json.put("backgroundRoundedCorners", backgroundRoundedCorners);
        json.put("backgroundVisible", backgroundVisible);
        json.put("textColor", textColor);
        json.put("textSize", textSize);
        json.put("textFontFamily", textFontFamily);
        json.put("textAlignment", textAlignment);
        json.put("textPosition", textPosition);
        json.put("textVerticalOffset", textVerticalOffset);
        json.put("textHorizontalOffset", textHorizontalOffset);
        json.put("shouldApply", shouldApply);
        return json;
    }

    // ------------------------------------------------------------------
    // Getters

    public int getBackgroundColor1() {
        return backgroundColor1;
    }

    public int getBackgroundColor2() {
        return backgroundColor2;
    }

    public boolean getRoundedCorners() {
        return backgroundRoundedCorners;
    }

    public boolean isBackgroundVisible() {
        return backgroundVisible;
    }

    public boolean isShouldApply() {
        return shouldApply;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public String getTextFontFamily() {
        return textFontFamily;
    }

    public int getTextAlignment() {
        return textAlignment;
    }

    public int getTextPosition() {
        return textPosition;
    }

    public double getTextVerticalOffset() {
        return textVerticalOffset;
    }

    public double getTextHorizontalOffset() {
        return textHorizontalOffset;
    }

    // ------------------------------------------------------------------
    // Editor controls

    /**
     * A button drawn in this style; it follows every edit made through the other controls.
     */
    public void addPreviewButton(VBox parent) {
        TouchButton preview = new TouchButton();
        preview.setPrefSize(PREVIEW_SIZE, PREVIEW_SIZE);
        JavaFXUtils.setNodeExactHeight(preview, PREVIEW_SIZE);
        JavaFXUtils.setNodeExactWidth(preview, PREVIEW_SIZE);
        preview.setVisualsFrom(this, PREVIEW_SIZE, PREVIEW_SIZE);
        previews.add(preview);

        parent.getChildren().add(preview);
        VBox.setMargin(preview, new Insets(16, 0, 0, 30));
    }

    /**
     * Whether a theme applies to this state at all; used for the on-hold state.
     */
    public void addShouldApplyToggle(VBox parent) {
        Switch sw = new Switch(newValue -> {
            shouldApply = newValue;
            changed();
        });
        sw.setState(shouldApply);
        addLine(parent, Messages.getString("General_enable"), sw);
    }

    /**
     * Shown as the "transparent background" switch, the inverse of the stored visibility.
     */
    public void addBackgroundVisibleSwitch(VBox parent) {
        Switch sw = new Switch(newValue -> {
            backgroundVisible = !newValue;
            changed();
        });
        sw.setState(!backgroundVisible);
        addLine(parent, Messages.getString("Visuals.option.label_transparent_background"), sw);
    }

    public void addBackground1ColorSelector(VBox parent) {
        ColorPicker picker = createColorPicker(backgroundColor1);
        picker.setOnAction(event -> {
            backgroundColor1 = toArgb(picker.getValue());
            changed();
        });
        addLine(parent, Messages.getString("General.color") + " 1", picker);
    }

    public void addBackground2ColorSelector(VBox parent) {
        ColorPicker picker = createColorPicker(backgroundColor2);
        picker.setOnAction(event -> {
            backgroundColor2 = toArgb(picker.getValue());
            changed();
        });
        addLine(parent, Messages.getString("General.color") + " 2", picker);
    }

    public void addBackgroundIsRoundedSwitch(VBox parent) {
        Switch sw = new Switch(newValue -> {
            backgroundRoundedCorners = newValue;
            changed();
        });
        sw.setState(backgroundRoundedCorners);
        addLine(parent, Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"), sw);
    }

    public void addTextColor(VBox parent) {
        ColorPicker picker = createColorPicker(textColor);
        picker.setOnAction(event -> {
            textColor = toArgb(picker.getValue());
            changed();
        });
        addLine(parent, Messages.getString("Slider.label_text_color"), picker);
    }

    public void addTextFontFamily(VBox parent) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getStyleClass().add("SettingsComboBox");
        combo.getItems().add(FontApi.DEFAULT);
        for (String font : FontApi.getAvailableFontsInSimpleNames()) {
            if (!font.equalsIgnoreCase(FontApi.DEFAULT)) {
                combo.getItems().add(font);
            }
        }
        combo.setValue(textFontFamily);
        combo.setOnAction(event -> {
            if (combo.getValue() != null) {
                textFontFamily = combo.getValue();
                changed();
            }
        });
        addLine(parent, Messages.getString("Global.font"), combo);
    }

    /**
     * "Auto" (-1) or a size from 6 to 100, the choices the control editor offers.
     */
    public void addTextSize(VBox parent) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(-1, "Auto"));
        for (int i = 6; i < 101; i++) {
            options.add(new IntStringPair(i, "" + i));
        }
        addChoice(parent, Messages.getString("SettingsFrame.Label_text_size"), options, textSize, key -> textSize = key);
    }

    public void addTextAlignment(VBox parent) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(TouchObject.TEXT_ALIGN_LEFT, Messages.getString("TextAlignment.left")));
        options.add(new IntStringPair(TouchObject.TEXT_ALIGN_CENTER, Messages.getString("TextAlignment.center")));
        options.add(new IntStringPair(TouchObject.TEXT_ALIGN_RIGHT, Messages.getString("TextAlignment.right")));
        addChoice(parent, Messages.getString("Text.horizontal_alignment"), options, textAlignment, key -> textAlignment = key);
    }

    public void addTextPosition(VBox parent) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(TouchObject.TEXT_POSITION_TOP, Messages.getString("TextAlignment.top")));
        options.add(new IntStringPair(TouchObject.TEXT_POSITION_MIDDLE, Messages.getString("TextAlignment.middle")));
        options.add(new IntStringPair(TouchObject.TEXT_POSITION_BOTTOM, Messages.getString("TextAlignment.bottom")));
        addChoice(parent, Messages.getString("Text.vertical_alignment"), options, textPosition, key -> textPosition = key);
    }

    /**
     * 0 to 50 percent of the button's height, as in the control editor.
     */
    public void addTextVerticalOffset(VBox parent) {
        Spinner<Integer> spinner = createSpinner((int) textVerticalOffset);
        spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                textVerticalOffset = newValue;
                changed();
            }
        });
        addLine(parent, Messages.getString("Global.text_vertical_offset"), spinner);
    }

    public void addTextHorizontalOffset(VBox parent) {
        Spinner<Integer> spinner = createSpinner((int) textHorizontalOffset);
        spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                textHorizontalOffset = newValue;
                changed();
            }
        });
        addLine(parent, Messages.getString("Global.text_horizontal_offset"), spinner);
    }

    // ------------------------------------------------------------------
    // Helpers

    private interface IntSetter {
        void set(int key);
    }

    private void addChoice(VBox parent, String title, ArrayList<IntStringPair> options, int current, IntSetter setter) {
        ComboBox<IntStringPair> combo = new ComboBox<>();
        combo.getStyleClass().add("SettingsComboBox");
        combo.getItems().addAll(options);
        IntStringPair selected = IntStringPair.getFromIntValue(current, options);
        combo.setValue(selected != null ? selected : options.get(0));
        combo.setOnAction(event -> {
            if (combo.getValue() != null) {
                setter.set(combo.getValue().getKey());
                changed();
            }
        });
        addLine(parent, title, combo);
    }

    private Spinner<Integer> createSpinner(int value) {
        Spinner<Integer> spinner = new Spinner<>();
        spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 50, Math.max(0, Math.min(50, value)), 1));
        spinner.getStyleClass().add("StandardSpinner");
        spinner.setPrefWidth(90);
        return spinner;
    }

    private ColorPicker createColorPicker(int argb) {
        ColorPicker picker = new ColorPicker(fromArgb(argb));
        picker.setPrefWidth(150);
        return picker;
    }

    /**
     * Title on the left in the settings' label style, the control on its right.
     */
    private void addLine(VBox parent, String title, Node control) {
        HBox line = new HBox(10);
        line.setAlignment(Pos.CENTER_LEFT);

        Label lbl = new Label(title);
        lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
        lbl.setMinWidth(220);
        lbl.setPrefWidth(220);
        lbl.setWrapText(true);

        line.getChildren().addAll(lbl, control);
        parent.getChildren().add(line);
        VBox.setMargin(line, new Insets(6, 0, 0, 30));
    }

    private void changed() {
        for (TouchButton preview : previews) {
            preview.setVisualsFrom(this, PREVIEW_SIZE, PREVIEW_SIZE);
        }
        PubSub.get().post(new SettingsItemChangedEvent());
    }

    private static Color fromArgb(int argb) {
        int a = (argb >> 24) & 0xff;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        return Color.rgb(r, g, b, a / 255.0);
    }

    private static int toArgb(Color c) {
        int a = (int) Math.round(c.getOpacity() * 255);
        int r = (int) Math.round(c.getRed() * 255);
        int g = (int) Math.round(c.getGreen() * 255);
        int b = (int) Math.round(c.getBlue() * 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
