/*
 * Carries the MobileConnection passed in, unchanged; the getter returns it exactly as given, null
 * included.
 */
package app.core.localevents;

import app.core.connection.multiv2.MobileConnection;

public class ShowMessageNeedMobileUpdateEvent {
    private MobileConnection m = null;
    public ShowMessageNeedMobileUpdateEvent(MobileConnection mcon) {
        m = mcon;
    }

    public MobileConnection getMobileConnection() {
        return m;
    }
}
