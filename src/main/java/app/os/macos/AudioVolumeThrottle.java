/*
 * Rate-limits AppleScript commands to one per 100 ms: each new command replaces the pending one,
 * and the calling thread polls every 10 ms until the interval has passed.
 */
package app.os.macos;

import app.utils.Tools;

public class AudioVolumeThrottle {

	private long lastTime = System.currentTimeMillis();
	private volatile String nextCommand = "";

	public void addCommand(String command) {
		synchronized (this) {
			this.nextCommand = command;
		}
		tryDoingCommand();
	}

	private void tryDoingCommand() {
		if (!this.nextCommand.isBlank()) {
			// check if time diff is larger than 100
			long now = System.currentTimeMillis();
			String command = null;
			synchronized (this) {
				if (!this.nextCommand.isBlank() && now - lastTime > 100) {
					command = this.nextCommand;
					this.nextCommand = "";
					lastTime = now;
				}
			}
			if (command != null) {
				AppleFunctions.runAppleScript(command);
			}else{
				Tools.sleep(10);
				tryDoingCommand();
			}
		}
	}
}
