/*
 * Sends a play or a pause command to one named OBS media source. Two data values drive it: the
 * source name under kS and the command code under kA, which starts at 0. The editor row shows the
 * code as a localized word in a list and the source in a searchable list, writing both back
 * through updateData. doAction reads both and passes the code to doMediaPlayPause.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsMediaPlayPauseAction extends BaseAction {

    public static final String TYPE = "OBS_MEDIA_PLAY_PAUSE_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_SOURCE = "kS";
    private static final String KEY_ACTION = "kA";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    //--------------------- START CONSTRUCTORS ---------------------
    public ObsMediaPlayPauseAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("ObsAction.title_media_play_pause"));
        setInfo("kMN", Messages.getString("ObsAction.title_media_play_pause"));
        setInfo("kCI",  6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 40);
        setInfo("link_ref", "obs-media-source-play-pause");

        addData(KEY_SOURCE, "");
        // Stored as an Integer because doAction and getActionLayout cast it back to Integer.
        addData(KEY_ACTION, 0);
    }


    //--------------------- START INHERIT FUNCTIONS ---------------------

    @Override
    public void doAction(LocalStates localStates) {
        // Looks the source up by its stored name on every run, so a later pick takes effect
        // without rebuilding the action.
        Obs.get()
                .getSourceByName((String) getData(KEY_SOURCE))
                .doMediaPlayPause((Integer) getData(KEY_ACTION));
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        if(container != null){
            return container;
        }
        // The options are built from the same localized strings that the mapping below compares
        // against, so they have to stay in step.
        ArrayList<String> actionOptions = new ArrayList<>();
        actionOptions.add(Messages.getString("General_play"));
        actionOptions.add(Messages.getString("General_pause"));

        // The choice is mapped back by its text. One equal to the play word, ignoring case, stores
        // 0, and any other choice stores 1.
        container = new InlineActionContainer(this);
        // 0 = play, 1 = pause
        container.addList(InlineActionContainer.SECTION_START, String.class, (((Integer) getData(KEY_ACTION)).intValue() == 0 ? Messages.getString("General_play") : Messages.getString("General_pause")), actionOptions,
                newValue -> updateData(KEY_ACTION, (((String) newValue).equalsIgnoreCase(Messages.getString("General_play")) ? 0 : 1))
        );

        // The label sits in slot 2, between the command list in slot 1 and the source list in slot
        // 3.
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsAction.label_media_play_pause"));
        container.addSearchableList(InlineActionContainer.SECTION_END, (String) getData(KEY_SOURCE), Obs.get().getSourcesStrings(),
                newValue -> updateData(KEY_SOURCE, (String) newValue)
        );

        return container;
    }

}
