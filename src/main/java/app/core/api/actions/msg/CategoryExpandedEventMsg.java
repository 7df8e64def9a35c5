/*
 * Posted when a node of the action picker is expanded or collapsed: the level (0 a collection
 * node, 1 a category) and whether it is now expanded.
 */
package app.core.api.actions.msg;

public class CategoryExpandedEventMsg {

	private int level;
	private boolean expanded;

	public CategoryExpandedEventMsg(int level, boolean expanded) {
		this.level = level;
		this.expanded = expanded;
	}

	public int getLevel() {
		return level;
	}

	public boolean isExpanded() {
		return expanded;
	}
}
