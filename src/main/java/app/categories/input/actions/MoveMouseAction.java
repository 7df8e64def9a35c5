/*
 * Moves the mouse pointer, edited inline. The x and y values are strings in the data map, so they
 * may hold state placeholders, which doAction resolves and parses on each run. The mode is either
 * absolute, where x and y are the screen position, or relative, where they are added to the
 * current pointer position. The move itself goes through MouseUtils with the chosen robot method
 * (JavaFX or AWT).
 */
package app.categories.input.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.MouseUtils;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class MoveMouseAction extends BaseAction {

    public static String TYPE = "MOVE_MOUSE_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    //--------------------------------------------------------------------------
    // DATA MEMBERS

    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";
    /**
     * Mode and method are Integer values: the lists store the chosen pair's key.
     */
    private static final String KEY_MODE = "kMo";
    private static final String KEY_METHOD = "kM";

    private static ArrayList<IntStringPair> modes = new ArrayList<>();

    static {
        modes.add(new IntStringPair(0, Messages.getString("General.method_absolute"))); // Absolute
        modes.add(new IntStringPair(1, Messages.getString("General.method_relative"))); // Relative
    }

    //--------------------------------------------------------------------------
    // INIT
    public MoveMouseAction() {
        // Info
        setInfo("kActionType", TYPE);
        setInfo("kName", "Move Mouse");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_move_mouse"));
        setInfo("kCI", 3002);
        setInfo("kColorIndex", 4);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "move_mouse");

        // Data: an absolute move to 0,0 through the AWT robot.
        addData(KEY_X, "0");
        addData(KEY_Y, "0");
        addData(KEY_MODE, 0);
        addData(KEY_METHOD, MouseUtils.METHOD_AWT_ROBOT);
    }

    //--------------------------------------------------------------------------
    // DO ACTION
    @Override
    public void doAction(LocalStates localStates) {
        String xString = (String) getData(KEY_X);
        if (xString == null || xString.isEmpty()) {
            Logger.get().logError("Actions", "Cannot move mouse to a none existing location (x). ");
            return;
        }

        String yString = (String) getData(KEY_Y);
        if (yString == null || yString.isEmpty()) {
            Logger.get().logError("Actions", "Cannot move mouse to a none existing location (y). ");
            return;
        }

        String locX = StateStore.formatWithStateReplacement(xString, localStates);
        String locY = StateStore.formatWithStateReplacement(yString, localStates);

        int x = 0;
        int y = 0;
        try {
            x = Integer.parseInt(locX.trim());
            y = Integer.parseInt(locY.trim());
        } catch (Exception ex) {
            Logger.get().logError("Actions", "Cannot move mouse to a non-number location (x,y). ");
            return;
        }

        int mode = (int) getData(KEY_MODE);
        int method = (int) getData(KEY_METHOD);

        // Relative: the offset is added to where the pointer is now.
        if (mode == 1) {
            x += (int) MouseUtils.getPosX();
            y += (int) MouseUtils.getPosY();
        }

        MouseUtils.setPos(x, y, method);
    }

    //--------------------------------------------------------------------------
    // LAYOUT

    @Override
    public Pane getActionLayout(final int radius, final int topMargin,
                                final int bottomMargin, final int overrideRadiusLeftTop, final int overrideRadiusLeftBottom) {
        HBox mainContainer = new HBox();

        VBox actionContainer = new VBox();
        mainContainer.getChildren().add(actionContainer);

        addLineLocation(actionContainer);
        addLineMethod(actionContainer);

        return mainContainer;
    }

    private void addLineLocation(VBox actionContainer) {
        InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, true);

        line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_move_mouse"));
        line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_MODE), modes), modes, newvalue -> {
            updateData(KEY_MODE, ((IntStringPair) newvalue).getKey());
        });
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, " x:", true);
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_X), newvalue -> {
            updateData(KEY_X, (String) newvalue);
        });
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, " y:", true);
        line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_Y), newvalue -> {
            updateData(KEY_Y, (String) newvalue);
        });

        actionContainer.getChildren().add(line);
    }

    private void addLineMethod(VBox actionContainer) {
        InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, true);

        line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("MouseClickAction.label_using_method"));
        line.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_METHOD), MouseUtils.clickSystemWithoutLowLevel),
                MouseUtils.clickSystemWithoutLowLevel, newvalue -> {
            updateData(KEY_METHOD, ((IntStringPair) newvalue).getKey());
        });

        actionContainer.getChildren().add(line);
    }

}
