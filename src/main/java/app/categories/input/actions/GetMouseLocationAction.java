/*
 * Reads the current pointer position and stores its X and Y into two Values that the user picks.
 * Each data key holds a Value serialized as JSON text. The layout shows two selectors that open a
 * ValueSelectorStage and save the picked Value's JSON. doAction parses both back, queries the
 * pointer on the JavaFX thread, and writes each coordinate either into local states or through the
 * global state manager. The remaining public methods let other code read, replace, refresh or
 * search for the stored Values.
 */
package app.categories.input.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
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
import app.upgrades.UpgradeApi;
import app.utils.ColorUtil;
import app.utils.MouseUtils;
import app.utils.Tools;

import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

public class GetMouseLocationAction extends BaseAction {

    public static String TYPE = "GET_LOCATION_MOUSE_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    //--------------------------------------------------------------------------
    // DATA MEMBERS

    private static final String KEY_X = "kX";
    /**
     * Both keys hold a Value's JSON text, or an empty string until a Value is picked.
     */
    private static final String KEY_Y = "kY";

    //--------------------------------------------------------------------------
    // UI VARS
    //
    private DropDownMultiLevel stateControlX = null;
    /**
     * Set by getActionLayout and kept so the picker callbacks can show the chosen name and place
     * the picker beside the control; both stay null until the layout is built.
     */
    private DropDownMultiLevel stateControlY = null;

