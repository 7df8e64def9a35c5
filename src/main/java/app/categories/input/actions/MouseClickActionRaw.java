/*
 * Clicks a mouse button, edited inline. The x and y coordinates, the click duration, the button and
 * the click method live in the data map. The coordinates and the duration are strings, so they may
 * hold state placeholders, which doAction resolves on each run; blank coordinates click wherever
 * the pointer is. The button uses the MouseUtils codes (0 left, 1 middle, 2 right, 3 left double
 * click) and the method one of MouseUtils' click systems. The JavaFX and AWT robot methods move
 * and click through MouseUtils (the JavaFX robot on the JavaFX thread); the low-level method,
 * offered on Windows only, posts a MouseClickEventMessage that the Windows services carry out.
 */
package app.categories.input.actions;

import app.categories.input.msg.MouseClickEventMessage;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.MouseUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class MouseClickActionRaw extends BaseAction {

    public static String TYPE = "MOUSE_CLICK_RAW_ACTION";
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

    /**
     * Coordinates and duration are strings so they may hold state references.
     */
    private static final String KEY_X = "kX";
    private static final String KEY_Y = "kY";
    private static final String KEY_DURATION = "kD";
    /**
     * Button and method are Integer values; the lists store the chosen pair's key.
     */
    private static final String KEY_BUTTON = "kB";
    private static final String KEY_METHOD = "kM";

    /**
     * The low-level method is only offered where the Windows services can carry it out.
     */
    private static ArrayList<IntStringPair> getMethodOptions() {
        if (OSUtils.isWindowsOs()) {
            return MouseUtils.clickSystem;
        }
        return MouseUtils.clickSystemWithoutLowLevel;
    }

    //--------------------------------------------------------------------------
    // INIT
    public MouseClickActionRaw() {
        // Info
        setInfo("kActionType", TYPE);
        setInfo("kName", "Mouse Click (raw)");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_mouse_click_raw"));
        setInfo("kCI", 3002);
        setInfo("kColorIndex", 4);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "mouse_click_raw");

        // Data: a left click at the pointer, held 100 ms, through the AWT robot.
        addData(KEY_X, "");
        addData(KEY_Y, "");
        addData(KEY_DURATION, "100");
        addData(KEY_BUTTON, 0);
        addData(KEY_METHOD, MouseUtils.METHOD_AWT_ROBOT);
    }

    //--------------------------------------------------------------------------
    // DO ACTION
    @Override
    public void doAction(LocalStates localStates) {
        String xString = StateStore.formatWithStateReplacement((String) getData(KEY_X), localStates);
        String yString = StateStore.formatWithStateReplacement((String) getData(KEY_Y), localStates);
        String durationString = StateStore.formatWithStateReplacement((String) getData(KEY_DURATION), localStates);

        // Both coordinates blank means: click where the pointer is.
        boolean useCurrentLocation = (xString == null || xString.isBlank()) && (yString == null || yString.isBlank());

        int x = 0;
        int y = 0;
        if (!useCurrentLocation) {
            try {
                x = Integer.parseInt(xString.trim());
                y = Integer.parseInt(yString.trim());
            } catch (Exception ex) {
                Logger.get().logError("Actions", "Cannot click the mouse at a non-number location (x,y). ");
                return;
            }
        }

        int duration = 100;
        if (durationString != null && !durationString.isBlank()) {
            try {
                duration = Integer.parseInt(durationString.trim());
            } catch (Exception ex) {
                Logger.get().logError("Actions", "Click duration is not a number, default of 100ms is used. ");
                duration = 100;
            }
        }

        int button = (int) getData(KEY_BUTTON);
        int method = (int) getData(KEY_METHOD);

        Logger.get().log("Actions", "Mouse click " + button + (useCurrentLocation ? " at the current location" : " at " + x + "," + y));

        // Execute
        if (method == MouseUtils.METHOD_LOW_LEVEL) {
            if (!OSUtils.isWindowsOs()) {
                Logger.get().logError("Actions", "The low-level click method is only available on Windows. ");
                return;
            }
            PubSub.get().post(new MouseClickEventMessage(x, y, button, useCurrentLocation));
            return;
        }

        if (!useCurrentLocation) {
            MouseUtils.setPos(x, y, method);
        }
        if (method == MouseUtils.METHOD_JAVAFX_ROBOT) {
            // The JavaFX robot works only on the JavaFX thread. setPos has queued the move there
            // already, so the click is queued after it.
            final int clickDuration = duration;
            Platform.runLater(() -> {
                MouseUtils.click(button, clickDuration, method);
            });
        } else {
            MouseUtils.click(button, duration, method);
        }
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

        // The click kind list uses the same options as the image match click.
        line.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_BUTTON), ClickRegionImageMatchAction.clickTypes),
                ClickRegionImageMatchAction.clickTypes, newvalue -> {
            updateData(KEY_BUTTON, ((IntStringPair) newvalue).getKey());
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
        line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_METHOD), getMethodOptions()),
                getMethodOptions(), newvalue -> {
            updateData(KEY_METHOD, ((IntStringPair) newvalue).getKey());
        });
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("KeyPress.duration"));
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_DURATION), newvalue -> {
            updateData(KEY_DURATION, (String) newvalue);
        });
        line.addLabel(InlineActionContainer.SECTION_END, "ms", true);

        actionContainer.getChildren().add(line);
    }

}
