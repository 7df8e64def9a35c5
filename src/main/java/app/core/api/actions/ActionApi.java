/*
 * Turns positional argument arrays, taken either from parsed JSON or from in-memory values, into
 * configured plugin actions and plugin events. It also creates actions through reflection, builds
 * themed JavaFX rows for an action list, and flattens a row's controls back into text.
 * createActionFromInfo calls the action's public no-argument constructor. For plugin actions it
 * then hands the arguments and the info's params to setupPluginActionWithArguments. Every method
 * is static and no state is shared, but createActionLineWithoutLevels looks up the action theme
 * from preferences again on every call.
 */
package app.core.api.actions;

import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.run.StartApplicationAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.api.actions.renderer.ActionRendererInfo;
import app.core.enums.ActionListVariant;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.IntFieldWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTags;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.sdk.PluginAction;
import app.sdk.PluginActionData;
import app.sdk.PluginActionValue;
import app.sdk.PluginEvent;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionApi
{

    /**
     * Entries 0 to 8 of args are required: id, plugin id, name, prefix, type, command, light
     * color, dark color and execution type. A shorter array throws ArrayIndexOutOfBoundsException,
     * and a wrong element type throws ClassCastException. Later entries are optional and are read
     * only when the array is long enough.
     */
    public static void setupPluginActionWithArguments(PluginAction pluginAction, Object[] args, ArrayList<Pair<String, Object>> params)
    {
        pluginAction.setId((String) args[0]);
        pluginAction.setPluginId((String) args[1]);
        pluginAction.setName((String) args[2]);
        pluginAction.setPrefix((String) args[3]);
        pluginAction.setType((Integer) args[4]);

        // The command is skipped when it is null or the org.json NULL sentinel, so the action
        // keeps whatever command it already had.
        if (args[5] != null && !JSONObject.NULL.equals(args[5])) {
            pluginAction.setCmd((String) args[5]);
        }
        // A color is either a ready java.awt.Color or an Integer RGB value, which gives an opaque
        // color; for example 0xFF0000 becomes red. A null here fails while unboxing the Integer.
        if (args[6] instanceof java.awt.Color) {
            pluginAction.setColorLight((java.awt.Color) args[6]);
        } else {
            pluginAction.setColorLight(new java.awt.Color((Integer) args[6]));
        }

        if (args[7] instanceof java.awt.Color) {
            pluginAction.setColorDark((java.awt.Color) args[7]);
        } else {
            pluginAction.setColorDark(new java.awt.Color((Integer) args[7]));
        }
        pluginAction.setExecutionType((Integer) args[8]);


        if (args.length > 9 && args[9] != null) {
            pluginAction.setHoldFunctionality((Boolean) args[9]);
        }

        if (args.length > 10 && args[10] != null) {
            pluginAction.setInlineFormat((String) args[10]);
        }

        // The data at index 11 is applied only when args holds at least 12 entries.
        if (args.length > 11) {

            // With a JSONArray, null entries are skipped silently and entries that fail to parse
            // are logged and dropped, so the list set on the action can be shorter than the array.
            // Any other non-null value is taken as an already built list.
            if (args[11] instanceof JSONArray) {
                JSONArray arr = (JSONArray) args[11];
                ArrayList<PluginActionData> newArr = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    if (!arr.isNull(i)) {
                        JSONObject json = arr.getJSONObject(i);
                        if (json != null) {
                            PluginActionData pad = PluginActionData.createDataObject(json);
                            if (pad != null) {
                                newArr.add(pad);
                            } else {
                                Logger.get().forceLogging("Actions", "Could not load plug-in actions data from string: " + json.toString());
                            }
                        } else {
                            Logger.get().forceLogging("Actions", "Plug-in data entry exists but seems to be null.");
                        }
                    }
                }
                pluginAction.setData(newArr);
            } else if (args[11] != null) {
                pluginAction.setData((ArrayList<PluginActionData>) args[11]);
            }

        }

        // The values at index 12 are applied only when args holds at least 13 entries. They follow
        // the same JSONArray-or-list rule as the data, with null entries skipped.
        if (args.length > 12) {
            if (args[12] instanceof JSONArray) {
                JSONArray arr = (JSONArray) args[12];
                ArrayList<PluginActionValue> newArr = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    if (!arr.isNull(i)) {
                        newArr.add(PluginActionValue.createFromJson(arr.getJSONObject(i)));
                    }
                }
                pluginAction.setValues(newArr);
            } else if (args[12] != null) {
                pluginAction.setValues((ArrayList<PluginActionValue>) args[12]);
            }
        }

        // Description (13) and supported types (14) are optional strings, and a null leaves the
        // current value unchanged.
        if (args.length > 13 && args[13] != null) {
            pluginAction.setDescription((String) args[13]);
        }

        if (args.length > 14 && args[14] != null) {
            pluginAction.setSupportedTypes((String) args[14]);
        }

        // load on hold states
        if (pluginAction.isOnHoldReady()) {
            // is there a format set?
            String formatOnHold = (String) Tools.getFromPair("onholdFormat", params);
            if (formatOnHold != null) {
                pluginAction.setInlineFormatOnHold(formatOnHold);
            }
        }

        // Each of these keys is applied only when it is present in params, so a missing key keeps
        // the action's current setting.
        if (params != null && params.size() > 0) {
            //is there a multi-line format?
            String formatMultiline = (String) Tools.getFromPair("formatMultiline", params);
            if (formatMultiline != null) {
                pluginAction.setInlineFormatMultiline(formatMultiline);
            }

            // are linesActionJsonArray / linesOnholdJsonArray set?
            String linesAction = (String) Tools.getFromPair("linesActionJsonArray", params);
            if (linesAction != null) {
                pluginAction.setActionLinesData(linesAction);
            }
            String linesOnhold = (String) Tools.getFromPair("linesOnholdJsonArray", params);
            if (linesOnhold != null) {
                pluginAction.setOnholdLinesData(linesOnhold);
            }
        }
    }

    /**
     * Entries 0 to 6 are required: id, name, type, format, value type, choices and value-state id.
     * Local states (7) and compare options (8) are read only when present, and a cast failure in
     * either throws ClassCastException.
     */
    public static void setupPluginEventWithArguments(PluginEvent pluginEvent, Object[] args)
    {
        pluginEvent.setId((String) args[0]);
        pluginEvent.setName((String) args[1]);
        pluginEvent.setType((Integer) args[2]);
        pluginEvent.setFormat((String) args[3]);
        pluginEvent.setValueType((String) args[4]);

        // setup choices
        if (args[5] instanceof JSONArray) {
            JSONArray arr = (JSONArray) args[5];

            ArrayList<String> newArr = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                if (!arr.isNull(i)) {
                    newArr.add(arr.getString(i));
                }
            }
            pluginEvent.setChoices(newArr);
        } else if (args[5] instanceof String) {
            pluginEvent.setChoices(new ArrayList<>());
        } else {
            pluginEvent.setChoices((ArrayList<String>) args[5]);
        }

        pluginEvent.setValueStateId((String) args[6]);

        if (args.length > 7) {
            pluginEvent.setLocalStates((JSONArray) args[7]);
        }

        if (args.length > 8) {
            pluginEvent.setCompareOptions((String) args[8]);
        }
    }

    /**
     * Any failure, such as no public no-argument constructor, a bad cast or a JSON error raised
     * while applying args, is logged, and the method then returns null, so callers must handle
     * null. Arguments are applied only when args is non-empty.
     */
    public static BaseAction createActionFromInfo(ActionInfo info, Object[] args)
    {
        try {
            Constructor<?> cons = info.getActionWindowClass().getConstructor();

            BaseAction action = (BaseAction) cons.newInstance();

            if (args != null && args.length > 0) {
                if (action instanceof PluginAction) {
                    setupPluginActionWithArguments(((PluginAction) action), args, info.getParams());
                } else if (action instanceof StartApplicationAction) {
                    ((StartApplicationAction) action).setRunType((int) args[0]);
                }
            }

            return action;

        }
        catch (Exception e1) {
            Logger.get().logError("Actions", "Could not add action: " + e1.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Builds one row of the action list. An action that returns no line views is drawn with its
     * own getActionLayout, called with all-zero arguments and no parent. Otherwise the current
     * theme's renderer draws the block. An event that follows another action gets an event ender
     * above it to close the previous block. An EndEventAction shows only its ender.
     */
    public static HBox createActionLineWithoutLevels(BaseAction value, BaseAction previousAction, BaseAction nextAction, ActionListVariant listVariant)
    {
        ActionRendererInfo currentRenderer = ThemeUtil.getActionRendererFromId(Pref.get().getActionTheme());

        HBox cell = new HBox();
        // A transparent background with zero padding and insets lets rows sit flush against each
        // other.
        cell.setStyle("-fx-background-color: transparent;-fx-background-insets: 0 0 0 0;-fx-border-style: none, none, none, none;-fx-table-cell-border-color: #0000FF;-fx-background-insets: 0;-fx-padding: 0;");

        ArrayList<Node> blocks = value.getActionLineViews(listVariant);

        if (blocks == null) {
            Pane pane = null;
            pane = value.getActionLayout(0, 0, 0, 0, 0, null, 0);
            cell.getChildren().add(pane);
        } else {
            String colorDark = "";
            String colorLight = "";

            // kColorIndex picks a slot in the current theme's palette, so the row follows the
            // theme instead of the action's own colors.
            if (value.hasInfo("kColorIndex")) {
                colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(((int) value.getInfo("kColorIndex"))));
                colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(((int) value.getInfo("kColorIndex"))));
            } else {
                colorLight = ColorUtil.getHexStringFromColor(value.getColorPrimary());
                colorDark = ColorUtil.getHexStringFromColor(value.getColorPrimaryDark());
            }

            // The block is rendered even for an EndEventAction, although in that case only the
            // ender is added to the row.
            HBox container = currentRenderer.renderAction(value, colorLight, colorDark, null, listVariant);

            // The first event in a list has no previous action, so it falls to the plain branch
            // below and gets no ender.
            if (value.isEvent() && previousAction != null) {

                // previous events of these types get a plain gap instead of a rendered event ender
                if (previousAction instanceof OnObsCPUToTextEvent || previousAction instanceof AutoUpdaterEvent || previousAction instanceof KeepButtonImageLinkedToExternalFileEvent || previousAction instanceof OnSourceOutputToIconEvent) {

                    // (very) dirty fix to force gap!
                    VBox eventContainer = new VBox();
                    // An empty box with a 40 px bottom margin takes the place of a rendered ender,
                    // leaving only a gap above these event types.
                    HBox ender = new HBox();

                    eventContainer.getChildren().add(ender);
                    VBox.setMargin(ender, new Insets(0, 0, 40, 0));

                    HBox line = new HBox();
                    line.getChildren().addAll(container);
                    eventContainer.getChildren().add(line);

                    cell.getChildren().addAll(eventContainer);

                } else {

                    VBox eventContainer = new VBox();
                    // The ender placed above a following event is always drawn as enabled,
                    // whatever the state of that event.
                    HBox ender = currentRenderer.renderEventEnder(colorLight, colorDark, false);
                    eventContainer.getChildren().add(ender);
                    HBox line = new HBox();
                    line.getChildren().addAll(container);
                    eventContainer.getChildren().add(line);

                    cell.getChildren().addAll(eventContainer);
                }
            } else // add end event
            {
                // The disabled state of the end event is passed on, so its ender matches the rest
                // of the event block.
                if (value instanceof EndEventAction) {
                    VBox eventContainer = new VBox();
                    HBox ender = currentRenderer.renderEventEnder(colorLight, colorDark, value.isDisabled());
                    eventContainer.getChildren().add(ender);

                    cell.getChildren().addAll(eventContainer);
                }
                // add blocks with item (nothing more than the action block)
                else {
                    cell.getChildren().addAll(container);
                }
            }
        }

        return cell;
    }

    // ---------------------------------------------------------------------- GETTER, SETTER AND HELPER METHODS

    public static String getStringRepresentationOfActionNode(Node actionLine, BaseAction action)
    {
        // Each child of actionLine, which must be a Pane, adds a space and then its text. For
        // example, a Label "Send" and a ComboBox holding "Hello" give " Send Hello". When every
        // part is blank, the result falls back to a space followed by the action's type string.
        String result = "";

        if (actionLine != null) {
            for (Node n : ((Pane) actionLine).getChildren()) {
                result += " " + getValueFromComponent(n);
            }
        }
        if (result.isBlank()) {
            result = " " + action.getTypeString();
        }
        return result;
    }

    /**
     * Unrecognised nodes, and ComboBoxes whose value is neither a String nor an IntStringPair,
     * give an empty string. A StackPane joins the values of its children with single spaces and
     * trims only the ends, so an empty child in the middle leaves a double space, as in "a  b".
     */
    private static String getValueFromComponent(Node n)
    {
        if (n instanceof Label) {
            return (((Label) n).getText().trim());
        } else if (n instanceof ComboBox) {
            Object val = ((ComboBox) n).getValue();
            if (val instanceof String) {
                return (((String) val).trim());
            }
            if (val instanceof IntStringPair) {
                return (((IntStringPair) val).getValue().trim());
            }
        } else if (n instanceof TextFieldWithVisualTagsAndButtonSingleRow) {
            return (((TextFieldWithVisualTagsAndButtonSingleRow) n).getValue().trim());
        } else if (n instanceof TextFieldWithVisualTagsSingleRow) {
            return (((TextFieldWithVisualTagsSingleRow) n).getText().trim());
        } else if (n instanceof TextFieldWithButton) {
            return (((TextFieldWithButton) n).getTextFieldPart().getText().trim());
        } else if (n instanceof TextFieldWithButtonAndTag) {
            return (((TextFieldWithButtonAndTag) n).getTextFieldPart().getText().trim());
        } else if (n instanceof TextFieldWithTag) {
            return (((TextFieldWithTag) n).getTextFieldPart().getText().trim());
        } else if (n instanceof TextFieldWithVisualTags) {
            return (((TextFieldWithVisualTags) n).getTextFieldPart().getText().trim());
        } else if (n instanceof IntFieldWithTag) {
            return (((IntFieldWithTag) n).getTextFieldPart().getText().trim());
        } else if (n instanceof StackPane) {
            String result = "";
            for (Node subN : ((StackPane) n).getChildren()) {
                result += getValueFromComponent(subN).trim() + " ";
            }
            return result.trim();
        }

        return ("");
    }
}
