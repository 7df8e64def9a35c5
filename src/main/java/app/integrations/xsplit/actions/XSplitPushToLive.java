/*
 * Triggering this action posts an XSplitPushToLiveMessage on the event bus for the XSplit side to
 * handle. Its metadata is stored through setInfo, and its row shows the bold type name followed by
 * the localized menu text.
 */
package app.integrations.xsplit.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.xsplit.msg.XSplitPushToLiveMessage;
import app.utils.PubSub;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.layout.Pane;

public class XSplitPushToLive extends BaseAction {

    public static String TYPE = "XSPLIT_PUSH_TO_LIVE";

    /**
     * The same fixed integer codes the other XSplit actions use, filled once at class load.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public XSplitPushToLive() {
        /*
        setup info object
         */
        setInfo("kActionType", TYPE);
        setInfo("kName", "Push To Live");
        // kMN takes the same localized string that getActionLayout shows in the row.
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_xsplit_push_to_live"));
        setInfo("kCI", 0x8);
        // 0x12 equals 18, the THEME_COLOR_INDEX value used by the other XSplit actions.
        setInfo("kColorIndex", 0x12);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("link_ref", "xsplit-push-to-live");
    }

    @Override
    public void doAction(LocalStates localStates) {

       // runLater queues the post on the JavaFX application thread, so doAction returns before any
       // subscriber sees the message.
       Platform.runLater(()->{
           PubSub.get().post(new XSplitPushToLiveMessage());
       });

    }

    @Override
    public String getTypeString() {
        return "XSplit";
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom){

        InlineActionContainer container = new InlineActionContainer(this);

        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();

        builder.addBold( getTypeString());
        builder.addNormal(Messages.getString("TouchObjectFrame.MenuItem_xsplit_push_to_live"));

        container.getChildren().add(builder.build());

        return container;
    }
}
