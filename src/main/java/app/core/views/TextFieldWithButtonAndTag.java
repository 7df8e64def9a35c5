/*
 * A JavaFX row made of a text field, a "+" tag button and an action button, all pinned to 26
 * pixels high. Pressing "+" asks Tools for the groups that apply to this node and shows a
 * DynamicTextCollection context menu at the mouse pointer. Picking an entry inserts its code into
 * the field at the last recorded caret position, and then the field is resized. The action button
 * only runs the handler passed in by the caller. Colours take effect only once setColor is called,
 * because that is the only path to update().
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

public class TextFieldWithButtonAndTag extends HBox
{

    private TextField text = new TextField();
    private Button btnAction = new Button("...");
    private Button btnTag = new Button("+");
    private String color = "#aa4466";
    private String color2 = "#aa6688";
    /**
     * Caret index saved by the focus listener; the tag callback inserts at this position instead
     * of the live caret, because clicking a button can move focus away from the field.
     */
    private int currentCaretPosition = 0;

    public TextFieldWithButtonAndTag(String buttonText)
    {
        setup(buttonText);
    }

    public TextFieldWithButtonAndTag(EventHandler<ActionEvent> btnHandler,String buttonText)
    {
        setup(buttonText);
        btnAction.setOnAction(btnHandler);
    }

    private void setup(String buttonText)
    {
        // Locking preferred, minimum and maximum height to the same value stops the HBox from
        // growing taller than the 26 pixel buttons.
        setPrefHeight(26);
        setMaxHeight(26);
        setMinHeight(26);
        btnAction.setText(buttonText);
        btnTag.setOnAction((ev) ->
        {
            handleTag();
        });
        // A filter runs in the capture phase, so consuming the request here keeps the field's own
        // right-click menu from opening.
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, new EventHandler<Event>() {
            @Override
            public void handle(Event event)
            {
                event.consume();
            }
        });
        // remember the caret position so tags can be inserted there later
        text.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                // This runs on every focus change, both gaining and losing, so the stored index is
                // the caret at the most recent change. Typing while the field keeps focus does not
                // update it.
                currentCaretPosition = text.getCaretPosition();
            }
        });
        // The order of children sets the visual order: text, then "+", then the action button. The
        // corner radii in update() assume this order.
        getChildren().addAll(text, btnTag, btnAction);
    }

    private void handleTag()
    {
        ArrayList<DynamicGroup> localEventsGroup = Tools.getPluginEventLocalStatesMenus(this);
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(localEventsGroup, (DynamicVar res) ->
        {
            // The chosen variable's code goes in at the saved index, not at the end. For example,
            // a field holding "ab" with the caret saved at 1 becomes "a" + code + "b".
            this.text.insertText(Math.min(currentCaretPosition, this.text.getLength()), res.getCode());
            fit();
        },true);
        // The popup is anchored to the window that holds the "+" button, and it opens at the
        // pointer's screen coordinates as read through AWT.
        popup.show(btnTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
    }


    public void setButtonHandler(EventHandler<ActionEvent> btnHandler)
    {
        btnAction.setOnAction(btnHandler);
    }

    public TextField getTextFieldPart()
    {
        return text;
    }

    public String getFormattedText()
    {
        return "";
    }

    public void fit()
    {
        // All sizing is left to Tools with the value 50. The class is called after programmatic
        // text changes and after tag insertion.
        Tools.autoResizeTextField(text, 50);
    }

    public void setText(String value)
    {
        // Text set here is sized at once through fit(). Typing by the user is not resized by
        // anything in this class.
        text.setText(value);
        fit();
    }

    public void setColor(String hexColor, String hexColor2)
    {
        this.color = hexColor;
        this.color2 = hexColor2;
        update();
    }

    private void update()
    {
        // The left corners of the field are rounded and the right ones are square, so the field
        // joins the square-cornered "+" button.
        text.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: 10 0 0 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-font-size: 13px;"
        );
        // The action button sits last, so only its right corners are rounded. color2 draws just
        // its left border as a divider.
        btnAction.setStyle("-fx-background-color: " + color + ";"
                + "\t-fx-pref-height: 26px;"
                + "\t-fx-min-height: 26px;"
                + "\t-fx-max-height: 26px;"
                + "\t-fx-pref-width: 26px;"
                + "\t-fx-min-width: 26px;"
                + "-fx-font-size: 16;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-border-width: 0px 0px 0px 1px;"
                + "-fx-border-color: white white white "+color2+";"
                + "-fx-border-style: hidden hidden hidden solid;"
                + "-fx-background-radius: 0 10 10 0;"
                + "-fx-text-fill: #ffffff;"
        );

        btnTag.setStyle("-fx-background-color: " + color + ";"
                + "\t-fx-pref-height: 26px;"
                + "\t-fx-min-height: 26px;"
                + "\t-fx-max-height: 26px;"
                + "\t-fx-pref-width: 26px;"
                + "\t-fx-min-width: 26px;"
                + "-fx-font-size: 16;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-border-width: 0px 0px 0px 1px;"
                + "-fx-border-color: white white white "+color2+";"
                + "-fx-border-style: hidden hidden hidden solid;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;"
        );

        // The field is given 27 pixels while the buttons get 26.
        JavaFXUtils.setNodeExactHeight(text, 27);
        JavaFXUtils.setNodeExactHeight(btnAction, 26);
        JavaFXUtils.setNodeExactHeight(btnTag, 26);
    }

}
