/*
 * Carries a request to watch a file for a page path, with an optional event name and a temporary
 * flag that defaults to true. getFile resolves states on every call with null local states, so it
 * returns the path as the state values stand when read.
 */
package app.categories.fileio.msg;

import app.section.events.GlobalEventModel;
import app.utils.StateStore;

public class AddFileWatcherMsg {

	private String file;
	private boolean isTemporary = true;
	private String pagepath;
	private String eventName = "";
	
	public AddFileWatcherMsg(String pagepath, String file) {
		
		this.file = file;
		this.pagepath = pagepath;
	}
	
	/**
	 * eventmodel must be non-null, since its name is read here; the two-argument form leaves
	 * eventName empty.
	 */
	public AddFileWatcherMsg(String pagepath, String file, boolean isTemporary, GlobalEventModel eventmodel) {
		
		this.file = file;
		this.isTemporary = isTemporary;
		this.pagepath = pagepath;
		this.eventName = eventmodel.getName();
	}

	public String getFile() {

		return StateStore.formatWithStateReplacement(file, null);
	}

	public void setFile(String file) {

		this.file = file;
	}

	public boolean isTemporary() {

		return isTemporary;
	}

	public void setTemporary(boolean isTemporary) {

		this.isTemporary = isTemporary;
	}

	public String getPagepath() {
	
		return pagepath;
	}

	public void setPagepath(String pagepath) {
	
		this.pagepath = pagepath;
	}

	public String getEventName() {
	
		return eventName;
	}
}
