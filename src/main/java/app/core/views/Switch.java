/*
 * A two-state toggle drawn as a rounded HBox track holding a round white button as its knob.
 * Turning it on pushes the knob right with a left margin and swaps the track colour. invalidate()
 * rebuilds that look from currentState and follows every state change. A click on the track or on
 * the knob flips the state and then notifies the listener, while setState changes it without
 * notifying.
 */
package app.core.views;

import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class Switch extends HBox {
    
    private SwitchListener listener;
    
    public interface SwitchListener {
        public void onValueChanged(boolean currentState);
    }
    
    /**
     * CSS colour strings inserted as-is into the track style; borderColor is used for all four
     * sides.
     */
    private String backgroundColor, borderColor, activeColor;
    private Button stateButton;
    private boolean currentState;
    
    /**
     * Track size in pixels; the knob is a square of side height-3, so the defaults give a 40x20
     * track and a 17-pixel knob.
     */
    private int width = 40, height = 20;
   
    public Switch(SwitchListener listener) {
        this.listener = listener;
        this.backgroundColor = "#333333";
        this.borderColor = "#505050";
        this.activeColor = "#708090";
        init();
    }
    
    public Switch(SwitchListener listener, String borderColor, String backgroundColor, String activeColor) {
        this.listener = listener;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.activeColor = activeColor;
        init();
    }
    
    public Switch(SwitchListener listener, String borderColor, String backgroundColor, String activeColor, int width, int height) {
        this.listener = listener;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        this.activeColor = activeColor;
        
        this.width = width;
        this.height = height;
        init();
    }
    
    public void setListener(SwitchListener listener) {
        this.listener = listener;
    }
    
    private void init() {
        JavaFXUtils.setControlSize(this, width, height);
        stateButton = new Button();
        // The knob handles its own action, flipping the state and notifying just like the track
        // click below.
        stateButton.setOnAction((event) -> {
            switchValue();
            if (listener != null) {
                listener.onValueChanged(currentState);
            }
        });
        // Knob radius is half its side, truncated: height 20 gives side 17 and radius 8.
        JavaFXUtils.setControlSize(stateButton, height - 3, height - 3);
        stateButton.setStyle("-fx-background-color: white;"
                +"-fx-background-radius: "+ (int)((height - 3)*0.5f) +"");
        getChildren().add(stateButton);
        
        setOnMouseClicked((MouseEvent me) -> {
            switchValue();
            if (listener != null) {
                listener.onValueChanged(currentState);
            }
        });
        // Applies the initial off look, since currentState starts false.
        invalidate();
    }
    
    private void switchValue() {
        currentState = !currentState;
        invalidate();
    }
    
    /**
     * Unlike clicks, this sets the state without calling the listener.
     */
    public void setState(boolean newState) {
        currentState = newState;
        invalidate();
    }
    
    private void invalidate() {
        String bgColor = currentState? activeColor: backgroundColor;
        
        // Half the height rounds both ends of the track: height 20 gives radius 10.
        int radius = (int)(height*0.5f);
                
        setStyle("-fx-background-color: "+ bgColor +";"+
                "-fx-border-width: 1px 1px 1px 1px;" +
                "-fx-border-color: "+ borderColor+" " + borderColor+ " "+ borderColor+ " "+ borderColor+";" +
                "-fx-border-style: solid solid solid solid;"+
                "-fx-border-radius: "+radius+" "+radius+" "+radius+" "+radius+";" +
                "-fx-background-radius: "+radius+" "+radius+" "+radius+" "+radius+";" +
                "-fx-text-fill: #ffffff;");
        
        if (currentState) {
            // The on position pushes the knob right by width-height, 40-20 = 20 pixels with the
            // defaults.
            HBox.setMargin(stateButton, new Insets(0,0,0,width-height));
        } else {
            HBox.setMargin(stateButton, new Insets(0,0,0, 0));
        }
    }
    
    public boolean getState() {
        return currentState;
    }
    
    /**
     * The tooltip goes on the knob only.
     */
    public void setTooltip(Tooltip tooltip) {
        stateButton.setTooltip(tooltip);
    }
    
}
