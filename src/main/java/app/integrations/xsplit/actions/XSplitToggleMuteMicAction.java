/*
 * Defines a stateless action that posts a request to toggle XSplit's microphone mute each time it
 * runs. The constructor records its menu and catalogue metadata through setInfo, including a
 * localized menu label from Messages. Nothing is stored per instance, so there are no JSON
 * overrides here. The editor row is a text-only inline container showing the type in bold followed
 * by a fixed description.
 */
package app.integrations.xsplit.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.xsplit.msg.RequestXSplitToggleMicMuteEvent;
import app.utils.PubSub;

import java.util.HashSet;

import javafx.scene.layout.HBox;

/**
 * This action triggers xsplit action to toggle microphone mute
 */
public class XSplitToggleMuteMicAction extends BaseAction {
    private static final long serialVersionUID = 6816560864719324126L;
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "XSPLIT_TOGGLE_MIC_MUTE_ACTION";
    private static final String PRETTY_TYPE = "XSplit Mic";

    public XSplitToggleMuteMicAction() {
        // The setInfo keys are plain strings. "kMN" takes its text from Messages at construction
        // time, so the menu label follows the active translation when each instance is created.
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "Mute Mic Volume");
        this.setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_xsplit_mute_microphone"));
        this.setInfo("kCI", 8);// category index
        this.setInfo("kColorIndex", 18);// theme index
        this.setInfo("kIsEvent", Boolean.valueOf(false));
        this.setInfo("kIsEdit", Boolean.valueOf(false));
        this.setInfo("link_ref", "xsplit-mute-volume-mic");
    }

    @Override
    public void doAction(final LocalStates localStates) {
        // No payload: every run asks for a toggle, not a fixed state. Two quick runs therefore
        // cancel each other out.
        PubSub.get().post(new RequestXSplitToggleMicMuteEvent());
    }

    @Override
    public String toDetailedString() {
        return "[" + this.getTypeString() + "] " + this.getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Toggle Mute for Microphone";
    }

    @Override
    public HBox getActionLayout(final int radius, final int topMargin, final int bottomMargin, final int overrideRadiusLeftTop, final int overrideRadiusLeftBottom) {
        // The container is handed this action, and the builder's output is its only child. Bold
        // type text comes first, then the description.
        final InlineActionContainer container = new InlineActionContainer(this);
        final ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
        builder.addBold(this.getTypeString());
        builder.addNormal(this.getUserDataString());
        container.getChildren().add(builder.build());
        return container;
    }
}
