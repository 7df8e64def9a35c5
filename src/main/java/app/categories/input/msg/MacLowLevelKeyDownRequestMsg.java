/*
 * Carries a single keypress sequence string, set by the constructor and read back only through its
 * getter.
 */
package app.categories.input.msg;

public class MacLowLevelKeyDownRequestMsg {
	private String keypressSequence="";
	public MacLowLevelKeyDownRequestMsg(String keypressSequence)
	{
		this.keypressSequence=keypressSequence;
	}
	public String getKeypressSequence() {
		return keypressSequence;
	}

}
