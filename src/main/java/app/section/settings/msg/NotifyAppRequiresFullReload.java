/*
 * Message with no data; its type alone signals that the whole application needs a reload.
 */
package app.section.settings.msg;

public class NotifyAppRequiresFullReload {

	public NotifyAppRequiresFullReload() {
	}
}
