/*
 * Pairs the id and type of one data field of a plug-in action with the input control the edit
 * dialog built for it, so the entered value can be read back from the control when saving.
 */
package app.sdk;

import javafx.scene.Node;

public class PluginDataEntity {

    private String id;
    private String type;
    private Node control;

    public static PluginDataEntity create(String id, String type, Node control) {
        PluginDataEntity entity = new PluginDataEntity();
        entity.id = id;
        entity.type = type;
        entity.control = control;
        return entity;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Node getControl() {
        return control;
    }
}
