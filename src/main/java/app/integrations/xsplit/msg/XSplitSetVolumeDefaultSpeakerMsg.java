/*
 * Asks the connection thread to set the volume of XSplit's default speaker, 0 to 100.
 */
package app.integrations.xsplit.msg;

public class XSplitSetVolumeDefaultSpeakerMsg {
    private int volume;

    public XSplitSetVolumeDefaultSpeakerMsg(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }
}
