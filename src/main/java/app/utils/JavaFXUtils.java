/*
 * Builds the recurring pieces of the app's JavaFX dialogs: a bottom row of one or two buttons that
 * share the width, a title bar whose close button sits left on macOS and right elsewhere, and
 * helpers that pin a node's min, pref and max sizes to one value. Button labels come from
 * Messages, and the look comes from CSS style classes such as primaryButton, tertiaryButton and
 * generalTitleBar, which only take effect once the stylesheets added by applyBaseStyling are on
 * the scene. The builders return detached containers that the caller places in its own layout. The
 * default close handlers only call hide() on the stage passed in, so the caller must keep that
 * stage.
 */
package app.utils;

import app.core.notifications.NotificationCenterStage;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.frames.WebviewStage;
import app.mainscreen.MainStage;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class JavaFXUtils {

    public String getGeneralTouchPortalStyling() {

        return "";
    }

    /**
     * Cancel hides parentStage directly, while Add runs the caller's handler, which must close the
     * stage itself if it should. Cancel is added first, so it sits to the left of Add.
     */
    public static HBox addActionBottomControls(Stage parentStage, EventHandler<ActionEvent> eventHandler) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        // Both buttons get the same oversized preferred width and Hgrow ALWAYS, so the HBox
        // shrinks or stretches them equally. They split the row in half instead of sizing to their
        // text.
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parentStage.hide();
            }
        });
        btnCancel.getStyleClass().add("tertiaryButton");
        Button btnAdd = new Button(Messages.getString("General_add"));
        btnAdd.setPrefWidth(2500);
        btnAdd.getStyleClass().add("primaryButton");
        btnAdd.setOnAction(eventHandler);
        pane.getChildren().add(btnCancel);
        pane.getChildren().add(btnAdd);
        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnAdd, Priority.ALWAYS);
        // Insets run top, right, bottom, left. The outer edges get 8 pixels and the inner edges 4
        // each, which gives an 8-pixel gap between the buttons and an 8-pixel bottom margin.
        HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
        HBox.setMargin(btnAdd, new Insets(0, 8, 8, 4));
        btnAdd.setStyle("");
        return pane;
    }

    /**
     * Same two-button row as above, but with a save label and a close handler from the caller, so
     * nothing here hides a stage and the caller decides what cancelling does.
     */
    public static HBox addActionBottomControls(EventHandler<ActionEvent> eventHandler,
                                               EventHandler<ActionEvent> eventHandlerClose) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(eventHandlerClose);
        btnCancel.getStyleClass().add("tertiaryButton");
        Button btnAdd = new Button(Messages.getString("General_save"));
        btnAdd.setPrefWidth(2500);
        btnAdd.getStyleClass().add("primaryButton");
        btnAdd.setOnAction(eventHandler);
        pane.getChildren().add(btnCancel);
        pane.getChildren().add(btnAdd);
        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnAdd, Priority.ALWAYS);
        HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
        HBox.setMargin(btnAdd, new Insets(0, 8, 8, 4));

        return pane;
    }

    /**
     * Generic variant: option1 becomes the left, tertiary-styled button and option2 the right,
     * primary-styled one. Both texts are used as given rather than looked up in Messages.
     */
    public static HBox addActionBottomControls(String option1, EventHandler<ActionEvent> eventHandlerOption1,
                                               String option2, EventHandler<ActionEvent> eventHandlerOption2) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        // This constraint only takes effect if the caller puts the row directly into a BorderPane;
        // inside any other parent it is ignored.
        BorderPane.setMargin(pane, new Insets(0, 2, 0, 2));

        Button btnCancel = new Button(option1);
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(eventHandlerOption1);
        btnCancel.getStyleClass().add("tertiaryButton");
        Button btnAdd = new Button(option2);
        btnAdd.setPrefWidth(2500);
        btnAdd.getStyleClass().add("primaryButton");
        btnAdd.setOnAction(eventHandlerOption2);
        pane.getChildren().add(btnCancel);
        pane.getChildren().add(btnAdd);
        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnAdd, Priority.ALWAYS);
        HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
        HBox.setMargin(btnAdd, new Insets(0, 8, 8, 4));

        return pane;
    }

    /**
     * A single OK button that only hides parentStage; with Hgrow ALWAYS and no margin it fills the
     * whole row.
     */
    public static HBox addBottomOkClose(Stage parentStage) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_OK"));
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parentStage.hide();
            }
        });
        btnCancel.getStyleClass().add("primaryButton");
        pane.getChildren().add(btnCancel);
        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        return pane;
    }

    /**
     * The close button hides parentStage. This is the only title-bar builder here that also
     * applies the current color scheme as an inline style, and it reads that scheme once, when the
     * bar is built.
     */
    public static BorderPane addTitleBar(Stage parentStage, String title) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");
        pane.setStyle(AppThemeManager.get().getCurrentColorScheme());
        BorderPane.setMargin(pane, new Insets(0, 2, 0, 2));
        // The title is upper-cased, so a null title throws NullPointerException before anything
        // else is built.
        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");
        Button exitButton = new Button();
        exitButton.getStyleClass().add("exitButton");
        // Both the shared exitButton class and one platform class are added, so the CSS can style
        // the button once in common and then per OS.
        if (OSUtils.isMacOs()) {
            exitButton.getStyleClass().add("exitButtonMac");
        } else {
            exitButton.getStyleClass().add("exitButtonWin");
        }
        exitButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parentStage.hide();
            }
        });

        // On macOS the close button goes before the title on the left, with 10 pixels of spacing;
        // elsewhere the title stays left and the close button takes the right slot.
        if (OSUtils.isMacOs()) {
            HBox leftContainer = new HBox(10);
            leftContainer.getChildren().add(exitButton);
            leftContainer.getChildren().add(titleLbl);
            pane.setLeft(leftContainer);
        } else {
            pane.setLeft(titleLbl);
            pane.setRight(exitButton);
        }

        return pane;
    }

    /**
     * Title-only bar with no close button, so nothing in it can hide a stage, and no color scheme
     * is applied inline.
     */
    public static BorderPane addTitleBarWithoutControls(String title) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");
        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");
        pane.setLeft(titleLbl);
        return pane;
    }
    /**
     * Same layout as the two-argument title bar, but the close button runs the caller's handler
     * instead of hiding a stage, so the caller can clean up or decline to close.
     */
    public static BorderPane addTitleBar(Stage parentStage, String title, EventHandler eventhandler) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");
        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");
        Button exitButton = new Button();
        exitButton.getStyleClass().add("exitButton");
        if (OSUtils.isMacOs()) {
            exitButton.getStyleClass().add("exitButtonMac");
        } else {
            exitButton.getStyleClass().add("exitButtonWin");
        }
        exitButton.setOnAction(eventhandler);


        if (OSUtils.isMacOs()) {
            HBox leftContainer = new HBox(10);
            leftContainer.getChildren().add(exitButton);
            leftContainer.getChildren().add(titleLbl);
            pane.setLeft(leftContainer);
        } else {
            pane.setLeft(titleLbl);
            pane.setRight(exitButton);
        }


        return pane;
    }

    /**
     * Help variant: the close button is wrapped in its own HBox in both layouts. On macOS that
     * HBox holds the close button and the title with no spacing, unlike addTitleBar's 10 pixels.
     */
    public static BorderPane addTitleBarHelp(Stage parentStage, String title, String helpSource) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");
        Label titleLbl = new Label(title.toUpperCase());
        titleLbl.getStyleClass().add("generalTitleBarText");
        Button exitButton = new Button();
        exitButton.getStyleClass().add("exitButton");
        if (OSUtils.isMacOs()) {
            exitButton.getStyleClass().add("exitButtonMac");
        } else {
            exitButton.getStyleClass().add("exitButtonWin");
        }
        exitButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parentStage.hide();
            }
        });
        if (OSUtils.isMacOs()) {
            HBox controls = new HBox();
            controls.getChildren().add(exitButton);
            controls.getChildren().add(titleLbl);
            pane.setLeft(controls);
        } else {
            HBox controls = new HBox();
            controls.getChildren().add(exitButton);
            pane.setRight(controls);
            pane.setLeft(titleLbl);
        }
        return pane;
    }

    /**
     * Builds and shows a new notification center on every call, positioned from MainStage.ref; if
     * that reference is null this throws NullPointerException.
     */
    public static void showNotificationCenter() {
        double end = MainStage.ref.getWidth() + MainStage.ref.getX();
        // Places the panel 150 pixels in from the main window's right edge. For a window at x 100
        // with width 1200, end is 1300, and the panel's left edge is 1300 minus WIDTH minus 150.
        double stageStart = end - NotificationCenterStage.WIDTH - 150;
        double stageStartY = MainStage.ref.getY();
        // The final Y is 38 pixels below the main window's top edge.
        stageStartY = MainStage.ref.getY() + 36 + 2;

        NotificationCenterStage stage = new NotificationCenterStage();
        stage.setX(stageStart);
        stage.setY(stageStartY);
        // initOwner must run before show, because JavaFX rejects setting the owner of a visible
        // stage. Owning the panel keeps it above the main window.
        stage.initOwner(MainStage.ref);
        stage.show();

    }

    /**
     * Each call appends to the stylesheet, style class and icon lists without checking, so calling
     * it twice on the same root or stage adds duplicates.
     */
    public static void applyBaseStyling(StackPane root, Stage stage) {
        root.getStylesheets().add("frames.css");
        root.getStyleClass().add("baseStage");
        root.getStylesheets().add("/resources/colorpicker.css");
        stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
    }

    /**
     * A single OK button that, unlike addBottomOkClose, leaves closing entirely to the caller's
     * handler.
     */
    public static Node addBottomOk(WebviewStage ref, EventHandler<ActionEvent> eventHandler) {
        HBox pane = new HBox();
        pane.setAlignment(Pos.BOTTOM_RIGHT);
        Button btnCancel = new Button(Messages.getString("General_OK"));
        btnCancel.setPrefWidth(2500);
        btnCancel.setOnAction(eventHandler);
        btnCancel.getStyleClass().add("primaryButton");
        pane.getChildren().add(btnCancel);
        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        return pane;
    }

    /**
     * Setting min, pref and max to the same value pins the size so no layout pane can grow or
     * shrink it. For example, setButtonSize(btn, 120, 32) keeps the button at 120 by 32 whatever
     * its text or parent.
     */
    public static void setButtonSize(Button btn, int width, int height) {
        //Size
        btn.setPrefWidth(width);
        btn.setMaxWidth(width);
        btn.setMinWidth(width);

        btn.setPrefHeight(height);
        btn.setMaxHeight(height);
        btn.setMinHeight(height);
    }

    /**
     * Overload resolution picks the most specific static type, so an argument typed as Pane uses
     * this version and one typed as Control uses the next.
     */
    public static void setNodeExactWidth(Pane node, int width) {
        node.setPrefWidth(width);
        node.setMaxWidth(width);
        node.setMinWidth(width);
    }

    public static void setNodeExactWidth(Control node, int width) {
        node.setPrefWidth(width);
        node.setMaxWidth(width);
        node.setMinWidth(width);
    }

    public static void setNodeExactWidth(Node node, int width) {
        if (node instanceof Region) {
            ((Region) node).setPrefWidth(width);
            ((Region) node).setMaxWidth(width);
            ((Region) node).setMinWidth(width);
        }
    }

    /**
     * Height counterpart of the width pinning: a Pane pinned to 40 keeps a 40-pixel height in any
     * parent.
     */
    public static void setNodeExactHeight(Pane node, int height) {
        node.setPrefHeight(height);
        node.setMaxHeight(height);
        node.setMinHeight(height);
    }

    public static void setNodeExactHeight(Control node, int height) {
        node.setPrefHeight(height);
        node.setMaxHeight(height);
        node.setMinHeight(height);
    }

    public static void setNodeExactHeight(Node node, int height) {
        if (node instanceof Region) {
            ((Region) node).setPrefHeight(height);
            ((Region) node).setMaxHeight(height);
            ((Region) node).setMinHeight(height);
        }
    }

    /**
     * Pins both dimensions of a Control. The order of the six setters does not matter, because
     * each only sets a property and layout runs later.
     */
    public static void setControlSize(Control node, int width, int height) {
        node.setPrefHeight(height);
        node.setMaxHeight(height);
        node.setMinHeight(height);
        node.setPrefWidth(width);
        node.setMaxWidth(width);
        node.setMinWidth(width);
    }

    /**
     * Pane counterpart that takes doubles, so fractional sizes such as 120.5 can be passed, which
     * the int overloads cannot accept.
     */
    public static void setControlSize(Pane pane, double width, double height) {
        pane.setPrefWidth(width);
        pane.setMaxWidth(width);
        pane.setMinWidth(width);
        pane.setPrefHeight(height);
        pane.setMaxHeight(height);
        pane.setMinHeight(height);
    }

}
