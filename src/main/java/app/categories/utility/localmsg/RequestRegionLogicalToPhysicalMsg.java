/*
 * Holds three strings, an id, a function key and a data string, in a plain mutable carrier with
 * getters, setters and no validation.
 */
package app.categories.utility.localmsg;

public class RequestRegionLogicalToPhysicalMsg {


	private String id = "";
	private String functionKey = "";
	private String dataString = "";


	/**
	 * The uuid argument is stored as id. Passing null arguments replaces the empty-string defaults
	 * with null.
	 */
	public RequestRegionLogicalToPhysicalMsg(String uuid, String functionKey, String dataString) {
		this.id = uuid;
		this.functionKey = functionKey;
		this.dataString = dataString;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFunctionKey() {
		return functionKey;
	}

	public void setFunctionKey(String functionKey) {
		this.functionKey = functionKey;
	}

	public String getDataString() {
		return dataString;
	}

	public void setDataString(String dataString) {
		this.dataString = dataString;
	}

	
}
