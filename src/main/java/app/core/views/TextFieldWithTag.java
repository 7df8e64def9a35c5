/*
 * A simpler form of the tagged text field: a text field followed by one "+" button, with no action
 * button. The "+" button opens a DynamicTextCollection context menu at the mouse pointer, built
 * from the groups Tools returns for this node. The chosen variable's code is inserted at the caret
 * position saved on the last focus change, and then the field is resized with the value 80.
 * Styling is applied only when setColor is called.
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
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

public class TextFieldWithTag extends HBox
{

    private TextField text = new TextField();
    private Button btn = new Button("+");
    private String color = "#aa4466";
    private String color2 = "#aa6688";
    /**
     * Written only by the focus listener and read only by the tag callback, so an insertion uses
     * the caret position from the most recent focus change.
     */
    private int currentCaretPosition = 0;

    public TextFieldWithTag()
    {
        // Pinned to 26 pixels so the row keeps the same height as the button.
        setPrefHeight(26);
        setMaxHeight(26);
        setMinHeight(26);
        btn.setOnAction((ev) ->
        {
            handleTag();
        });
        // The filter consumes the request before the field handles it, so right-clicking never
        // opens the text field's built-in menu.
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
                // This fires when focus is gained and when it is lost. Clicking "+" takes focus
                // away, which records where the caret was at that moment.
                currentCaretPosition = text.getCaretPosition();
            }
        });
        getChildren().addAll(text, btn);
    }

    private void handleTag()
    {
        ArrayList<DynamicGroup> localEventsGroup = Tools.getPluginEventLocalStatesMenus(this);
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(localEventsGroup, (DynamicVar res) ->
        {
            // Inserting at the saved index keeps text on both sides of it; for a field "xy" with
            // index 2, the code is appended after "y".
            text.insertText(Math.min(currentCaretPosition, text.getLength()), res.getCode());
            fit();
        },true);
        // Coordinates come from the AWT pointer, in screen space, and the owner is the window of
        // the button's scene.
        popup.show(btn.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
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
        // The sizing logic lives in Tools and is given 80 here.
        Tools.autoResizeTextField(text, 80);
    }

    public void setText(String value)
    {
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
        text.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: 10 0 0 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-font-size: 13px;"
        );
        // This button is the last child, so it takes the rounded right corners. Its left border in
        // color2 separates it from the field.
        btn.setStyle("-fx-background-color: " + color + ";"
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

        // The text field is set to 27 pixels and the button to 26.
        JavaFXUtils.setNodeExactHeight(text, 27);
        JavaFXUtils.setNodeExactHeight(btn, 26);
    }

}
