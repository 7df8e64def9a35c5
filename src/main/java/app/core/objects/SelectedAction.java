/*
 * Pairs an action's JSON text with an index. compareTo orders by index, ascending, so sorting a
 * list of these puts them in index order whatever order they were added in.
 */
package app.core.objects;

public class SelectedAction implements Comparable<SelectedAction> {

	private int index;
	private String actionJson;
	
	public SelectedAction(int index, String json) {
		this.index = index;
		this.actionJson = json;
	}
	
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	
	public String getActionJson() {
		return actionJson;
	}
	public void setActionJson(String actionJson) {
		this.actionJson = actionJson;
	}
	
	@Override
	public int compareTo(SelectedAction o) {
		return Integer.compare(this.getIndex(), o.getIndex());
	}

}
