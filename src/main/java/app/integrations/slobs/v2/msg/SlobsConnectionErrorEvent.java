/*
 * Wraps a connection exception; the constructor goes through the public setter, so handlers may
 * replace it later.
 */
package app.integrations.slobs.v2.msg;

public class SlobsConnectionErrorEvent {
    private Exception error;

    public SlobsConnectionErrorEvent(Exception e) {
        setError(e);
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }


}