    //--------------------------------------------------------------------------
    // INIT
    public GetMouseLocationAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Get Mouse Location");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_get_mouse_location"));
        setInfo("kCI", 3002);
        setInfo("kColorIndex", 4);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "get_mouse_location");

        // The empty defaults mean no destination has been chosen yet.
        addData(KEY_X, "");
        addData(KEY_Y, "");
    }

    //--------------------------------------------------------------------------
    // DO ACTION
    @Override
    public void doAction(LocalStates localStates) {

        // The Pro check runs before anything is parsed. Without Pro, the action logs an error,
        // shows the not-executed notice with this action's menu name, and stores nothing.
        if (!MultiConnectionManager.get().hasProThisSession()) {
            Logger.get().logError("Actions", "Could not run the Get Mouse Location action, Pro Upgrade is required for actions using Values. If Pro upgrade active, press refresh on your mobile device.");
            UpgradeApi.showActionNotExecutedBecauseNoPro(new String[]{(String) getInfo("kMN")});
            return;
        }

        Value stateX = null;
        try {
            // A thrown parse error is logged as (01) and a null result as (02), so the two
            // failures can be told apart in the log. Either one stops the action before the
            // pointer is read.
            stateX = Value.fromJsonString((String) getData(KEY_X));

        } catch (Exception ex) {
            Logger.get().logError("Actions", "Cannot retrieve Mouse Location, destination Value X cannot be referenced (01)");
            return;
        }
        if (stateX == null) {
            Logger.get().logError("Actions", "Cannot retrieve Mouse Location, destination Value X cannot be referenced (02)");
            return;
        }

        Value stateY = null;
        try {
            stateY = Value.fromJsonString((String) getData(KEY_Y));

        } catch (Exception ex) {
            Logger.get().logError("Actions", "Cannot retrieve Mouse Location, destination Value Y cannot be referenced (01)");
            return;
        }
        if (stateY == null) {
            Logger.get().logError("Actions", "Cannot retrieve Mouse Location, destination Value Y cannot be referenced (02)");
            return;
        }

        // Both start at -1, so both queries below always run.
        int iX = -1;
        int iY = -1;

        // X position, read on the FX thread
        if (iX == -1) {
            // The query is wrapped in a FutureTask, queued with runLater and awaited with get,
            // which blocks the calling thread until the JavaFX thread runs it. doAction must
            // therefore not run on the JavaFX thread itself, or get would wait on a task that
            // thread can never reach.
            final FutureTask<Integer> query_task = new FutureTask<>(() -> (int) MouseUtils.getPosXIncorrect());
            Platform.runLater(query_task);
            try {
                iX = query_task.get();

            } catch (InterruptedException e) {
                Logger.get().logError("Actions", "Cannot retrieve Mouse Location, failed to get mouse location (1). ");
                return;

            } catch (ExecutionException e) {
                Logger.get().logError("Actions", "Cannot retrieve Mouse Location, failed to get mouse location (2). ");
                return;
            }
        }

        // Y position, read on the FX thread
        if (iY == -1) {
            // Y is read in its own round trip, so the pointer can move between the two reads and X
            // and Y may come from slightly different moments.
            final FutureTask<Integer> query_task = new FutureTask<>(() -> (int) MouseUtils.getPosYIncorrect());
            Platform.runLater(query_task);
            try {
                iY = query_task.get();

            } catch (InterruptedException e) {
                Logger.get().logError("Actions", "Cannot retrieve Mouse Location, failed to get mouse location (1). ");
                return;

            } catch (ExecutionException e) {
                Logger.get().logError("Actions", "Cannot retrieve Mouse Location, failed to get mouse location (2). ");
                return;
            }
        }

        // PROCESS
        if (stateX.getId().contains("$local{")) {
            // LOCAL
            if (localStates == null) {
                // Ids containing "$local{" go to the local state set, which is created here when
                // none was passed in; any other id is sent to StateAwarenessManager as a global
                // update.
                localStates = new LocalStates();
            }
            // Reset to one value
            localStates.set(stateX.getId(), "" + iX);

        } else {
            // GLOBAL
            StateAwarenessManager.getInstance().updateState(stateX.getId(), "" + iX);
        }

        // Y follows the same routing as X, independently, so one coordinate may go to a local
        // state and the other to a global one. For example, a pointer at 640,360 stores the
        // strings "640" and "360".
        if (stateY.getId().contains("$local{")) {
            // LOCAL
            if (localStates == null) {
                localStates = new LocalStates();
            }
            // Reset to one value
            localStates.set(stateY.getId(), "" + iY);

        } else {
            // GLOBAL
            StateAwarenessManager.getInstance().updateState(stateY.getId(), "" + iY);
        }

        // Logged only after both coordinates have been stored.
        Logger.get().log("Actions", "Retrieved Mouse location: " + iX + "," + iY);
    }

    //--------------------------------------------------------------------------
    // LAYOUT
    @Override
    public Pane getActionLayout(final int radius, final int topMargin,
                                final int bottomMargin, final int overrideRadiusLeftTop, final int overrideRadiusLeftBottom) {
        Value state1 = null;
        try {
            // Parse failures are swallowed here, so a missing or broken stored Value just leaves
            // the selector text empty.
            state1 = Value.fromJsonString((String) getData(KEY_X));

        } catch (Exception ex) {}

        Value state2 = null;
        try {
            state2 = Value.fromJsonString((String) getData(KEY_Y));

        } catch (Exception ex) {}

        // -------------------------------------------------
        // PARTS
        //

        InlineActionContainer container = new InlineActionContainer(this);

        // LINE
        // GET / SET as a unique control
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GetMouseLocationAction.label_location_prefix") + " x:");
        String x = "";
        if (state1 != null) {
            x = state1.getPrettyName();
        }
        // The selector's callback opens the picker. The returned control is kept because that
        // picker's callback renames it and places the window beside it.
        stateControlX = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, x, (view) -> { showStateMenuX(); } );

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, " y:");
        String y = "";
        if (state2 != null) {
            y = state2.getPrettyName();
        }
        stateControlY = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, y, (view) -> { showStateMenuY(); } );

        return container;
    }

    private void showStateMenuX() {
        // Show global states of type value
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer) getInfo("kColorIndex")));
        // Picker colours come from the current theme using this action's kColorIndex, so the
        // picker matches the action's colour.
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((Integer) getInfo("kColorIndex")));

        // On a pick, the Value's JSON replaces KEY_X, the selector shows the Value's pretty name,
        // and the inherited error label is re-evaluated.
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {
            // Save
            updateData(KEY_X, value.getStateObject().getJson().toString());

            // Update ui
            String prettyName = value.getStateObject().getPrettyName();
            stateControlX.setText(prettyName);

            // Update error label
            reEvaluateErrorLabel(errorLabel);
        });
        // The 400 by 400 window is placed relative to stateControlX and owned by MainStage.ref.
        // This needs the layout to have been built, so that the control is non-null.
        Tools.setLocationStageInScreen(select, 400, 400, stateControlX);
        select.initOwner(MainStage.ref);
        select.show();
    }

    private void showStateMenuY() {
        // Show global states of type value
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer) getInfo("kColorIndex")));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((Integer) getInfo("kColorIndex")));

        // Same flow as showStateMenuX, writing KEY_Y and updating stateControlY.
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {
            // Save
            updateData(KEY_Y, value.getStateObject().getJson().toString());

            // Update ui
            String prettyName = value.getStateObject().getPrettyName();
            stateControlY.setText(prettyName);

            // Update error label
            reEvaluateErrorLabel(errorLabel);
        });
        Tools.setLocationStageInScreen(select, 400, 400, stateControlY);
        select.initOwner(MainStage.ref);
        select.show();
    }

    //--------------------------------------------------------------------------
    // GETTERS & SETTERS

    public Value getValueX() {
        try {
            // Any parse failure returns null, so callers see null for a broken stored Value.
            return Value.fromJsonString((String) getData(KEY_X));

        } catch (Exception ex) {}

        return null;
    }

    public Value getValueY() {
        try {
            return Value.fromJsonString((String) getData(KEY_Y));

        } catch (Exception ex) {}

        return null;
    }

    public void setValueX(Value val) {
        // Stores the Value as JSON text, the form that getValueX and doAction parse back; a null
        // val throws NullPointerException.
        updateData(KEY_X, val.getJson().toString());
    }

    public void setValueY(Value val) {
        updateData(KEY_Y, val.getJson().toString());
    }

    public void fixIntegrityValue() {
        // Looks up the Value with the same id in ValueManager and copies its pretty name, type and
        // default value onto the Value parsed here and stores it back. If there is no match, the
        // stored Value stays as it is.
        Value v = getValueX();
        if (v != null) {
            // Find value in memory and update it
            Value valInMem = ValueManager.get().getValueById(v.getId());
            if (valInMem != null) {
                v.setPrettyName(valInMem.getPrettyName());
                v.setType(valInMem.getType());
                v.setDefaultValue(valInMem.getDefaultValue());
                setValueX(v);
            }
        }

        v = getValueY();
        if (v != null) {
            // Find value in memory and update it
            Value valInMem = ValueManager.get().getValueById(v.getId());
            if (valInMem != null) {
                v.setPrettyName(valInMem.getPrettyName());
                v.setType(valInMem.getType());
                v.setDefaultValue(valInMem.getDefaultValue());
                setValueY(v);
            }
        }
    }

    /**
     * Blank data returns false. Otherwise ids are compared ignoring case, so a stored "abc"
     * matches "ABC". Any exception, such as an unparseable string or a null id or argument,
     * reaches the final return and counts as a reference.
     */
    public boolean hasReferenceToValueIdX(Value value) {
        Value state1 = null;
        try {
            String stateString = (String) getData(KEY_X);
            if (stateString == null || stateString.isBlank()) {
                // No reference anyway
                return false;
            }

            state1 = Value.fromJsonString(stateString);

            if (state1.getId().equalsIgnoreCase(value.getId())) {
                return true;
            }else {
                return false;
            }

        } catch (Exception ex) {}

        return true;
    }

    /**
     * Same checks as hasReferenceToValueIdX, against KEY_Y.
     */
    public boolean hasReferenceToValueIdY(Value value) {
        Value state1 = null;
        try {
            String stateString = (String) getData(KEY_Y);
            if (stateString == null || stateString.isBlank()) {
                // No reference anyway
                return false;
            }

            state1 = Value.fromJsonString(stateString);

            if (state1.getId().equalsIgnoreCase(value.getId())) {
                return true;
            }else {
                return false;
            }

        } catch (Exception ex) {}

        return true;
    }
}
