/*
 * Defines a trigger that fires when the Photoshop current-tool state reported by a
 * StateAwareChangeEvent equals, or differs from, a chosen tool id. The constructor seeds the
 * metadata and two data entries: the tool id and a comparison mode. getActionLayout binds two
 * dropdowns that write back into those same entries, and getDescription and evaluate read them.
 * Matching happens only in evaluate; doAction is empty, so running the event has no effect of its
 * own.
 */
package app.integrations.photoshop.events;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.frames.Messages;
import app.integrations.photoshop.PhotoshopTool;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopOnToolChangedEvent extends BaseAction {
    private static final long serialVersionUID = 1495643261272208450L;

    public static final String TYPE = "PS_ON_CURRENT_TOOL_EVENT";

    /**
     * Filled once by the static block below. Because the set is public and mutable, anything that
     * adds or removes entries changes it for every instance.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * The tool id is stored as a String and the comparison mode as an int (0 equals, 1 not
     * equals). getDescription and evaluate cast to these types, so storing any other type under
     * these keys breaks them with a ClassCastException.
     */
    public static final String KEY_TOOL_VALUE = "kT";
    public static final String KEY_COMPARE = "kC";

    public PhotoShopOnToolChangedEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Current Tool Changed Event");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_on_current_tool_change_event")); //$NON-NLS-1$
        setInfo("kCI", 19);
        setInfo("kColorIndex", 0); //$NON-NLS-1$

        setInfo("kIsEvent", true); //$NON-NLS-1$
        setInfo("kIsEdit", false); //$NON-NLS-1$
        setInfo("kISC", false); //$NON-NLS-1$

        setInfo("link_ref", "photoshop-event-when-tool-changes");

        // With these defaults, a new event matches when the current tool becomes
        // "marqueeRectTool".
        addData(KEY_TOOL_VALUE, "marqueeRectTool");
        addData(KEY_COMPARE, 0);
    }

    @Override
    public String getDescription(int type) {
        String toolId = (String) getData(KEY_TOOL_VALUE);

        String comp = " changed to ";
        // Any nonzero mode gives the negative wording, so mode 1 reads "does not change to".
        if ((int) getData(KEY_COMPARE) != 0) {
            comp = " does not change to ";
        }

        return "When Photoshops current tool" + comp + PhotoshopTool.getToolPrettyNameFromId(toolId);
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // The keys 0 and 1 are the same mode values that evaluate tests, so adding an option here
        // also needs a branch there.
        ArrayList<IntStringPair> comparators = new ArrayList<>();
        comparators.add(new IntStringPair(0,
                Messages.getString("LogicEventCustomStateAction.compare_option_equals"))); //$NON-NLS-1$

        comparators.add(new IntStringPair(1,
                Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"))); //$NON-NLS-1$

        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopOnToolChangedEvent.prefix"), true); //$NON-NLS-1$

        // Preselects the pair for the stored mode. The listener stores only the key, so the
        // translated label is never saved.
        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId((int) getData(KEY_COMPARE)),
                comparators,
                (e) -> {
                    this.updateData(KEY_COMPARE, ((IntStringPair) e).getKey());
                });

        // Preselects the tool by looking up the stored id in PhotoshopTool.tools. The listener
        // saves only getId(), so the data stays a plain id string.
        container.addList(InlineActionContainer.SECTION_END, PhotoshopTool.class, PhotoshopTool.tools.get((String) getData(KEY_TOOL_VALUE)),
                PhotoshopTool.toolsList,
                (e) -> {
                    this.updateData(KEY_TOOL_VALUE, ((PhotoshopTool) e).getId());
                });

        return container;
    }

    /**
     * Every stored value other than 1 maps to the equals option, so an unexpected mode is shown as
     * equals.
     */
    private IntStringPair getPairFromId(int key) {
        switch (key) {
            case 1:
                return new IntStringPair(1,
                        Messages.getString("LogicEventCustomStateAction.compare_option_not_equals")); //$NON-NLS-1$
            default:
                return new IntStringPair(0,
                        Messages.getString("LogicEventCustomStateAction.compare_option_equals")); //$NON-NLS-1$
        }
    }

    @Override
    public String getActionType() {
        return OnStateAwarenessChangedEvent.TYPE;
    }

    @Override
    public void doAction(LocalStates localStates) {
    }

    // Returns 1 when the tool state matches the configured comparison, 2 otherwise
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
        // Only a StateAwareChangeEvent whose id is "ps_current_tool" (compared ignoring case) with
        // a non-null string value reaches the comparison. Every other case falls through to 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;

            if (triggerEvent != null) {

                if (triggerEvent.getId().equalsIgnoreCase("ps_current_tool")) {
                    String value = triggerEvent.getStringValue();
                    if (value != null) {
                        int compareType = (int) getData(KEY_COMPARE);
                        String toolId = (String) getData(KEY_TOOL_VALUE);

                        // Example: with the stored id "marqueeRectTool" and the incoming value
                        // "MARQUEERECTTOOL", mode 0 returns 1 and mode 1 returns 2, because case
                        // is ignored.
                        if (compareType == 0) {
                            if (value.equalsIgnoreCase(toolId))
                                return EVAL_TRIGGERED;
                            else
                                return EVAL_NOT_TRIGGERED;
                        } else if (compareType == 1) {
                            if (!value.equalsIgnoreCase(toolId))
                                return EVAL_TRIGGERED;
                            else
                                return EVAL_NOT_TRIGGERED;
                        }
                    }
                }
            }
        }
        // Reached for any other trigger, a null value, or a mode that is neither 0 nor 1.
        return EVAL_NOT_TRIGGERED;
    }
}
