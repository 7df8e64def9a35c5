/*
 * Holds the action infos and the category ids to show together for one list. The constructor
 * stores the given lists themselves and replaces the empty defaults, so later changes the caller
 * makes to those lists show here, and null arguments stay null.
 */
package app.core.api;

import app.core.api.actions.ActionInfo;

import java.util.ArrayList;

public class CategoryActionListData {

	private ArrayList<ActionInfo> actions = new ArrayList<>();
	private ArrayList<Integer> categoriesToShow = new ArrayList<>();

	public CategoryActionListData(ArrayList<Integer> cats, ArrayList<ActionInfo> actions) {
		this.actions = actions;
		this.categoriesToShow = cats;
	}

	public ArrayList<ActionInfo> getActions() {
		return actions;
	}

	public void setActions(ArrayList<ActionInfo> actions) {
		this.actions = actions;
	}

	public ArrayList<Integer> getCategoriesToShow() {
		return categoriesToShow;
	}

	public void setCategoriesToShow(ArrayList<Integer> categoriesToShow) {
		this.categoriesToShow = categoriesToShow;
	}

}
