/*
 * Cuts a substring out of a text and stores it into a chosen destination value, local or global.
 * The constructor seeds empty data for the destination, text, start and end. getActionLayout's
 * editor writes user input back into those keys, and its selector opens showStateMenu to store the
 * destination as JSON. doAction reads everything back, resolves state references, parses and
 * clamps the bounds, and passes the result to updateValue. The remaining public methods read or
 * rewrite the same destination JSON.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StringManipulationSubstringAction extends BaseAction {
  public static String TYPE = "VALUES_MANIPULATION_SUBSTRING_ACTION";

  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(10);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(9);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  /**
   * Keys into the action's data map: the destination is a Value serialized as JSON, and text,
   * start and end are raw editor input resolved against states at run time.
   */
  private static final String KEY_STATE_DESTINATION = "kSd";
  private static final String KEY_TEXT = "kT";
  private static final String KEY_START = "kSt";
  private static final String KEY_END = "kE";

  // we need reference to be able to update this control when different state is
  // selected
  private DropDownMultiLevel stateControl = null;

  public StringManipulationSubstringAction() {
    // base info
    setInfo("kActionType", TYPE);
    setInfo("kName", "Get Substring Value");
    setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_get_substring"));
    setInfo("kCI", 17003);
    setInfo("kColorIndex", 1);
    setInfo("kIsEvent", false);
    setInfo("kIsEdit", false);
    setInfo("kIsOnHoldReady", false);
    setInfo("link_ref", "values-text-get-sub-text");

    // action specific data
    addData(KEY_STATE_DESTINATION, "");
    addData(KEY_TEXT, "");
    // Start and end default to empty text. In doAction that fails to parse and so means 0 and the
    // full length, but it also logs a parse error on every run.
    addData(KEY_START, "");
    addData(KEY_END, "");
  }

  @Override
  public void doAction(LocalStates localStates) {
    // we need value to store substring to
    Value destinationValue = null;
    // Both a parse exception and a null Value stop the action before anything is computed; (01)
    // and (02) in the log separate the two cases.
    try {
      destinationValue = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
    } catch (Exception e) {
      Logger.get().logError("State System", "Cannot store substring, destination Value cannot be referenced (01)");
      return;
    }
    if (destinationValue == null) {
      Logger.get().logError("State System", "Cannot store substring, destination Value cannot be referenced (02)");
      return;
    }

    // get text, start and end of the substring
    String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);
    String startString = StateStore.formatWithStateReplacement((String) getData(KEY_START), localStates);
    String endString = StateStore.formatWithStateReplacement((String) getData(KEY_END), localStates);

    // prepare substring
    int start = 0;
    // These defaults cover the whole text; each one is replaced only if its field parses as an
    // integer.
    int end = text.length();

    // try parse start index
    try {
      // A non-numeric start, including an empty field, falls back to 0 and logs.
      start = Integer.parseInt(startString);
    } catch (Exception e) {
      start = 0;
      Logger.get().logError("State System", "Cannot parse start index for substring, using 0 as the start...");
    }

    // try parse end index
    try {
      // A non-numeric end falls back to the text length and logs, so the substring runs to the
      // end.
      end = Integer.parseInt(endString);
    } catch (Exception e) {
      end = text.length();
      Logger.get().logError("State System", "Cannot parse end index for substring, using max length as the end...");
    }

    // substring the text and store to destination Value
    try {
      // get substring itself, clamping the min and max index
      String result = text.substring(Math.max(0, start), Math.min(end, text.length()));

      // set value to destination
      updateValue(destinationValue.getId(), result, localStates);
    } catch (Exception e) {
      // The start is clamped up to 0 and the end down to the length, so this catch is reached only
      // when the clamped start exceeds the clamped end. For "hello", start 1 end 3 gives "el" and
      // start -2 end 99 gives "hello". Start 4 end 2, or start 9 on five characters, throws, and
      // the destination keeps its old value.
      Logger.get().logError("State System", "Failed to get substring. Error: " + e.getMessage());
    }
  }

  /**
   * An id containing "$local{" goes to the LocalStates of this run; all other ids update the
   * global StateAwarenessManager.
   */
  private void updateValue(String id, String value, LocalStates localStates) {
    // check if there is reference to global or local value
    if (id.contains("$local{")) {
      // create local states if there isn't any
      if (localStates == null) {
        localStates = new LocalStates();
      }

      // store to local states
      localStates.set(id, value);
    } else {
      StateAwarenessManager.getInstance().updateState(id, value);
    }
  }

  @Override
  public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
      int overrideRadiusLeftBottom) {
    // The container is created on the first call only; later calls return it as it is.
    if (container != null) return container;

    // try get full details about value
    Value destinationValue = null;
    try {
      // An unreadable destination just shows an empty selector label; doAction logs the problem at
      // run time.
      destinationValue = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
    } catch (Exception e) {
      destinationValue = null;
    }

    container = new InlineActionContainer(this);

    // first row
    container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StringManipulationSubstringAction.label_value_prefix"));
    String name = "";
    if (destinationValue != null) {
      name = destinationValue.getPrettyName();
    }
    stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, view -> showStateMenu());

    // second row
    container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationSubstringAction.label_prefix_textfield"));
    // Each field saves straight into its data key on edit, so doAction always reads the latest
    // input.
    container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TEXT), newvalue -> updateData(KEY_TEXT, (String) newvalue));
    container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationSubstringAction.label_prefix_start"));
    container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_START), newvalue -> updateData(KEY_START, (String) newvalue));
    container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationSubstringAction.label_prefix_end"));
    container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_END), newvalue -> updateData(KEY_END, (String) newvalue));

    return container;
  }

  /**
   * Returns false for blank stored data and true for an id matching without regard to case. Any
   * failure during reading or parsing also answers true, so the value is treated as still in use.
   */
  public boolean hasReferenceToValueId(Value value) {
    // try get full details about value
    Value destinationValue = null;
    try {
      String stateString = (String) getData(KEY_STATE_DESTINATION);
      if (stateString == null || stateString.isBlank()) {
        return false;
      }
      destinationValue = Value.fromJsonString(stateString);

      // check reference in value object
      if (!destinationValue.getId().equalsIgnoreCase(value.getId())) {
        return false;
      }

      return true;
    } catch (Exception e) {
      // something went wrong, we can expect that the value is referenced
      return true;
    }
  }

  /**
   * Shows a 400 by 400 value picker in theme colours taken from kColorIndex, positioned by
   * stateControl and owned by the main stage. On selection the state object's JSON becomes the new
   * destination, the label shows its pretty name, and the error label is re-evaluated.
   */
  private void showStateMenu() {
    // generate colors
    String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
    String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));

    ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
      // save the selected state
      updateData(KEY_STATE_DESTINATION, value.getStateObject().getJson().toString());

      // update the selector label
      String prettyName = value.getStateObject().getPrettyName();
      stateControl.setText(prettyName);

      // clear error label
      reEvaluateErrorLabel(errorLabel);
    });
    Tools.setLocationStageInScreen(select, 400, 400, stateControl);
    select.initOwner(MainStage.ref);
    select.show();
  }

  /**
   * Helper function to quickly access destination Value in this Action.
   *
   * @return a Value
   */
  public Value getValue() {
    // Gives null rather than an exception when the stored JSON cannot be parsed.
    try {
      return Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
    } catch (Exception e) {
      return null;
    }
  }

  public void setValue(Value val) {
    // Replaces the stored destination with the JSON of the given value.
    updateData(KEY_STATE_DESTINATION, val.getJson().toString());
  }

  public void fixIntegrityValue() {
    // Refreshes pretty name, type and default on the Value parsed from storage, using the copy
    // ValueManager holds under the same id, and stores it back; skipped if either is null.
    Value v = getValue();
    if (v != null) {
      Value valInMem = ValueManager.get().getValueById(v.getId());
      if (valInMem != null) {
        v.setPrettyName(valInMem.getPrettyName());
        v.setType(valInMem.getType());
        v.setDefaultValue(valInMem.getDefaultValue());
        setValue(v);
      }
    }
  }
}
