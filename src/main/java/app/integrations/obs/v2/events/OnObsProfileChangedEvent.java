/*
 * Trigger that matches when OBS switches profile, either to the chosen profile or to any profile
 * other than it. The constructor seeds compare option 1 and an empty profile name. evaluate reacts
 * only to ObsProfileChangedMsg messages. getActionLayout builds a fresh editor with the compare
 * option list and a drop-down of the profile names OBS currently reports.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.obs.msg.ObsProfileChangedMsg;
import app.integrations.obs.v2.Obs;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnObsProfileChangedEvent extends BaseAction {

    public static String TYPE = "OBS_PROFILE_CHANGE_EVENT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public static final String KEY_PROFILE = "kP";
    /**
     * Compare option key: 1 means equals and 2 means not equals, matching the option list in
     * getActionLayout.
     */
    public static final String KEY_OPTION = "kO";

    public OnObsProfileChangedEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "When OBS Profil changed Event"); //$NON-NLS-1$
        setInfo("kMN", Messages.getString("OBS.MenuItem_when_profile_changed"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "obs-when-profile-changed");
        addData(KEY_OPTION, 1);
        addData(KEY_PROFILE, "");
    }

    public void doAction(LocalStates localStates) {
        // do nothing.. this one only acts on events and evaluates them
    }

    /* Return the action type as a String
     */
    public String getActionType() {
        return TYPE;
    }

    /* Return 1 when it matches, otherwise 2
     */
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
        if (trigger instanceof ObsProfileChangedMsg) {
            ObsProfileChangedMsg triggerEvent = (ObsProfileChangedMsg) trigger;
            String value = triggerEvent.getProfile();
            // A null profile never matches, whichever option is set.
            if (value != null) {
                String profileName = (String) getData(KEY_PROFILE);
                int option = (Integer) getData(KEY_OPTION);

                // Example: with option 2 and stored profile "Streaming", a switch to "Recording"
                // returns 1 and a switch to "streaming" returns 2, since case is ignored.
                if (option == 1) {
                    if (value.equalsIgnoreCase(profileName)) {
                        return EVAL_TRIGGERED;
                    }
                } else if (option == 2) {
                    if (!value.equalsIgnoreCase(profileName)) {
                        return EVAL_TRIGGERED;
                    }
                }
            }
        }
        // Also reached for other message types and for any option besides 1 or 2.
        return EVAL_NOT_TRIGGERED;
    }

    /* Return the layout for the ui builder.
     */
    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // The list is rebuilt on each call; its keys must stay 1 and 2 so that evaluate interprets
        // the stored option correctly.
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(1, Messages.getString("LogicEventCustomStateAction.compare_option_equals")));
        options.add(new IntStringPair(2, Messages.getString("LogicEventCustomStateAction.compare_option_not_equals")));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsProfileChangedEvent.prefix"));
        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_OPTION), options), options, (newvalue) -> updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey()));
        // Profile names come from Obs.get().getProfilesStrings() when the layout is built, and the
        // chosen String is stored as is for the case-insensitive comparison in evaluate.
        container.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_PROFILE), Obs.get().getProfilesStrings(), (newvalue) -> updateData(KEY_PROFILE, (String) newvalue));
        return container;
    }

}
