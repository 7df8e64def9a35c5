/*
 * Pairs a multi-line TextArea with a "+" button that opens a menu of dynamic variables and inserts
 * the chosen variable's code at the caret. fit() sizes the area to its content by measuring the
 * text in the area's font with a throwaway Text node. It then sets exact width and height on the
 * area and exact height on this container. fit() runs after every programmatic text change,
 * insertion and restyle. setColor starts the styling pass in update(), which also applies the font
 * choice.
 */
package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TextArea;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class TextAreaWithTag extends HBox {
    private TextArea text = new TextArea();
    private Button btn = new Button("+");
    private String color = "#aa4466";
    private String color2 = "#aa6688";
    /**
     * Height from the last fit(), never below 27; getCalculatedHeight truncates it to int.
     */
    private double calculatedHeight = 36.0;
    /**
     * Read only in update(), so setFixedSizedFont takes effect at the next setColor.
     */
    private boolean useFixedSizedFont = false;
    /**
     * Passed to createStateContextMenu when the insertion menu is built.
     */
    private boolean allowLocalStatesAndValues = true;
    /**
     * Once disableVerticalScrollBar has run, each fit() hides the scroll bars again.
     */
    private boolean shouldShowScrollBar = true;
    
    public TextAreaWithTag(boolean allowLocalStatesAndValues) {
        this.allowLocalStatesAndValues = allowLocalStatesAndValues;
        init();
    }
    
    public TextAreaWithTag() {
        init();
    }
    
    private void init() {
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                // The menu is rebuilt on every press, with local state groups looked up for this
                // control.
                ArrayList<DynamicGroup> localEventsGroup = Tools.getPluginEventLocalStatesMenus(TextAreaWithTag.this);
                ContextMenu popup = DynamicTextCollection.createStateContextMenu(localEventsGroup, new DynamicVar.TagOptionListener() {
                    @Override
                    public void onClickedOption(DynamicVar clickedStateOption) {
                            // The code is spliced in at the caret: text "ab" with the caret at 1
                            // becomes "a" + code + "b". The whole text is then replaced and the
                            // area resized.
                            int location = text.getCaretPosition();
                            String currentValue = text.getText();
                            currentValue = currentValue.substring(0,location)+clickedStateOption.getCode() + currentValue.substring(location,currentValue.length());
                            
                            text.setText(currentValue);
                            fit();
                    }
                }, allowLocalStatesAndValues);
                
                // Shown at the screen pointer position read through AWT, owned by the button's
                // window.
                popup.show(btn.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
            }
        });
        
        // Consuming the request suppresses the area's default context menu.
        text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        
        this.getChildren().addAll(text, btn);
        fit();
    }
    
    public TextArea getTextAreaPart() {
        return text;
    }
    
    public String getFormattedText() {
        return "";
    }
    
    
    public void fit() {
        // A detached Text node in the area's font measures the content; it is never added to the
        // scene.
        Text text = new Text(this.text.getText());
        text.setFont(this.text.getFont());
        // Width is the measured text width plus horizontal padding plus 50 pixels of slack,
        // truncated to int.
        double width = text.getLayoutBounds().getWidth() + this.text.getPadding().getLeft() + this.text.getPadding().getRight() + 50;
        JavaFXUtils.setNodeExactWidth(this.text, (int)width);
        
        // Lines are counted by splitting on any newline style; split drops trailing empty pieces,
        // so "a\n" and "" both count as 1.
        int lines = this.text.getText().split("\r\n|\r|\n").length;
        // Height is the measured text height plus vertical padding plus one pixel per line plus
        // 10, raised to 27 if smaller; area and container then get the same exact height.
        this.calculatedHeight = text.getLayoutBounds().getHeight() + this.text.getPadding().getTop() + this.text.getPadding().getBottom() + (1.0 * lines) + 10.0;
        
        if (this.calculatedHeight < 27) {
            this.calculatedHeight = 27;
        }
        
        JavaFXUtils.setNodeExactHeight(this.text, (int)this.calculatedHeight);
        JavaFXUtils.setNodeExactHeight(this,(int) this.calculatedHeight);
        
        this.text.positionCaret(this.text.getCaretPosition());
        
        if (!shouldShowScrollBar) {
            this.disableVerticalScrollBar();
        }
    }

    public void setText(String value) {
        text.setText(value);
        fit();
    }
    
    public void setColor(String hexColor, String hexColor2) {
        color = hexColor;
        color2 = hexColor2;
        update();
    }
    
    private void update() {
        text.getStyleClass().add("InlineTextarea");
        if (useFixedSizedFont) {
            text.setFont(new Font("Monospaced", 13));
        } else {
            text.setFont(new Font("Roboto Regular", 13));
        }
        text.setStyle("text-area-background: "+ color +";");
        // The button takes color as its background and color2 as a left divider line, with right
        // corners rounded to close off the area.
        btn.setStyle("-fx-background-color: " + color + ";" +
            "	-fx-pref-height: 26px;" +
            "	-fx-min-height: 26px;" +
            "	-fx-max-height: 26px;" +
            "	-fx-pref-width: 26px;" +
            "-fx-padding: 0 0 0 0;" +
            "-fx-border-width: 0px 0px 0px 1px;" +
            "-fx-border-color: white white white "+ color2 +";" +
            "-fx-border-style: hidden hidden hidden solid;" +
            "-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;"
        );
        
        // Area 27 and button 26 are set first, but the fit() that follows resets the area height
        // from its content.
        JavaFXUtils.setNodeExactHeight(text, 27);
        JavaFXUtils.setNodeExactHeight(btn, 26);
        fit();
    }
    
    public int getCalculatedHeight() {
        return (int)this.calculatedHeight;
    }
    
    /**
     * Estimate without a control: it uses the default Text font and no padding and has no 27
     * minimum, so it can differ from getCalculatedHeight for the same text.
     */
    public static int getApproximationOfHeight(String value) {
        Text text = new Text(value);
        int lines = value.split("\r\n|\r|\n").length;
        return (int)(text.getLayoutBounds().getHeight() + (1.0 * lines) + 10.0);
    }

    /**
     * Only sets the flag; see useFixedSizedFont.
     */
    public void setFixedSizedFont() {
        useFixedSizedFont = true;
    }
    
    public void disableVerticalScrollBar() {
        shouldShowScrollBar = false;
        // lookupAll finds scroll bars only once the area's skin exists, so an early call may find
        // none; shouldShowScrollBar makes later fit() calls try again.
        for (Node n : text.lookupAll(".scroll-bar")) {
            ScrollBar sb = (ScrollBar) n;
            sb.setDisable(true);
            sb.setManaged(true);
            sb.setVisible(false);
            sb.setOpacity(0);
            sb.setMaxWidth(0);
            sb.setMaxHeight(0);
        }
    }
    
}
