/*
 * Names the transport of a mobile connection; the display names are used for log text and for
 * parsing.
 */
package app.core.connection.multiv2;

public enum ConnectionProtocol {

    UNKNOWN {
        @Override
        public String toString() {
            return "Unknown";
        }
    },
    WIFI {
        @Override
        public String toString()
        {
            return "Wifi";
        }
    },
    USB {
        @Override
        public String toString() {
            return "USB";
        }
    };

    /**
     * Compares case-insensitively against the display names, so "wifi" and "usb" both parse. Null
     * or any other text gives UNKNOWN rather than an exception.
     */
    public static ConnectionProtocol fromString(String protocolName)
    {
        if (WIFI.toString().equalsIgnoreCase(protocolName))
            return WIFI;
        else if (USB.toString().equalsIgnoreCase(protocolName))
            return USB;
        return UNKNOWN;
    }
}
