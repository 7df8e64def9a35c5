/*
 * Defines a stateless action that posts a request to toggle XSplit's speaker (main volume) mute
 * whenever it runs. The constructor records catalogue metadata through setInfo, with the menu
 * label looked up in Messages. The action keeps no per-instance data, so nothing beyond the base
 * class is saved. Its row in the editor is a text-only inline container with the bold type name
 * and a fixed description.
 */
package app.integrations.xsplit.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.xsplit.msg.RequestXSplitToggleSpeakerMuteEvent;
import app.utils.PubSub;

import java.util.HashSet;

import javafx.scene.layout.HBox;

/**
 * This action triggers xsplit action to toggle speaker volume mute
 */
public class XSplitToggleMuteVolumeAction extends BaseAction {
    private static final long serialVersionUID = 1530647278648375497L;
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "XSPLIT_TOGGLE_VOLUME_MUTE_ACTION";
    private static final String PRETTY_TYPE = "XSplit Speaker";
    /**
     * Matches the "kColorIndex" value set in the constructor. Keep the two in step if either
     * changes.
     */
    public static final int THEME_COLOR_INDEX = 18;

    public XSplitToggleMuteVolumeAction() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "Mute Speaker Volume");
        // The label is looked up when the action is built, so it reflects the translation active
        // at that moment.
        this.setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_xsplit_toggle_mute_volume"));
        this.setInfo("kCI", 8);// category index
        this.setInfo("kColorIndex", THEME_COLOR_INDEX);// theme index
        this.setInfo("kIsEvent", Boolean.valueOf(false));
        this.setInfo("kIsEdit", Boolean.valueOf(false));
        this.setInfo("link_ref", "xsplit-mute-volume");
    }

    @Override
    public void doAction(final LocalStates localStates) {
        // The event carries no target state, so each run flips the current mute state rather than
        // forcing mute on.
        PubSub.get().post(new RequestXSplitToggleSpeakerMuteEvent());
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Toggle Mute for Main Volume";
    }

    @Override
    public boolean isEditable() {
        // Returns false because the action has no settings to edit. The row below only displays
        // text.
        return false;
    }

    @Override
    public HBox getActionLayout(final int radius, final int topMargin, final int bottomMargin, final int overrideRadiusLeftTop, final int overrideRadiusLeftBottom) {
        // Bold type text comes first, then the description, matching the microphone mute action's
        // row.
        final InlineActionContainer container = new InlineActionContainer(this);
        final ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
        builder.addBold(this.getTypeString());
        builder.addNormal(this.getUserDataString());
        container.getChildren().add(builder.build());
        return container;
    }
}
