/*
 * Describes a key press as a keypress sequence string, a press duration and four modifier flags.
 * Both constructors fix the sequence and duration, which have no setters. The modifier flags can
 * still be changed through their setters after construction.
 */
package app.categories.input.msg;

public class MacLowLevelKeyPressRequest {
	private String keypressSequence="";
	private int pressDuration=100;
	private boolean useAlt =false;
	private boolean useShift =false;
	private boolean useCtrl =false;
	private boolean useMeta =false;
	/**
	 * Short form: all four modifier flags stay false.
	 */
	public MacLowLevelKeyPressRequest(String keypressSequence, int pressDuration)
	{
		this.keypressSequence=keypressSequence;
		this.pressDuration =pressDuration;
		
	}
	/**
	 * Modifier arguments come in the order Alt, Ctrl, Shift, Meta, which differs from the field
	 * order. For example, passing (seq, 50, false, true, false, false) enables only Ctrl.
	 */
	public MacLowLevelKeyPressRequest(String keypressSequence, int pressDuration, boolean isModifierAltEnabled, boolean isModifierCtrlEnabled, boolean isModifierShiftEnabled, boolean isModifierMetaEnabled)
	{
		this.keypressSequence=keypressSequence;
		this.pressDuration =pressDuration;
		this.useAlt=isModifierAltEnabled;
		this.useShift=isModifierShiftEnabled;
		this.useCtrl=isModifierCtrlEnabled;
		this.useMeta=isModifierMetaEnabled;
	}
	public String getKeypressSequence() {
		return keypressSequence;
	}
	public int getPressDuration() {
		return pressDuration;
	}
	public boolean isUseAlt() {
		return useAlt;
	}
	public void setUseAlt(boolean useAlt) {
		this.useAlt = useAlt;
	}
	public boolean isUseShift() {
		return useShift;
	}
	public void setUseShift(boolean useShift) {
		this.useShift = useShift;
	}
	public boolean isUseCtrl() {
		return useCtrl;
	}
	public void setUseCtrl(boolean useCtrl) {
		this.useCtrl = useCtrl;
	}
	public boolean isUseMeta() {
		return useMeta;
	}
	public void setUseMeta(boolean useMeta) {
		this.useMeta = useMeta;
	}

}
