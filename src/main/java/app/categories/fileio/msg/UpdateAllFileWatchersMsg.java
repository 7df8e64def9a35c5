/*
 * Fieldless message; its class alone is the signal it carries.
 */
package app.categories.fileio.msg;

public class UpdateAllFileWatchersMsg {

	public UpdateAllFileWatchersMsg() {
		// Do nothing
	}
}
