package app.core.objects;

/**
 * Pairs a button's JSON text with its grid location. Both are stored as given, with no copy, so
 * changes made to the GridLocation elsewhere show here.
 */
public class MultiSelectItem {
    private String buttonJson;
    private GridLocation location;

    public MultiSelectItem(String json, GridLocation loc) {
        buttonJson = json;
        location = loc;
    }

    public String getButtonJson() {
        return buttonJson;
    }

    public void setButtonJson(String buttonJson) {
        this.buttonJson = buttonJson;
    }

    public GridLocation getLocation() {
        return location;
    }

    public void setLocation(GridLocation location) {
        this.location = location;
    }
}
