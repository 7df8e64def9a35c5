/*
 * Rate-limits AppleScript commands to one per 100 ms: each new command replaces the pending one,
 * and the calling thread polls every 10 ms until the interval has passed.
 */
package app.os.macos;

import app.utils.Tools;

public class AudioVolumeThrottle {

	private long lastTime = System.currentTimeMillis();
	private String nextCommand = "";

	public void addCommand(String command) {
		this.nextCommand = command;
		tryDoingCommand();
	}

	private void tryDoingCommand() {
		if (!this.nextCommand.isBlank()) {
			// check if time diff is larger than 100
			long now = System.currentTimeMillis();
			if (now - lastTime > 100) {
				String command = this.nextCommand;
				AppleFunctions.runAppleScript(command);
				this.nextCommand = "";
				lastTime = now;
			}else{
				Tools.sleep(10);
				tryDoingCommand();
			}
		}
	}
}
