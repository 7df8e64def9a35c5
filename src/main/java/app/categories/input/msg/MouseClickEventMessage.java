/*
 * Describes a mouse click with target coordinates, a button number, a flag for using the current
 * mouse location, and four modifier flags. Every field has a setter, so a message can be changed
 * after it is built. Nothing here checks the coordinates or the button number against any range.
 */
package app.categories.input.msg;

public class MouseClickEventMessage {

	private int newX;
	private int newY;
	private int mousebutton;
	/**
	 * Kept apart from newX and newY: setting it never clears or adjusts the stored coordinates.
	 */
	private boolean useCurrentMouseLocation;
	private boolean useAlt =false;
	private boolean useShift =false;
	private boolean useCtrl =false;
	private boolean useMeta =false;
	/**
	 * Short form: all modifier flags stay false.
	 */
	public MouseClickEventMessage(int x, int y, int mousebutton, boolean useMouseLocation)
	{
		this.newX=x;
		this.newY=y;
		this.mousebutton=mousebutton;
		this.useCurrentMouseLocation=useMouseLocation;
	}
	/**
	 * Modifier arguments come in the order Alt, Ctrl, Shift, Meta, not the field order. For
	 * example, passing (10, 20, 1, false, false, true, false, false) sets only useShift.
	 */
	public MouseClickEventMessage(int x, int y, int mousebutton, boolean useMouseLocation, boolean isModifierAltEnabled,boolean isModifierCtrlEnabled,boolean isModifierShiftEnabled,boolean isModifierMetaEnabled)
	{
		this.newX=x;
		this.newY=y;
		this.mousebutton=mousebutton;
		this.useCurrentMouseLocation=useMouseLocation;
		this.useAlt=isModifierAltEnabled;
		this.useShift=isModifierShiftEnabled;
		this.useCtrl=isModifierCtrlEnabled;
		this.useMeta=isModifierMetaEnabled;
	}
	
	
	
	public boolean isUseCurrentMouseLocation() {
		return useCurrentMouseLocation;
	}
	
	public int getNewX() {
		return newX;
	}
	public void setNewX(int newX) {
		this.newX = newX;
	}
	public int getNewY() {
		return newY;
	}
	public void setNewY(int newY) {
		this.newY = newY;
	}
	public int getMousebutton() {
		return mousebutton;
	}
	public void setMousebutton(int mousebutton) {
		this.mousebutton = mousebutton;
	}
	public void setUseCurrentMouseLocation(boolean useCurrentMouseLocation) {
		this.useCurrentMouseLocation = useCurrentMouseLocation;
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
