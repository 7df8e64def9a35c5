/*
 * Trims leading and trailing whitespace from a chosen value in place, reading and writing the same
 * global or local state. Only the destination is stored, as JSON under one data key, and
 * getActionLayout shows a single selector that opens showStateMenu to change it. doAction looks
 * the id up among global states first. It then falls back to local states for ids containing
 * "$local{" and otherwise logs an error.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StringManipulationTrimAction extends BaseAction {
  public static String TYPE = "VALUES_MANIPULATION_TRIM_ACTION";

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
   * The only data key holds the value to trim as JSON; that value is both the source and the
   * target.
   */
  private static final String KEY_STATE_DESTINATION = "kSd";

  // we need reference to be able to update this control when different state is
  // selected
  private DropDownMultiLevel stateControl = null;

  public StringManipulationTrimAction() {
    // base info
    setInfo("kActionType", TYPE);
    setInfo("kName", "Trim Value");
    setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_trim"));
    setInfo("kCI", 17003);
    setInfo("kColorIndex", 1);
    setInfo("kIsEvent", false);
    setInfo("kIsEdit", false);
    setInfo("kIsOnHoldReady", false);
    setInfo("link_ref", "values-text-trim");

    // action specific data
    addData(KEY_STATE_DESTINATION, "");
  }

  @Override
  public void doAction(LocalStates localStates) {
    // we need the value that should be trimmed
    Value destinationValue = null;
    // A parse exception or a null Value ends the action with a logged error, so no state is
    // touched.
    try {
      destinationValue = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
    } catch (Exception e) {
      Logger.get().logError("State System", "Cannot trim the Value, destination Value cannot be referenced (01)");
      return;
    }
    if (destinationValue == null) {
      Logger.get().logError("State System", "Cannot trim the Value, destination Value cannot be referenced (02)");
      return;
    }

    // get state object
    StateAwareness state = StateAwarenessManager.getInstance().getStateById(destinationValue.getId());

    // check if has the reference
    if (state != null) {
      // A global state registered under the id takes precedence over the local check; its content
      // is read as a String and written back trimmed, for example "  abc " becomes "abc".
      String oldValString = (String) state.get();
      StateAwarenessManager.getInstance().updateState(destinationValue.getId(), oldValString.trim());
    } else if (destinationValue.getId().contains("$local{")) {
      // create local states if there isn't any
      if (localStates == null) {
        // A fresh LocalStates here holds only this one write.
        localStates = new LocalStates();
      }

      // trim the value in local state
      String oldValString = localStates.get(destinationValue.getId());
      // A local id with no entry yet is set to the empty string, since there is nothing to trim.
      if (oldValString == null) {
        localStates.set(destinationValue.getId(), "");
      } else {
        localStates.set(destinationValue.getId(), oldValString.trim());
      }
    } else {
      // Reached when the id is neither a registered global state nor a local reference; nothing is
      // written.
      Logger.get().logError("Logic", "Could not trim Value as the id did not exist.");
    }
  }

  @Override
  public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
      int overrideRadiusLeftBottom) {
    // The layout is built on the first call and the same container is returned afterwards.
    if (container != null) return container;

    // try get full details about value
    Value destinationValue = null;
    try {
      // If the destination cannot be parsed, the selector starts with an empty label.
      destinationValue = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
    } catch (Exception e) {
      destinationValue = null;
    }

    container = new InlineActionContainer(this);

    // first row
    container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StringManipulationTrimAction.label_value_prefix"));
    String name = "";
    if (destinationValue != null) {
      name = destinationValue.getPrettyName();
    }
    // This selector is the whole editor, since the action needs no other input.
    stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, view -> showStateMenu());

    return container;
  }

  /**
   * Blank data answers false and a case-insensitive id match answers true. Any exception also
   * answers true, so a value is never wrongly reported as unreferenced.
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
   * Opens a 400 by 400 picker in the action's theme colours next to stateControl. The picked
   * state's JSON replaces the destination, and the label and error label are refreshed.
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
    try {
      // Yields null when the stored JSON cannot be parsed.
      return Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
    } catch (Exception e) {
      return null;
    }
  }

  public void setValue(Value val) {
    // Stores the given value's JSON as the destination to trim.
    updateData(KEY_STATE_DESTINATION, val.getJson().toString());
  }

  public void fixIntegrityValue() {
    // Copies the pretty name, type and default from ValueManager's value with the same id onto the
    // parsed destination and stores it back; does nothing if either is missing.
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
