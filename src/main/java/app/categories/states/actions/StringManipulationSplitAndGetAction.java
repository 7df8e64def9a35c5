/*
 * Splits a text by a delimiter and stores one selected piece into a chosen destination value,
 * either a local or a global state. The constructor seeds the info and data keys. getActionLayout
 * builds an editor whose text fields write back into those keys and whose selector opens
 * showStateMenu to store the destination as JSON. At run time doAction parses that JSON, resolves
 * state references in the text, delimiter and index, splits the text, and hands the chosen piece
 * to updateValue. getValue, setValue, hasReferenceToValueId and fixIntegrityValue all read or
 * rewrite the same stored destination JSON.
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

public class StringManipulationSplitAndGetAction extends BaseAction {
  public static String TYPE = "VALUES_MANIPULATION_SPLIT_AND_GET_ACTION";

  /**
   * Filled once by the six additions in the static block below; a HashSet keeps no insertion
   * order.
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

  /**
   * Keys into the action's data map: the destination holds a Value serialized as JSON, and the
   * others hold raw editor text that may contain state references resolved only when the action
   * runs.
   */
  private static final String KEY_STATE_DESTINATION = "kSd";
  private static final String KEY_TEXT = "kT";
  private static final String KEY_INDEX = "kI";
  private static final String KEY_DELIMITER = "kD";

  // we need reference to be able to update this control when different state is
  // selected
  private DropDownMultiLevel stateControl = null;

  public StringManipulationSplitAndGetAction() {
    // base info
    setInfo("kActionType", TYPE);
    setInfo("kName", "Split Value and Get");
    setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_split_and_get"));
    setInfo("kCI", 17003);
    setInfo("kColorIndex", 1);
    setInfo("kIsEvent", false);
    setInfo("kIsEdit", false);
    setInfo("kIsOnHoldReady", false);
    setInfo("link_ref", "values-text-split");

    // action specific data
    addData(KEY_STATE_DESTINATION, "");
    addData(KEY_TEXT, "");
    addData(KEY_DELIMITER, "");
    // The index defaults to the text "0", so an untouched action picks the first piece without
    // hitting the parse fallback in doAction.
    addData(KEY_INDEX, "0");
  }

  @Override
  public void doAction(LocalStates localStates) {
    // we need value to store the result to
    Value destinationValue = null;
    // A parse failure and a null result both end the action before any state is read or written;
    // the codes (01) and (02) tell the two cases apart in the log.
    try {
      destinationValue = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
    } catch (Exception e) {
      Logger.get().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (01)");
      return;
    }
    if (destinationValue == null) {
      Logger.get().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (02)");
      return;
    }

    // get text, delimiter and index
    String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);
    String delimiter = StateStore.formatWithStateReplacement((String) getData(KEY_DELIMITER), localStates);
    String indexString = StateStore.formatWithStateReplacement((String) getData(KEY_INDEX), localStates);

    // default index
    int index = 0;

    // try parse index
    try {
      // Any non-numeric index text, including an empty field, falls back to 0 with an error log,
      // so the first piece is returned.
      index = Integer.parseInt(indexString);
    } catch (Exception e) {
      index = 0;
      Logger.get().logError("Actions", "Cannot parse start index for substring, using 0 as the start...");
    }

    try {
      // split text
      String[] parts = text.split(delimiter);

      // return value of desired index
      String result = "";
      if (parts != null) {
        // The length check runs before the negative check, so it only catches indexes that are too
        // large. With three pieces, index 3 or 5 clears the result, while index -1 passes through
        // to the branch that returns the first piece.
        if (parts.length <= index) {
          // index overflows the potential length, so clear string
          result = "";
        } else {
          if (index < 0) {
            // negative index falls back to the first item
            result = parts[0];
          } else {
            result = parts[index];
          }
        }
      }

      // set value to destination
      updateValue(destinationValue.getId(), result, localStates);
    } catch (ArrayIndexOutOfBoundsException e) {
      Logger.get().logError("Actions", "Could not get the n-th item. Are you sure the text contains as many items in collection after splitting? Are you escaping regex characters properly?");
    } catch (Exception e) {
      Logger.get().logError("Actions", "Could not get the n-th item. Error: " + e.getMessage());
    }
  }

  /**
   * Ids containing "$local{" are written into the LocalStates given for this run; every other id
   * is pushed to the global StateAwarenessManager.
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
    // The layout is built once and reused, so later calls return the same container without
    // re-reading the stored data.
    if (container != null) return container;

    // try get full details about value
    Value destinationValue = null;
    // A missing or unparsable destination only leaves the selector label empty here; doAction
    // reports the problem when it runs.
    try {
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
    container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationSplitAndGetAction.label_prefix_index"));
    container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_INDEX), newvalue -> updateData(KEY_INDEX, (String) newvalue));
    container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationSplitAndGetAction.label_prefix_text"));
    container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TEXT), newvalue -> updateData(KEY_TEXT, (String) newvalue));
    container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationSplitAndGetAction.label_prefix_delimiter"));
    container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_DELIMITER), newvalue -> updateData(KEY_DELIMITER, (String) newvalue));

    return container;
  }

  /**
   * Blank stored data means no reference, and a matching id, compared ignoring case, means a
   * reference. Any failure while reading or parsing also counts as a reference, so the value is
   * not assumed unused.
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
   * Opens a 400 by 400 value picker in the action's theme colours, placed next to stateControl and
   * owned by the main stage. The chosen state object is stored as JSON, so the next doAction or
   * getValue reads it.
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
    // Returns null instead of throwing when the stored text cannot be parsed.
    try {
      return Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
    } catch (Exception e) {
      return null;
    }
  }

  public void setValue(Value val) {
    // Overwrites the stored destination with the given value's JSON; a null argument throws.
    updateData(KEY_STATE_DESTINATION, val.getJson().toString());
  }

  public void fixIntegrityValue() {
    // Looks the destination up by id in ValueManager and copies the in-memory pretty name, type
    // and default onto the Value parsed from the stored JSON and stores it back. It does nothing if either lookup
    // yields null.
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
