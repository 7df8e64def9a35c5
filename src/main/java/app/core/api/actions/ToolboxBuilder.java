/*
 * Builds a horizontal strip of small controls for one action: the constructor adds a fixed leading
 * icon and a divider, and each chained add method appends its control to the same shared box. The
 * order of the calls is therefore the left-to-right order on screen. build() hands back that box.
 * The controls act on the action given at construction and report changes as PubSub messages
 * rather than through direct callbacks.
 */
package app.core.api.actions;

import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.categories.states.actions.LogicSetButtonState;
import app.categories.states.actions.LogicSetOtherButtonState;
import app.categories.states.actions.LogicToggleStateButtonAction;
import app.core.MainJavaFXApp;
import app.core.api.actions.msg.ActionEnabledChanged;
import app.core.api.actions.msg.RedrawActionsLists;
import app.core.connection.Communication;
import app.core.objects.GridLocation;
import app.core.pages.PageManager;
import app.core.views.Switch;
import app.frames.TouchButtonStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import javafx.geometry.Insets;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Window;
import javafx.util.Duration;

public class ToolboxBuilder {
    /**
     * build() returns this very instance, so add calls made after build() still change the box the
     * caller already holds.
     */
    private HBox result = new HBox();
    /**
     * addVisibilityToggle and addRun dereference this without a null check, while
     * addDocsLinkIfPresent tolerates null.
     */
    private BaseAction action = null;

    public ToolboxBuilder(BaseAction action) {
        this.action = action;

        // draw icon
        ImageView iv = new ImageView(ImagePool.get().getImage("toolbox_icon_main.png"));
        result.getChildren().add(iv);
        HBox.setMargin(iv, new Insets(10,0,0,0));

        // line
        HBox line = new HBox();
        // A 1x24 box with a translucent white fill serves as a thin vertical divider between the
        // main icon and the added controls.
        JavaFXUtils.setControlSize(line, 1, 24);
        line.setStyle("-fx-background-color: #ffffff55");
        result.getChildren().add(line);
        HBox.setMargin(line, new Insets(6,10,6,10));
    }

    public ToolboxBuilder addVisibilityToggle() {
        // enabled / disabled switch
        Switch sw = new Switch(new Switch.SwitchListener() {
            @Override
            public void onValueChanged(boolean newValue) {
                // Flips the action's own flag and then reads it back, so ActionEnabledChanged
                // always carries the value after the flip; the redraw message then makes action
                // lists repaint.
                action.setEnabled(!action.isEnabled());
                PubSub.get().post(new ActionEnabledChanged(action, action.isEnabled()));
                PubSub.get().post(new RedrawActionsLists());
            }
        });
        Tooltip tooltip = new Tooltip("Enable / Disable action");
        // A 1 ms show delay makes the tooltip appear almost at once on hover, and every control
        // here uses the same delay.
        tooltip.setShowDelay(Duration.millis(1));
        Tooltip.install(sw, tooltip);

        sw.setState(action.isEnabled());

        result.getChildren().add(sw);
        HBox.setMargin(sw, new Insets(8,0,0,10));

        return this;
    }

