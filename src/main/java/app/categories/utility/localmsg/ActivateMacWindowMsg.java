/*
 * Asks the macOS services to bring the window of one process (application) to the front. Only the
 * process name is carried.
 */
package app.categories.utility.localmsg;

public class ActivateMacWindowMsg {

	private String process = "";

	public ActivateMacWindowMsg(String process) {
		this.process = process;
	}

	public String getProcess() {
		return process;
	}

}
