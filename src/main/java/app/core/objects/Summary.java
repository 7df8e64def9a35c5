/*
 * Holds the result of an operation: a success flag, a return code, a message, an extra flag and
 * one free-form string. Every setter except setStringData returns this, so calls chain, as in new
 * Summary().setSuccess(true).setReturnCode(1).
 */
package app.core.objects;

/**
 * This object describes the result of something.
 * Data points include: <br>
 * isSuccess, returnCode, returnMessage, <br>
 * isOption1, stringData <br>
 * 
 */
public class Summary {
	
	/**
	 * Until a setter runs, a Summary reads as a failure with code 0 and an empty message.
	 */
	private boolean isSuccess = false;
	private int returnCode = 0;
	private String returnMessage = "";
	private boolean isOption1 = false;
	
	private String stringData = ""; // this is a single string to pass around, especially handy when returning info from a utility class
	
	public boolean isSuccess() {
		return isSuccess;
	}
	public Summary setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
		return this;
	} 
	public int getReturnCode() {
		return returnCode;
	}
	public Summary setReturnCode(int returnCode) {
		this.returnCode = returnCode;
		return this;
	}
	public String getReturnMessage() {
		return returnMessage;
	}
	public Summary setReturnMessage(String returnMessage) {
		this.returnMessage = returnMessage;
		return this;
	}
	public boolean isOption1() {
		return isOption1;
	}
	public Summary setOption1(boolean isOption1) {
		this.isOption1 = isOption1;
		return this;
	}
	
	
	public String getStringData() {
		return stringData;
	}
	/**
	 * This setter returns void, so it cannot sit inside a chain.
	 */
	public void setStringData(String stringData) {
		this.stringData = stringData;
	}
}
