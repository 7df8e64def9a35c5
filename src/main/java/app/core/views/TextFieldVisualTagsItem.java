/*
 * Holds an empty HBox exposed as a Node, next to constants for text and tag item types.
 */
package app.core.views;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

public class TextFieldVisualTagsItem {
    public static final int TYPE_TEXT = 1, TYPE_TAG = 2;
    private HBox container = new HBox();
    
    
    public Node getControl() {
        return container;
    }
    
}
