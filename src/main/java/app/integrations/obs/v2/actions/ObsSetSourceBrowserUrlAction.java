/*
 * Defines an action that sets the URL of a named browser source in OBS. The source name and the
 * URL text live in the data map under two short keys, both seeded empty. The layout binds a source
 * list and a text field to those keys through updateData. When run, doAction expands state
 * placeholders in the URL only, looks the source up on the shared Obs instance by its raw stored
 * name and calls doSetUrl with the result.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.views.TextAreaWithTag;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class ObsSetSourceBrowserUrlAction extends BaseAction {

    public static final String TYPE = "OBS_SET_SOURCE_URL";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private static final String KEY_SOURCE = "kS";
    private static final String KEY_TEXT = "kT";

    private Label prefixSource;
    private Label prefixText;
    private TextAreaWithTag textarea;

    private ComboBox<String> sourcesBox;

    public ObsSetSourceBrowserUrlAction() {
        super();
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("ObsAction.title_set_source_url"));
        setInfo("kMN", Messages.getString("ObsAction.title_set_source_url"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 25);
        setInfo("link_ref", "obs-set-source-browser-url");

        addData(KEY_SOURCE, "");
        addData(KEY_TEXT, "");
    }

    @Override
    public void doAction(LocalStates localStates) {
        String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);
        // The source name is passed without state replacement, so any placeholder text in it is
        // used literally in the lookup.
        Obs.get().getSourceByName((String) getData(KEY_SOURCE)).doSetUrl(text);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START,
                Messages.getString("ObsSetSourceBrowserUrlAction.source_prefix"));

        // The list offers only the sources that getFilteredSourcesStrings returns for browser,
        // read when the layout is built. Sources added later show up only once the layout is built
        // again.
        sourcesBox = container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String) getData(KEY_SOURCE),
                Obs.get().getFilteredSourcesStrings("browser"),
                newValue -> updateData(KEY_SOURCE, (String) newValue));

        container.addLabel(InlineActionContainer.SECTION_MIDDLE,
                Messages.getString("ObsSetSourceBrowserUrlAction.source_prefix.text_prefix"));

        container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TEXT),
                newvalue -> updateData(KEY_TEXT, newvalue));

        return container;
    }
}