    /**
     * Adds a run button; event actions get none.
     */
    public ToolboxBuilder addRun() {
        // Event actions get the builder back unchanged, so the chain keeps working but no run icon
        // is added.
        if(action.isEvent()) return this;

        // run icon
        ImageView iv = new ImageView(ImagePool.get().getImage("toolbox_icon_play.png"));
        // Picking on bounds makes the whole image rectangle clickable, including its transparent
        // pixels.
        iv.setPickOnBounds(true);

        Tooltip tooltip = new Tooltip("Run Action");
        tooltip.setShowDelay(Duration.millis(1));
        Tooltip.install(iv, tooltip);

        // on click...
        iv.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                // run action
                if(action instanceof LogicSetButtonState) {
                    Window w = result.getScene().getWindow();
                    if(w instanceof TouchButtonStage) {
                        String pageId = ((TouchButtonStage)w).getEditPageId();
                        GridLocation loc = ((TouchButtonStage)w).getEditButtonLocation();
                        StateStore.getInstance().setBoolState(pageId, loc, ((LogicSetButtonState) action).isValueSet());
                    }
                    // refresh list
                    PubSub.get().post(new RedrawActionsLists());
                }
                else if(action instanceof LogicToggleStateButtonAction) {
                    Window w = result.getScene().getWindow();
                    if(w instanceof TouchButtonStage) {
                        String pageId = ((TouchButtonStage)w).getEditPageId();
                        GridLocation loc = ((TouchButtonStage)w).getEditButtonLocation();
                        StateStore.getInstance().toggleBoolState(pageId, loc);
                    }
                    // refresh list
                    PubSub.get().post(new RedrawActionsLists());
                }
                else if(action instanceof LogicSetOtherButtonState) {
                    // Sets another button's state by its id and value through PageManager; unlike
                    // the two cases above, no redraw message is posted.
                    PageManager.get().setStateButtonByPageTitle("", ((LogicSetOtherButtonState)action).getButtonId(), ((LogicSetOtherButtonState)action).isValueSet());
                }
                else if(action instanceof GoToPageAction) {
                    // Page switching goes through Communication, with a null second argument,
                    // instead of through the action's own doAction.
                    Communication.requestNewPageClient((GoToPageAction) action, null);
                }
                else if(action instanceof GoToPageOnDeviceAction) {
                    Communication.requestNewPageClientOnDevice((GoToPageOnDeviceAction)action, null);
                }
                else {
                    action.doAction(null);
                }
            }
            // The event is consumed for every mouse button, not just primary, so clicks never
            // bubble up to the parent row.
            event.consume();
        });

        result.getChildren().add(iv);
        HBox.setMargin(iv, new Insets(10,0,0,10));
        return this;
    }

    public HBox build() {
        return this.result;
    }

    /**
     * These callback types are declared for users of the toolbox; no method in this class calls
     * them.
     */
    public interface ToolboxListener {
        void onEnabledChanged(BaseAction action, boolean isEnabled);
    }

    public interface ToolboxOnCustomButtonClickListener {
        void onClick(ImageView button, MouseEvent e);
    }
    /**
     * The caller's listener receives the icon and the event on a primary click; a null listener
     * leaves an icon that can be clicked but does nothing.
     */
    public ToolboxBuilder addCustomButton(String tooltipText, String imagename, ToolboxOnCustomButtonClickListener listener) {

        // custom button icon
        ImageView iv = new ImageView(ImagePool.get().getImage(imagename));
        iv.setPickOnBounds(true);

        Tooltip tooltip = new Tooltip(tooltipText);
        tooltip.setShowDelay(Duration.millis(1));
        Tooltip.install(iv, tooltip);

        // on click...
        iv.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                if(listener != null) {
                    listener.onClick(iv, event);
                }
            }
            event.consume();
        });

        result.getChildren().add(iv);
        HBox.setMargin(iv, new Insets(10,0,0,10));
        return this;
    }

    public ToolboxBuilder addDocsLinkIfPresent() {
        if(action != null) {
            // The reference is read from the action's info under link_ref. A non-String value
            // makes the cast below throw ClassCastException, and a missing or blank value adds no
            // icon.
            final Object o = action.getInfo("link_ref");
            if(o != null) {

                final String ref = (String)o;

                if(ref != null && !ref.isBlank()) {

                    // add docs link
                    ImageView iv = new ImageView(ImagePool.get().getImage("icon_info_button.png"));
                    iv.setPickOnBounds(true);
                    iv.setStyle("-fx-background-color: red;");

                    Tooltip tooltip = new Tooltip("Open Documentation");
                    tooltip.setShowDelay(Duration.millis(1));
                    Tooltip.install(iv, tooltip);

                    // on click - open link
                    iv.setOnMouseClicked(event -> {
                        if (event.getButton() == MouseButton.PRIMARY) {
                            // The URL is the base URL from MainJavaFXApp, then /docs/#, then the
                            // reference as a fragment; for example, a ref of abc opens
                            // base/docs/#abc.
                            Tools.openWebsite(MainJavaFXApp.touchPortalUrl+"/docs/#"+ref);
                        }
                        event.consume();
                    });

                    result.getChildren().add(iv);
                    HBox.setMargin(iv, new Insets(8,0,0,10));
                }
            }
        }

        return this;
    }
}
