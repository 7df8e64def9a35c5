/*
 * Sends a request carrying a size and a fresh PNG path in the application's cache folder. The only
 * setting is a size text under kV, which starts as "128". doAction rejects a blank value, replaces
 * state placeholders from LocalStates, parses the result as a number and truncates it to an int.
 * It then picks an unused random file name and sends both values in one message.
 */
package app.integrations.lightroom.actions;

import app.core.api.Api;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;
import app.utils.StateStore;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Random;

import javafx.scene.layout.HBox;

@Deprecated
public class LightroomImageThumbnailToIconAction extends BaseAction {

    private static final long serialVersionUID = 1496422166471244110L;

    public static final String TYPE = "LR_CHANGE_MODULE";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(4);
    }

    private static final String KEY_VALUE = "kV";
    private static final String KEY_FILE = "kF";

    private String uuid = Api.getUniqueId();

    public LightroomImageThumbnailToIconAction() {
        /** Important Settings **/
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("Lightroom.menu_item_preview_to_icon"));
        setInfo("kMN", Messages.getString("Lightroom.menu_item_preview_to_icon"));
        setInfo("kCI", 20);
        setInfo("kColorIndex", 15);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);

        addData(KEY_VALUE, "128");
    }

    @Override
    public void doAction(LocalStates localStates) {

        String code = (String) getData("kV");
        // The blank check runs on the raw setting, before state replacement. A value that only
        // becomes blank after replacement is caught by the number parse below, which logs the
        // second error.
        if (code == null || code.isBlank()) {
            Logger.get().logError("Lightroom",
                    "Cannot save Preview when no valid minimum size has been given.");
            return;
        }

        code = StateStore.formatWithStateReplacement(code, localStates);

        try {
            // BigDecimal accepts decimals and exponents, and intValue drops the fraction, so
            // "128.7" sends 128 and "1.5E2" sends 150. Text that is not a number after replacement
            // ends the action without sending anything.
            BigDecimal b = new BigDecimal(code);
            code = "" + b.intValue();
        } catch (Exception e) {
            Logger.get().logError("Lightroom",
                    "Cannot save Preview when no valid minimum size has been given. Sizes need to be numbers.");
            return;
        }

        Random rnd = new Random();
        String filepath = Api.getCacheFolder() + File.separator + rnd.nextInt(1000000)
                + ".png";

        boolean isUnique = false;

        // pick a random file name in the cache folder that is not taken yet
        while (!isUnique) {
            // Names are drawn from 0 to 999999 and redrawn until no file exists at that path. The
            // file is not created here; only its path goes into the message.
            if (!new File(filepath).exists()) {
                isUnique = true;
            } else {
                filepath = Api.getCacheFolder()
                        + File.separator + rnd.nextInt(1000000) + ".png";
            }
        }

        File file = new File(filepath);

        // The message joins the int size and the File's path string with pipes.
        Lightroom.get().sendMessage("RJPG|" + code + "|" + file);
    }

    @Override
    public HBox getActionLayout(int radius, int fontSizeDifference, int fontWeightDifference,
            int flaotingInfoRadius, int floatingInfoFontDifference) {
        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomImageThumbnailToIconAction.prefix_file"));
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LightroomImageThumbnailToIconAction.prefix_size_selector"));
        container.addText(InlineActionContainer.SECTION_END, (String) getData("kV"), newvalue -> updateData("kV", (String) newvalue));

        return container;
    }

}
