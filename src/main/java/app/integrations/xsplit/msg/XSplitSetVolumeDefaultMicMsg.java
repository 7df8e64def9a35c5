/*
 * Asks the connection thread to set the volume of XSplit's default microphone.
 */
package app.integrations.xsplit.msg;

public class XSplitSetVolumeDefaultMicMsg {
    private int volume;

    public XSplitSetVolumeDefaultMicMsg(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }
}
