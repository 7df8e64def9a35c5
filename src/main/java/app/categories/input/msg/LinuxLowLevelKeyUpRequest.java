/*
 * Immutable key-up request holding a byte key value, a key name and an int type; the constructor
 * sets all three, and only getters follow.
 */
package app.categories.input.msg;

public class LinuxLowLevelKeyUpRequest {
	private byte keyValue;
	private String keyName;
	private int type;
	/**
	 * Values are stored as given, so a null name is kept as null.
	 */
	public LinuxLowLevelKeyUpRequest(byte keyVal, String name, int type)
	{
		this.keyValue = keyVal;
		this.keyName=name;
		this.type=type;
	}
	public byte getKeyValue() {
		return keyValue;
	}
	public String getKeyName() {
		return keyName;
	}
	public int getType() {
		return type;
	}
	
	

}
