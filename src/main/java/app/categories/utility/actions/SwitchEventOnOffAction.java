/*
 * Enables, disables or toggles a configured event. The data entry "kS" holds the switch mode as 1,
 * 2 or 3, and "kE" holds the event id, with -1 meaning none is chosen. The layout offers a
 * dropdown of the three localized mode names, converting between name and number through
 * getActionNameById and getActionIdByName. It also offers a selector that opens
 * EventSelectorStage, where a pick updates both the stored id and the selector text. doAction
 * validates both values and hands them to GlobalEventManager.toggleEvent, while writeLogLine
 * builds a readable description from the same entries.
 */
package app.categories.utility.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.events.EventStructureModel;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;
import app.section.events.stage.EventSelectorStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SwitchEventOnOffAction extends BaseAction {

    /** The Constant TYPE. */
    public static String TYPE = "SWITCH_EVENT_ON_OFF_ACTION";

    /** The Constant IS_ALLOWED_IN. */
    public static final HashSet<Integer> IS_ALLOWED_IN;

    static {
        IS_ALLOWED_IN = new HashSet<Integer>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /** Constant for the data key kS */
    private static final String KEY_ACTION = "kS";

    /** Constant kE */
    private static final String KEY_EVENT = "kE";

    private DropDownMultiLevel stateControl = null;

    /**
     * Instantiates a new switch event on/off action.
     */
    public SwitchEventOnOffAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Switch Event On Off");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_switch_event_on_off"));
        setInfo("kCI", 5001);
        setInfo("kColorIndex", 2);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "tp-switch-event-on-off");
        // Defaults to mode 1, shown as the disable text, and event -1, so doAction logs an error
        // until an event is picked.
        addData(KEY_ACTION, 1);
        addData(KEY_EVENT, -1);
    }

    @Override
    public String writeLogLine() {
        String data = "";

        int action = (int) getData(KEY_ACTION);
        int eventId = (int) getData(KEY_EVENT);

        // A mode outside 1 to 3 adds no text, leaving the line to start with " Event".
        switch (action) {
        case 1:
            data += Messages.getString("General_disable");
            break;
        case 2:
            data += Messages.getString("General_enable");
            break;
        case 3:
            data += Messages.getString("General_toggle");
            break;
        default:
            break;
        }

        // A missing id such as -1, or an id that points at a folder, yields placeholder text
        // instead of a name.
        EventStructureModel eventModel = GlobalEventManager.get().getRoot().getEventById(eventId);
        if (eventModel == null || eventModel.isFolder()) {
            data += " Event <Could not retrieve event or folder selected>";
        } else {
            GlobalEventModel event = eventModel.getEvent();
            if (event != null) {
                data += " Event " + event.getName();
            } else {
                data += " Event <Could not retrieve event>";
            }
        }

        return data;
    }

    @Override
    public void doAction(LocalStates localStates) {
        int action = (int) getData(KEY_ACTION);

        // Only 1, 2 and 3 are accepted; any other stored value is logged and no event is touched.
        if (action < 1 || action > 3) {
            Logger.get().logError("Actions", "Cannot execute Event Switch because no valid switch action is set");
            return;
        }

        int eventId = (int) getData(KEY_EVENT);
        // Negative ids, including the default -1, mean nothing was selected.
        if (eventId < 0) {
            Logger.get().logError("Actions", "Cannot execute Event Switch because no Event is set.");
            return;
        }

        // The mode number is passed on unchanged, so toggleEvent receives the same 1 to 3 encoding
        // the dropdown stores.
        GlobalEventManager.get().toggleEvent(eventId, action);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        ArrayList<String> actionOptions = new ArrayList<String>();
        actionOptions.add(Messages.getString("General_disable"));
        actionOptions.add(Messages.getString("General_enable"));
        actionOptions.add(Messages.getString("General_toggle"));

        InlineActionContainer pane = new InlineActionContainer(this);
        // The dropdown shows the current mode by name and converts each selection back to its
        // number before storing it; for example, choosing the toggle text stores 3.
        pane.addList(InlineActionContainer.SECTION_START, String.class, getActionNameById((int) getData(KEY_ACTION)), actionOptions,
            (newval) -> {
                updateData(KEY_ACTION, getActionIdByName((String) newval));
            });

        pane.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("SwitchEventOnOffAction.label_the_event"), true);

        int eventId = (int) getData(KEY_EVENT);

        EventStructureModel eventModel = GlobalEventManager.get().getRoot().getEventById(eventId);

        // Stays empty when the stored id matches nothing, such as the default -1, so the selector
        // starts blank; folders show their own name and events show the event's name.
        String name = "";

        if (eventModel != null) {
            if (eventModel.isFolder()) {
                name = eventModel.getName();
            } else {
                name = eventModel.getEvent().getName();
            }
        }

        // The selector is kept in a field because showStateMenu both positions its stage next to
        // it and writes the chosen event's name into it.
        stateControl = pane.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, view -> {
            showStateMenu();

        });

        return pane;
    }

    /**
     * Gets the action name from the id.
     *
     * @param id the id
     * @return the action name by id
     */
    private String getActionNameById(int id) {
        // Unknown ids, such as 0, fall back to the toggle label, so the dropdown always shows one
        // of its three options.
        switch (id) {
        case 1:
            return Messages.getString("General_disable");
        case 2:
            return Messages.getString("General_enable");
        case 3:
            return Messages.getString("General_toggle");
        default:
            return Messages.getString("General_toggle");
        }
    }

    /**
     * Gets the action id from the name.
     *
     * @param name the name
     * @return the action id by name
     */
    private int getActionIdByName(String name) {

        // Matching ignores case and compares against the current localized strings; a name that
        // matches none of them maps to 3, the toggle mode.
        if (name.equalsIgnoreCase(Messages.getString("General_disable")))
            return 1;
        else if (name.equalsIgnoreCase(Messages.getString("General_enable")))
            return 2;
        else if (name.equalsIgnoreCase(Messages.getString("General_toggle")))
            return 3;
        return 3;
    }

    /**
     * Shows the selector to pick the event.
     */
    private void showStateMenu() {
        // Both colors come from the theme entry at this action's "kColorIndex", set to 2 in the
        // constructor, so the selector matches the action's own colors.
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) this.getInfo("kColorIndex")));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) this.getInfo("kColorIndex")));
        // The callback takes the event carried by the picked value, stores its id in "kE" and
        // shows its name in the selector.
        EventSelectorStage select = new EventSelectorStage(400, 400, colorLight, colorDark, true, value -> {
            updateData(KEY_EVENT, value.getEvent().getId());
            stateControl.setText(value.getEvent().getName());
        });

        // The 400 by 400 stage is placed on screen relative to the selector and owned by the main
        // stage before it is shown.
        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        select.initOwner(MainStage.ref);
        select.show();
    }
}
