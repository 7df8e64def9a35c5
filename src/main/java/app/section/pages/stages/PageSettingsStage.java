/*
 * Shows one TemplatePage's settings in a borderless window that closes when it loses focus. The
 * constructor registers the stage with PubSub and builds a PageSettingsView, which is handed this
 * stage. The focus listener unregisters the stage and closes it. A
 * PageSettingsDissmisableStateChangeMsg can switch close-on-blur off and on again, and switching
 * it back on also brings the window forward and refocuses it.
 */
package app.section.pages.stages;

import app.core.objects.TemplatePage;
import app.core.pages.PageSettingsView;
import app.section.pages.PageManageView;
import app.section.pages.msg.PageSettingsDissmisableStateChangeMsg;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class PageSettingsStage extends Stage {
    private static final int WIDTH = 260;

    private TemplatePage page = null;
    private PageSettingsView.PageSettingsListener listener = null;

    /* Whether the stage may be closed when it loses focus */
    private AtomicBoolean isAllowedToBeDismissed = new AtomicBoolean(true);

    public PageSettingsStage(TemplatePage page, PageSettingsView.PageSettingsListener listener, PageManageView pageManageView) {
        this.page = page;
        this.listener = listener;

        initStyle(StageStyle.TRANSPARENT);
        PubSub.get().register(this);

        StackPane stageContainer = new StackPane();
        stageContainer.setStyle("-fx-background-color: #444444;");
        JavaFXUtils.applyBaseStyling(stageContainer, this);

        /* Main component */
        BorderPane root = new BorderPane();
        root.setTop(getOptions(pageManageView));
        root.setBottom(getActions());
        root.setStyle("-fx-background-color: #444444;");
        stageContainer.getChildren().add(root);

        // Width is fixed at WIDTH; Linux gets a taller scene, 520 instead of 350 pixels.
        Scene scene = new Scene(stageContainer, WIDTH, OSUtils.isLinuxOs() ? 520 : 350);
        scene.setFill(Color.valueOf("#444444"));
        setScene(scene);

        /* Close window when losing focus */
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
                // The first Boolean is the old focus value, so true here means focus has just been
                // lost.
                if (wasFocused && isAllowedToBeDismissed.get()) {
                    // Unregistering first keeps the bus from delivering later messages to a closed
                    // stage.
                    PubSub.get().unregister(PageSettingsStage.this);
                    close();
                }
            }
        });
    }

    private VBox getOptions(PageManageView pageManageView) {
        VBox container = new VBox();
        container.setStyle("-fx-background-color: #00000000;");
        PageSettingsView pageSettingsView = new PageSettingsView(page, WIDTH, listener, pageManageView, this);
        container.getChildren().add(pageSettingsView);
        return container;
    }

    private HBox getActions() {
        HBox container = new HBox();
        // This only fixes the row to WIDTH; no controls are added.
        JavaFXUtils.setNodeExactWidth(container, WIDTH);

        return container;
    }


    /**
     * Updates whether the stage may be dismissed on focus loss.
     *
     * @param msg
     */
    @Subscribe
    public void onDismissableStateChange(PageSettingsDissmisableStateChangeMsg msg) {
        System.err.println("Dismissable state changed: " + msg.isDismissable());

        // While this is false, losing focus leaves the window open.
        isAllowedToBeDismissed.set(msg.isDismissable());
        if (msg.isDismissable()) {
            // This is deferred to the JavaFX thread. Regaining focus matters because closing
            // depends on a later focus loss; without it, a window left unfocused would stay open
            // after dismissal is re-enabled.
            Platform.runLater(()-> {
                this.toFront();
                this.requestFocus();
            });
        }
    }
}
