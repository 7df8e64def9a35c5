/*
 * Defines a trigger that fires when the brush radius, reported by a StateAwareChangeEvent, equals
 * or differs from a chosen integer. The constructor seeds the target value 1 and the mode 0
 * (equals). getActionLayout binds a comparison dropdown and an integer picker to those entries.
 * evaluate turns the stored number into text and compares it with the incoming string value.
 * doAction is empty, so the event only tests and never acts.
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

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoshopOnCurrentToolRadiusChangeEvent extends BaseAction {
    private static final long serialVersionUID = 1495643261272208450L;

    public static final String TYPE = "PS_ON_CURRENT_TOOL_RADIUS_EVENT";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * The radius is stored as an int under "kT" and the mode as an int under "kC". getDescription,
     * the picker and evaluate all cast these entries to int.
     */
    public static final String KEY_RADIUS_VALUE = "kT";
    public static final String KEY_COMPARE = "kC";

    public PhotoshopOnCurrentToolRadiusChangeEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Current Tool Radius Changed Event");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_on_current_tool_radius_change_event")); //$NON-NLS-1$
        setInfo("kCI", 19);
        setInfo("kColorIndex", 0); //$NON-NLS-1$

        setInfo("kIsEvent", true); //$NON-NLS-1$
        setInfo("kIsEdit", false); //$NON-NLS-1$
        setInfo("kISC", false); //$NON-NLS-1$

        setInfo("link_ref", "photoshop-event-when-brush-radius-changes");

        addData(KEY_RADIUS_VALUE, 1);
        addData(KEY_COMPARE, 0);
    }

    @Override
    public String getDescription(int type) {
        int radius = (int) getData(KEY_RADIUS_VALUE);

        String comp = " changed to ";
        // Any nonzero mode gives the negative wording.
        if ((int) getData(KEY_COMPARE) != 0) {
            comp = " does not change to ";
        }

        // The literal already ends in a space and comp starts with one. With the defaults, the
        // result is "When Photoshops current tool radius  changed to 1", with two spaces.
        return "When Photoshops current tool radius " + comp + radius;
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
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoshopOnCurrentToolRadiusChangeEvent.prefix"), true); //$NON-NLS-1$

        // Preselects the pair for the stored mode. The listener stores only the key, never the
        // label.
        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId((int) getData(KEY_COMPARE)),
                comparators,
                (e) -> {
                    this.updateData(KEY_COMPARE, ((IntStringPair) e).getKey());
                });

        // The picker starts at the stored radius and is given 0, 5000 and 1 as its numeric
        // arguments. The listener casts the picked value to int before storing it.
        container.addIntegerPicker(InlineActionContainer.SECTION_END, (int) getData(KEY_RADIUS_VALUE), 0, 5000, 1, (e) -> {
            this.updateData(KEY_RADIUS_VALUE, (int) e);
        });

        return container;
    }

    /**
     * Every stored value other than 1 maps to the equals option.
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

    // Returns 1 when the radius matches the configured comparison, 2 otherwise
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;

            if (triggerEvent != null) {

                // Only a trigger with the id "ps_brush_radius_value" (ignoring case) and a
                // non-null value is compared. Anything else, including a mode other than 0 or 1,
                // yields 2.
                if (triggerEvent.getId().equalsIgnoreCase("ps_brush_radius_value")) {
                    String value = triggerEvent.getStringValue();
                    if (value != null) {
                        int compareType = (int) getData(KEY_COMPARE);
                        int radius = (int) getData(KEY_RADIUS_VALUE);

                        // The comparison is on text, not on numbers. For a stored 20, mode 1
                        // returns 2 for "20" but returns 1 for "20.0", because the strings differ.
                        if (compareType == 0) {
                            if (value.equalsIgnoreCase("" + radius))
                                return EVAL_TRIGGERED;
                            else
                                return EVAL_NOT_TRIGGERED;
                        } else if (compareType == 1) {
                            if (!value.equalsIgnoreCase("" + radius))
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
