/*
 * Pairs a connection name with a chosen page and records whether that name is matched as a device
 * name or as an instance name. MultiConnectionManager keeps a list of these objects and looks
 * pages up by name in them. The int constructor maps a stored numeric type to the enum, and
 * getMenuText builds the localized label for the entry.
 */
package app.core.connection.multiv2;

import app.frames.Messages;

public class ConnectionDefaultPage {
    public enum DefaultPageConnectionType
    {
        CONNECTION_WITH_DEVICENAME,
        CONNECTION_WITH_INSTANCENAME
    }

    @Override
    public String toString() {
        return "( ConnectionDefaultPage - [Name: "+id+"] [Page: "+selectedPage+"] )";
    }

    private DefaultPageConnectionType type = DefaultPageConnectionType.CONNECTION_WITH_DEVICENAME;
    private String id = "";
    private String selectedPage = "";

    public ConnectionDefaultPage(String name, DefaultPageConnectionType type, String page)
    {
        this.selectedPage = page;
        this.id = name;
        this.type = type;
    }

    /**
     * Only 1 maps to instance-name matching; every other value, including 0 or any out-of-range
     * number, falls back to device-name matching.
     */
    public ConnectionDefaultPage(String name, int type, String page) {
        this.selectedPage = page;
        this.id = name;
        this.type = type == 1?DefaultPageConnectionType.CONNECTION_WITH_INSTANCENAME:DefaultPageConnectionType.CONNECTION_WITH_DEVICENAME;
    }
    public DefaultPageConnectionType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getSelectedPage() {
        return selectedPage;
    }

    public void setType(DefaultPageConnectionType type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelectedPage(String selectedPage) {
        this.selectedPage = selectedPage;
    }

    /**
     * For example, id "Tablet" with the device type gives the localized device prefix followed by
     * " -> Tablet".
     */
    public String getMenuText() {
        if (type == DefaultPageConnectionType.CONNECTION_WITH_DEVICENAME)
        {
            return Messages.getString("DefaultPage.prefix_label_for_device") + " -> " + id;
        }else
        {
            return Messages.getString("DefaultPage.prefix_label_for_instance_name") + " -> " + id;
        }
    }
}
