/*
 * Carries a single keypress sequence string, set by the constructor and read back only through its
 * getter.
 */
package app.categories.input.msg;

public class MacLowLevelKeyUpRequestMsg {
	private String keypressSequence="";
	public MacLowLevelKeyUpRequestMsg(String keypressSequence)
	{
		this.keypressSequence=keypressSequence;
	}
	public String getKeypressSequence() {
		return keypressSequence;
	}

}
