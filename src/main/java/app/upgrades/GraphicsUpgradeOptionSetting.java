/*
 * One typed setting of a graphics upgrade option: a short key used in the stored JSON, a type
 * ("int", "color", "selection" or "choice"), the name shown next to its control, and the value as
 * text. Int settings carry their bounds, step and default; color settings an ARGB hex default;
 * choice settings the list of choices and the default one. GraphicsUpgradeOption builds the
 * control for the setting, keeps it here through setControl, and writes user edits into the value.
 */
package app.upgrades;

import java.util.ArrayList;

import javafx.scene.Node;

public class GraphicsUpgradeOptionSetting {
    private String key;
    private String type;
    private String name;
    /**
     * Null until loaded, edited or filled from the default by preloadWithDefaults.
     */
    private String value = null;
    /**
     * Null when the setting was made without one; the value then stays null until edited, so the
     * models fall back to their own defaults.
     */
    private String defaultValue = null;
    private int lowerBound = 0;
    private int upperBound = 100;
    private int stepSize = 1;
    private ArrayList<String> options = new ArrayList<>();
    /**
     * The control made by the last GraphicsUpgradeOption.getLayout, null before that.
     */
    private Node control = null;

    public GraphicsUpgradeOptionSetting(String key, String type, String name) {
        this.key = key;
        this.type = type;
        this.name = name;
    }

    /**
     * An int setting without a default: its spinner starts at the lower bound.
     */
    public GraphicsUpgradeOptionSetting(String key, String type, String name, int lowerBound, int upperBound) {
        this(key, type, name);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public GraphicsUpgradeOptionSetting(String key, String type, String name, int lowerBound, int upperBound, int stepSize, int defaultValue) {
        this(key, type, name, lowerBound, upperBound);
        this.stepSize = stepSize;
        this.defaultValue = String.valueOf(defaultValue);
    }

    /**
     * A setting with a text default, e.g. a color as ARGB hex ("#ff0099ff").
     */
    public GraphicsUpgradeOptionSetting(String key, String type, String name, String defaultValue) {
        this(key, type, name);
        this.defaultValue = defaultValue;
    }

    /**
     * A choice setting: the combo box lists options and starts at defaultValue.
     */
    public GraphicsUpgradeOptionSetting(String key, String type, String name, ArrayList<String> options, String defaultValue) {
        this(key, type, name);
        this.options = options;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * The default as a number for the int spinner; the lower bound when there is no numeric
     * default.
     */
    public int getDefaultInt() {
        if(defaultValue != null) {
            try {
                return Integer.parseInt(defaultValue.trim());
            } catch(NumberFormatException nfe) {
                return lowerBound;
            }
        }

        return lowerBound;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public int getStepSize() {
        return stepSize;
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public Node getControl() {
        return control;
    }

    public void setControl(Node control) {
        this.control = control;
    }
}
