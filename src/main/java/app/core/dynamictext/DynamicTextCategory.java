/*
 * Named group of DynamicText entries; the "Unknown Category" default is always overwritten by the
 * constructor.
 */
package app.core.dynamictext;

import java.util.ArrayList;

public class DynamicTextCategory {
	
	private ArrayList<DynamicText> dynamicTexts = new ArrayList<>();
	private String name="Unknown Category";
	
	
	public DynamicTextCategory(String name) {
		this.name=name;
		
	}
	
	/**
	 * Silently drops the entry if setDynamicTexts was given null.
	 */
	public void add(DynamicText dynamicText) {
		if (dynamicTexts!=null)
			dynamicTexts.add(dynamicText);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<DynamicText> getDynamicTexts() {
		return dynamicTexts;
	}

	public void setDynamicTexts(ArrayList<DynamicText> dynamicTexts) {
		this.dynamicTexts = dynamicTexts;
	}
}
