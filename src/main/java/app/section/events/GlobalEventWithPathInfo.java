/*
 * Pairs an event with the slash-joined folder path that EventStructureModel.getEventWithIdAndPath
 * found it under.
 */
package app.section.events;

public class GlobalEventWithPathInfo {
	public final GlobalEventModel event;
    public final String path;

    public GlobalEventWithPathInfo(GlobalEventModel event, String path) {
        this.event = event;
        this.path = path;
    }

	public GlobalEventModel getEvent() {
		return event;
	}

	public String getPath() {
		return path;
	}
}
