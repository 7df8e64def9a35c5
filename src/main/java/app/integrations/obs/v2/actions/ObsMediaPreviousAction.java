/*
 * Tells OBS to go back to the previous item of one media source, chosen by name. The constructor
 * registers the action's metadata and seeds the source name under data key kS as an empty string.
 * The editor row stores each picked name through updateData, and doAction reads it at run time to
 * look the source up and call doMediaPrevious.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsMediaPreviousAction extends BaseAction {

    public static final String TYPE = "OBS_MEDIA_PREVIOUS_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_SOURCE = "kS";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    //--------------------- START CONSTRUCTORS ---------------------
    public ObsMediaPreviousAction() {
        super();
        // Apart from type, names, orderNr and link_ref, this metadata matches the other media
        // actions in this package.
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("ObsAction.title_media_previous"));
        setInfo("kMN", Messages.getString("ObsAction.title_media_previous"));
        setInfo("kCI",  6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 44);
        setInfo("link_ref", "obs-media-source-prev");

        // Seeding the key gives getData a String to return before any source is picked.
        addData(KEY_SOURCE, "");
    }

    //--------------------- START INHERIT FUNCTIONS ---------------------

    @Override
    public void doAction(LocalStates localStates) {
        Obs.get()
                .getSourceByName((String) getData(KEY_SOURCE))
                .doMediaPrevious();
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // The row is built once and cached in container; later calls return the same pane.
        if(container != null){
            return container;
        }
        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsAction.prefix_media_previous"));
        // The searchable list in slot 3 starts on the stored name and saves each pick under kS.
        container.addSearchableList(InlineActionContainer.SECTION_END, (String) getData(KEY_SOURCE), Obs.get().getSourcesStrings(),
                newValue -> updateData(KEY_SOURCE, (String) newValue)
        );

        return container;
    }
}
