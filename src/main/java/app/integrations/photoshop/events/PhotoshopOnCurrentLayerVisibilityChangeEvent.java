/*
 * Defines a trigger that fires when the current layer's visibility, reported by a
 * StateAwareChangeEvent, equals a state picked by the user. The constructor seeds "Visible" as the
 * target. getActionLayout offers a "Visible"/"Hidden" dropdown that stores the chosen text
 * directly. evaluate compares the incoming value with that text, ignoring case. There is no
 * not-equals mode, and doAction does nothing.
 */
package app.integrations.photoshop.events;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoshopOnCurrentLayerVisibilityChangeEvent extends BaseAction {
    private static final long serialVersionUID = 1495643261272208450L;

    public static final String TYPE = "PS_ON_CURRENT_LAYER_VISIBILITY_CHANGED_EVENT";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * Here the key holds the target visibility text itself, not an int mode, and getDescription
     * casts it to String.
     */
    public static final String KEY_COMPARE = "kC";

    public PhotoshopOnCurrentLayerVisibilityChangeEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Photoshop Current Layer Visibility Changed Event");
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_on_current_layer_visibility_change_event")); //$NON-NLS-1$
        setInfo("kCI", 19);
        setInfo("kColorIndex", 0); //$NON-NLS-1$

        setInfo("kIsEvent", true); //$NON-NLS-1$
        setInfo("kIsEdit", false); //$NON-NLS-1$
        setInfo("kISC", false); //$NON-NLS-1$

        setInfo("link_ref", "photoshop-event-when-layer-visibility-changes");

        addData(KEY_COMPARE, "Visible");
    }

    @Override
    public String getDescription(int type) {
        // With the default, this reads "When Photoshops current layer visibility changes to
        // Visible".
        return "When Photoshops current layer visibility changes to " + (String) getData(KEY_COMPARE);
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // These strings are both the labels shown and the values stored and compared, so renaming
        // one changes which incoming values match.
        ArrayList<String> comparators = new ArrayList<>();
        comparators.add("Visible");
        comparators.add("Hidden");

        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoshopOnCurrentLayerVisibilityChangeEvent.prefix"), true); //$NON-NLS-1$

        // The listener stores the selected object unchanged.
        container.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_COMPARE), comparators, (e) -> {
            this.updateData(KEY_COMPARE, e);
        });

        return container;
    }

    @Override
    public String getActionType() {
        return OnStateAwarenessChangedEvent.TYPE;
    }

    @Override
    public void doAction(LocalStates localStates) {
    }

    // Returns 1 when the visibility matches the selected one, 2 otherwise
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
        // Only a trigger with the id "ps_current_layer_visibility" (ignoring case) and a non-null
        // value is compared. Anything else yields 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent) trigger;

            if (triggerEvent != null) {

                if (triggerEvent.getId().equalsIgnoreCase("ps_current_layer_visibility")) {
                    String value = triggerEvent.getStringValue();
                    if (value != null) {
                        String selectedState = (String) getData(KEY_COMPARE);

                        // Example: an incoming "hidden" against the stored "Hidden" returns 1, and
                        // an incoming "Visible" against "Hidden" returns 2.
                        if (value.equalsIgnoreCase(selectedState))
                            return EVAL_TRIGGERED;
                        else
                            return EVAL_NOT_TRIGGERED;
                    }
                }
            }
        }
        return EVAL_NOT_TRIGGERED;
    }
}
