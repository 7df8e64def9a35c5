/*
 * Joins a single-line TextField and a button in a fixed-height HBox, styled so they read as one
 * rounded control: field rounded on the left, button on the right. setColor stores two colours and
 * rebuilds both styles in update(). update() picks a bordered variant when setBorderActive was
 * called first. setText resizes the field through Tools.autoResizeTextField, while
 * setTextWithoutAutFitting leaves the size alone.
 */
package app.core.views;

import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

public class TextFieldWithButton extends HBox {
    private TextField text = new TextField();
    private Button btn = new Button("+");
    private String color = "#aa4466";
    private String color2 = "#aa6688";
    /**
     * Read only in update(), so setBorderActive must come before setColor for the bordered style
     * to apply.
     */
    private boolean hasFullBorderActive = false;
    /**
     * Used only by the bordered style; the plain style keeps the button at 26 px.
     */
    private int preferedHeight = 26;
    
    /**
     * Height is pinned to 26 through equal preferred, min and max values; the button has no
     * handler until setButtonHandler.
     */
    public TextFieldWithButton(String buttonText) {
        super();
        this.setPrefHeight(26);
        this.setMaxHeight(26);
        this.setMinHeight(26);
        btn.setText(buttonText);
        
        // Consuming the request suppresses the field's default context menu.
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
                
        this.getChildren().addAll(text, btn);
    }
    
    /**
     * Same as above with a chosen height, also stored in preferedHeight for the bordered style.
     */
    public TextFieldWithButton(String buttonText, int height) {
        super();
        preferedHeight = height;
        this.setPrefHeight(height);
        this.setMaxHeight(height);
        this.setMinHeight(height);
        btn.setText(buttonText);
        
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
                
        this.getChildren().addAll(text, btn);
    }
    
    public TextFieldWithButton(EventHandler<ActionEvent> btnHandler, String buttonText) {
        super();
        this.setPrefHeight(26);
        this.setMaxHeight(26);
        this.setMinHeight(26);
        btn.setOnAction(btnHandler);
        btn.setText(buttonText);
        
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        
        this.getChildren().addAll(text, btn);
    }
    
    public void setButtonHandler(EventHandler<ActionEvent> btnHandler) {
        btn.setOnAction(btnHandler);
    }
    
    public TextField getTextFieldPart() {
        return text;
    }
    
    public Button getButtonPart() {
        return btn;
    }
    
    public String getFormattedText() {
        return "";
    }
    
    
    public void fit() {
        Tools.autoResizeTextField(text);
    }

    public void setText(String value) {
        text.setText(value);
        fit();
    }
    
    public void setTextWithoutAutFitting(String value) {
        text.setText(value);
    }
    
    public void setColor(String hexColor, String hexColor2) {
        color = hexColor;
        color2 = hexColor2;
        update();
    }
    
    private void update() {
        if (hasFullBorderActive) {
            // Bordered style: the field gets a full color2 border with left corners rounded, at
            // font size 14.
            text.setStyle("-fx-background-color: "+ color +";" +
                "	-fx-pref-height: "+preferedHeight+"px;" +
                "	-fx-min-height: "+preferedHeight+"px;" +
                "	-fx-max-height: "+preferedHeight+"px;" +"-fx-background-radius: 10 0 0 10;"+
                 "-fx-border-width: 1px 1px 1px 1px;" +
                 "-fx-border-color: "+ color2+" " + color2+ " "+ color2+ " "+ color2+";" +
                 "-fx-border-style: solid solid solid solid;"+
                 "-fx-border-radius: 10px 0px 0px 10px;" +
                 "-fx-text-fill: #ffffff;-fx-font-size:14px;-fx-font-family: 'Poppins';");
            
            // The button's left border is hidden, so the field's right border is the single
            // divider between them; its width equals preferedHeight, making it square.
            btn.setStyle("-fx-background-color: " + color + ";" +
                "	-fx-pref-height: "+preferedHeight+"px;" +
                "	-fx-min-height: "+preferedHeight+"px;" +
                "	-fx-max-height: "+preferedHeight+"px;" +
                "	-fx-pref-width: "+preferedHeight+"px;" +
                "-fx-font-size: 17;-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 1px 1px 1px 0px;" +
                "-fx-border-color: "+ color2+" " + color2+ " "+ color2+ " "+ "transparent" +";" +
                "-fx-border-style: solid solid solid hidden;" +
                "-fx-background-radius: 0 10 10 0;" + "-fx-border-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;"
            );
        } else {
            // Plain style: the field has no border, and the button alone draws a color2 line on
            // its left edge as the divider, at a fixed 26 px.
            text.setStyle("-fx-background-color: "+ color +";-fx-background-radius: 10 0 0 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size:13px;");
            btn.setStyle("-fx-background-color: " + color + ";" +
                "	-fx-pref-height: 26px;" +
                "	-fx-min-height: 26px;" +
                "	-fx-max-height: 26px;" +
                "	-fx-pref-width: 26px;" +
                "-fx-font-size: 16;-fx-padding: 0 0 0 0;" +
                "-fx-border-width: 0px 0px 0px 1px;" +
                "-fx-border-color: white white white "+ color2 +";" +
                "-fx-border-style: hidden hidden hidden solid;" +
                "-fx-background-radius: 0 10 10 0;"+
                "-fx-text-fill: #ffffff;"
            );
        }
        
        // Exact heights of 27 and 26 are applied after either style, whatever height the
        // constructor set.
        JavaFXUtils.setNodeExactHeight(text, 27);
        JavaFXUtils.setNodeExactHeight(btn, 26);
    }
    
    /**
     * Only sets the flag; call it before setColor.
     */
    public void setBorderActive() {
        this.hasFullBorderActive = true;
    }
}
