/*
 * Trigger message carrying a changed file. The constructor tags it with OnFileChangesEvent.TYPE,
 * whose evaluate matches the file's absolute path.
 */
package app.categories.fileio.msg;

import app.categories.fileio.events.OnFileChangesEvent;
import app.core.api.events.BaseEventMsg;

import java.io.File;

public class FileChangedMsg extends BaseEventMsg {

	private File file;
	
	public FileChangedMsg(File file) {
		this.file = file;
		setEventType(OnFileChangesEvent.TYPE);
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
