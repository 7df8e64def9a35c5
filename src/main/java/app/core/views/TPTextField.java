/*
 * A JavaFX TextField preset with white text, a thin grey border and a dark background; forceWidht
 * pins preferred, minimum and maximum width to one value.
 */
package app.core.views;

import javafx.scene.control.TextField;

public class TPTextField extends TextField {
    
    public TPTextField() {
        super();
        setDefaultTheme();
    }
    
    public void forceWidht(int width) {
        setPrefWidth(width);
        setMinWidth(width);
        setMaxWidth(width);
    }
    
    private void setDefaultTheme() {
        setStyle("-fx-text-fill: #ffffff;"
            + "-fx-border-width: 1px;"
            + "-fx-border-color: #666666;"
            + "-fx-background-color: #2a2a2a;");
    }
}
