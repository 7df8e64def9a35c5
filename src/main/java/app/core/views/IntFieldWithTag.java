/*
 * Pairs a text field with a "+" button that pops up a menu of dynamic states and inserts the
 * chosen state's code into the field. The caret position is recorded on every focus change of the
 * field, because pressing the button takes focus away. The insertion then uses that recorded
 * position. Styling is applied only through setColor, which draws the field and button as one pill
 * split by a thin border.
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicGroup;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

public class IntFieldWithTag extends HBox{

    private TextField text = new TextField();
    private Button btn = new Button("+");
    private String color = "#aa4466";
    private String color2 = "#aa6688";
    private int currentCaretPosition = 0;

    public IntFieldWithTag(){

        setPrefHeight(26);
        setMaxHeight(26);
        setMinHeight(26);

        btn.setOnAction(e->handleTag());

        // Consuming the request suppresses the field's default context menu.
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());
        // Runs on both focus gain and focus loss. The value that counts is the caret at the moment
        // the button takes focus.
        text.focusedProperty().addListener((obs,ov,nv)->{
            currentCaretPosition = this.text.getCaretPosition();
        });

        getChildren().addAll(text,btn);
    }

    private void handleTag(){
        ArrayList<DynamicGroup> localEventsGroup = Tools.getPluginEventLocalStatesMenus(this);
        ContextMenu popup = DynamicTextCollection.createStateContextMenu(localEventsGroup,(value)->{
            // Inserts at the caret recorded at the last focus change, not the current one, then
            // refits the field to the longer text.
            text.insertText(
                this.currentCaretPosition,
                value.getCode()
                );
            //Fix view
            fit();
        },true);
        // The popup opens at the mouse pointer's screen coordinates read through AWT, with the
        // button's window as its owner.
        popup.show(btn.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,MouseInfo.getPointerInfo().getLocation().y);
    }
    
    public TextField getTextFieldPart(){ return this.text; }
    public String getFormattedText(){
        return "";
    }

    public void fit(){
        Tools.autoResizeTextField(text,80);
    }

    public void setText(String value){
        this.text.setText(value);
        fit();
    }

    /**
     * Until this is called, the default colors are only stored and neither control has a style
     * set.
     */
    public void setColor(String hexColor,String hexColor2){
        this.color = hexColor;
        this.color2 = hexColor2;
        update();
    }

    private void update(){
        this.text.setStyle(
            "-fx-background-color: "+this.color+";"+
            "-fx-background-radius: 10 0 0 10;"+
            "-fx-border-width: 0px;"+
            "-fx-text-fill: #ffffff;"+
            "-fx-font-size: 13px;");

        btn.setStyle(
        "-fx-background-color: "+this.color+";"+
        "\t-fx-pref-height: 26px;"+
        "\t-fx-min-height: 26px;"+
        "\t-fx-max-height: 26px;"+    
        "\t-fx-pref-width: 26px;"+
        "-fx-font-size: 16;"+
        "-fx-padding: 0 0 0 0;"+
        "-fx-border-width: 0px 0px 0px 1px;"+
        "-fx-border-color: white white white "+this.color2+";"+
        "-fx-border-style: hidden hidden hidden solid;"+
        "-fx-background-radius: 0 10 10 0;"+
        "-fx-text-fill: #ffffff;");

        JavaFXUtils.setNodeExactHeight(text,27);
        JavaFXUtils.setNodeExactHeight(btn,26);        
    }


}
