/*
 * Describes one selectable dynamic text entry: an id, a display name, a code, an optional parent
 * group and a list of choices. Entries sort by display name, and toDynamicVar copies only the id,
 * code and name into a DynamicVar.
 */
package app.core.dynamictext;

import app.core.dynamicvar.DynamicVar;

import java.util.ArrayList;

public class DynamicText implements Comparable<DynamicText> {
	private String id;
	private String code;
	private String prettyName;
	private String parentGroup;
	/**
	 * Owned list: setChoices copies into it, but getChoices hands out this same list, so edits by
	 * callers change the entry.
	 */
	private ArrayList<String> options = new ArrayList<>();
	
	public DynamicText(String id, String prettyName, String code) {
		this.id=id;
		this.prettyName=prettyName;
		this.code=code;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id=id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPrettyName() {
		return prettyName;
	}
	
	public void setPrettyName(String prettyName) {
		this.prettyName=prettyName;
	}

	public DynamicVar toDynamicVar() {
		return new DynamicVar.Builder().id(this.id).code(this.code).name(this.prettyName).build();
	}

	/**
	 * Compares by display name ignoring case, so "abc" and "ABC" are equal; a null name throws.
	 */
	@Override
	public int compareTo(DynamicText otherDynamixText) {
		return this.prettyName.compareToIgnoreCase(otherDynamixText.getPrettyName());
	}
	
	public void setParentGroup(String group) {
		this.parentGroup=group;
	}
	
	public String getParentGroup() {
		return this.parentGroup;
	}
	
	public void setChoices(ArrayList<String> options) {
		this.options.clear();
		this.options.addAll(options);
	}

	public ArrayList<String> getChoices(){
		return this.options;
	}
}
