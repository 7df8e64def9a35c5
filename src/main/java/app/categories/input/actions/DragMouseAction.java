/*
 * Drags the mouse from one point to another. The constructor stores default string coordinates and
 * speed plus integer method and button choices. The layout lines edit those same keys through
 * updateData. doAction reads them back, resolves state references with StateStore, parses them to
 * integers and queues the drag on the JavaFX thread. The method choice decides whether the pointer
 * is first moved to the start point or the drag begins wherever the pointer already is.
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

import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class DragMouseAction extends BaseAction {

    public static String TYPE = "DRAG_MOUSE_ACTION";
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
     * Coordinates and speed are stored as strings so they may hold state references, which
     * doAction resolves on each run before parsing.
     */
    private static final String KEY_X_END = "kXE";
    private static final String KEY_Y_END = "kYE";
    /**
     * Method and button are stored as Integer values, and doAction and addLineButton cast them
     * back, so writing a String under these keys would fail with a ClassCastException.
     */
    private static final String KEY_METHOD = "kM";
    private static final String KEY_SPEED = "kS";
    private static final String KEY_BUTTON = "kB";

    /**
     * The int key of the chosen entry is what gets stored under KEY_METHOD; doAction tests only
     * for 0, so any other key runs the relative branch.
     */
    private static ArrayList<IntStringPair> options = new ArrayList<>();
    private static ArrayList<IntStringPair> buttonOptions = new ArrayList<>();

    static {
        // Init the options for methods of drag mouse
        options.add(new IntStringPair(0, Messages.getString("General.method_absolute"))); // Absolute
        options.add(new IntStringPair(1, Messages.getString("General.method_relative"))); // Relative

        // Keys 0, 1 and 2 are stored under KEY_BUTTON and passed unchanged to MouseUtils.dragTo as
        // its button argument.
        buttonOptions.add(new IntStringPair(0, Messages.getString("TextAlignment.left")));
        buttonOptions.add(new IntStringPair(1, Messages.getString("TextAlignment.middle")));
        buttonOptions.add(new IntStringPair(2, Messages.getString("TextAlignment.right")));

    }

    //--------------------------------------------------------------------------
    // INIT
    public DragMouseAction() {
        // Info
        setInfo("kActionType", TYPE);
        setInfo("kName", "Drag Mouse");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_drag_mouse"));
        setInfo("kCI", 3002);
        setInfo("kColorIndex", 4);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "drag_mouse");

        // Data
        addData(KEY_X, "0");
        // The defaults give a zero-length drag at 0,0 over 1000 ms, using the first method entry
        // and the first button entry.
        addData(KEY_Y, "0");
        addData(KEY_X_END, "0");
        addData(KEY_Y_END, "0");
        addData(KEY_SPEED, "1000");
        addData(KEY_METHOD, 0);
        addData(KEY_BUTTON, 0);
    }

    //--------------------------------------------------------------------------
    // INHERITED

    @Override
    public void cleanUp() {
        // Inherited clean up
        super.cleanUp();
    }

    //--------------------------------------------------------------------------
    // DO ACTION
    @Override
    public void doAction(LocalStates localStates) {
        // get locations
        String xStringEnd = (String) getData(KEY_X_END);
        // End points are checked before start points; any missing or empty coordinate logs an
        // error and returns before anything is queued.
        if (xStringEnd == null || xStringEnd.isEmpty()) {
            Logger.get().logError("Actions", "Cannot drag mouse to a none existing end location (x). ");
            return;
        }

        String yStringEnd = (String) getData(KEY_Y_END);
        if (yStringEnd == null || yStringEnd.isEmpty()) {
            Logger.get().logError("Actions", "Cannot drag mouse to a none existing end location (y). ");
            return;
        }

        String xString = (String) getData(KEY_X);
        if (xString == null || xString.isEmpty()) {
            Logger.get().logError("Actions", "Cannot drag mouse to a none existing location (x). ");
            return;
        }

        String yString = (String) getData(KEY_Y);
        if (yString == null || yString.isEmpty()) {
            Logger.get().logError("Actions", "Cannot drag mouse to a none existing location (y). ");
            return;
        }

        String speedString = (String) getData(KEY_SPEED);
        // Speed alone is optional: an empty value falls back to "1000" instead of aborting.
        if (speedString == null || speedString.isEmpty()) {
            Logger.get().logError("Actions", "Drag speed is empty, default of 1000ms is used. ");
            speedString = "1000";
        }

        // States are resolved against localStates before parsing, so a field holding a state
        // reference becomes that state's current text for this run.
        String locX = StateStore.formatWithStateReplacement(xString, localStates);
        String locY = StateStore.formatWithStateReplacement(yString, localStates);
        String locXEnd = StateStore.formatWithStateReplacement(xStringEnd, localStates);
        String locYEnd = StateStore.formatWithStateReplacement(yStringEnd, localStates);
        String speed = StateStore.formatWithStateReplacement(speedString, localStates);

        int iX = -1;
        int iY = -1;
        int iXEnd = -1;
        int iYEnd = -1;
        int iSpeed = 1000;

        // All five values are parsed in one block, so any single non-number aborts the whole drag.
        // An empty speed was defaulted above, but a non-numeric speed such as "fast" still ends
        // the action here.
        try {
            iX = Integer.parseInt(locX);
            iY = Integer.parseInt(locY);
            iXEnd = Integer.parseInt(locXEnd);
            iYEnd = Integer.parseInt(locYEnd);
            iSpeed = Integer.parseInt(speed);

        } catch (Exception ex) {
            Logger.get().logError("Actions", "Cannot drag mouse from and to a non-number existing location (x,y). ");
            return;
        }

        // Copied into finals so the lambdas passed to Platform.runLater can capture them.
        final int x = iX;
        final int y = iY;
        final int xEnd = iXEnd;
        final int yEnd = iYEnd;
        final int speedInMs = iSpeed;
        final int m = (int) getData(KEY_METHOD);
        final int mouseType = (int) getData(KEY_BUTTON);

        // Execute
        if (m == 0) { // Absolute
            // runLater only queues the work on the JavaFX application thread, so doAction returns
            // before the drag is performed.
            Platform.runLater(() -> {
                // Absolute: the pointer is first placed at the start point and then dragged to the
                // end point, for example from 100,200 to 300,200 over 1000 ms.
                MouseUtils.setPos(x,y);
                MouseUtils.dragTo(x,y, xEnd,yEnd, speedInMs, 2, mouseType);
            } );
        } else { // Relative
            Platform.runLater(() -> {
                // Relative: the start point is not passed here, although the checks above still
                // required it to be a number; the drag runs from wherever the pointer is to the
                // end point.
                MouseUtils.dragTo(xEnd,yEnd, speedInMs, 2, mouseType);
            } );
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

        // Lines appear in this order. addLineButton holds both the button list and the method
        // list, while addLineMethod builds the speed field.
        addLineLocations(actionContainer);
        addLineButton(actionContainer);
        addLineMethod(actionContainer);

        return mainContainer;
    }

    private void addLineMethod(VBox actionContainer) {
        // LINE
        InlineActionContainer line = new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_BOTTOM, true);

        // GET / SET as a unique control
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("DragMouseAction.label_with_speed"));
        // Each edit stores the raw text at once. Nothing checks it here, so a non-number is only
        // caught when doAction parses it.
        line.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_SPEED), newvalue -> {
            updateData(KEY_SPEED, (String) newvalue);
        });

        actionContainer.getChildren().add(line);
    }

    private void addLineButton(VBox actionContainer) {
        InlineActionContainer line = new InlineActionContainer(this,InlineActionContainer.LINE_TYPE_MIDDLE, true);
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("MouseDragAction.label_using_button"));
        // The list opens on the entry whose key matches the stored int, and choosing another entry
        // stores that entry's key.
        line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_BUTTON), buttonOptions), buttonOptions, newvalue -> {
            updateData(KEY_BUTTON, ((IntStringPair) newvalue).getKey());
        });
        // The label after the button list ends with a comma so the line reads as one phrase before
        // the method label.
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.button") + ",");
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("MouseClickAction.label_using_method"));
        line.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_METHOD), options), options, newvalue -> {
            updateData(KEY_METHOD, ((IntStringPair) newvalue).getKey());
        });

        actionContainer.getChildren().add(line);
    }

    private void addLineLocations(VBox actionContainer) {
        // LINE
        InlineActionContainer line =
                new InlineActionContainer(this, InlineActionContainer.LINE_TYPE_TOP, true);

        // GET / SET as a unique control
        line.addLabel(InlineActionContainer.SECTION_START, Messages.getString("DragMouseAction.label_location_prefix"));
        // Start x and y come before the arrow label and end x and y after it; each field writes
        // its own key on every change.
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_X), newvalue -> {
            updateData(KEY_X, (String) newvalue);
        });
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_Y), newvalue -> {
            updateData(KEY_Y, (String) newvalue);
        });
        line.addLabel(InlineActionContainer.SECTION_MIDDLE, "->");
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_X_END), newvalue -> {
            updateData(KEY_X_END, (String) newvalue);
        });
        line.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_Y_END), newvalue -> {
            updateData(KEY_Y_END, (String) newvalue);
        });

        actionContainer.getChildren().add(line);
    }

}
