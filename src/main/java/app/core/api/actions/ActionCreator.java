/*
 * Collects an action description through chained setters and builds Java source text for a class
 * extending BaseAction. create appends the pieces in a fixed order: type constant, allowed-context
 * set, data key constants, constructor, layout method and the custom code strings. Data keys are
 * numbered by iterating the data field map, and the constructor iterates it the same way so that
 * KEY_n refers to the matching default value.
 */
package app.core.api.actions;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionCreator {
	
	/**
	 * Tag stored as the first element of each action line entry; the layout step renders only the
	 * lines whose tag it recognises.
	 */
	private static final int ACTION_LINE_TYPE_LABEL = 1;
	
	private String className = "";
	private String infoActionName = "";
	private String infoActionNameTranslationId = "";
	private String infoActionMenuName = "";
	private String infoActionMenuNameTranslationId = "";
	private String infoActionTypeId = "";
	private int infoActionColorIndex = 0;
	private int infoActionCategoryId = 0;
	private boolean isEvent = false;
	private boolean isEditable = false;
	private boolean hasOnHold = false;
	
	private ArrayList<Integer> allowedIn = new ArrayList<Integer>();
	private HashMap<String, String> dataFields = new HashMap<String, String>();	
	private ArrayList<String> customFunctions = new ArrayList<String>();
	/**
	 * Each entry is a list whose first element is the line type and whose remaining elements are
	 * that type's arguments, e.g. [1, translationId] for a label.
	 */
	private ArrayList<ArrayList<Object>> actionLineObjects = new ArrayList<ArrayList<Object>>();
	
	
	public ActionCreator setClassName(String className) {
		this.className = className;
		return this;
	}
	
	public ActionCreator setName(String name) {
		infoActionName = name;
		return this;
	}
	
	
	public ActionCreator setNameTranslationId(String name) {
		infoActionNameTranslationId = name;
		return this;
	}
	
	public ActionCreator setMenuName(String name) {
		infoActionMenuName = name;
		return this;
	}
	
	public ActionCreator setMenuNameTranslationId(String name) {
		infoActionMenuNameTranslationId = name;
		return this;
	}
	
	public ActionCreator setTypeId(String id) {
		infoActionTypeId = id;
		return this;
	}
	
	public ActionCreator setColorIndex(int index) {
		infoActionColorIndex = index;
		return this;
	}
	
	
	
	
	public ActionCreator setCategory(int id) {
		infoActionCategoryId = id;
		return this;
	}
	
	public ActionCreator setIsEvent(boolean isEvent) {
		this.isEvent = isEvent;
		return this;
	}
	
	public ActionCreator setIsEditable(boolean isEditable) {
		this.isEditable = isEditable;
		return this;
	}
		
	/**
	 * A duplicate key replaces the earlier default. The default is inserted into the generated
	 * code as written, so it must be a valid Java expression such as a quoted string.
	 */
	public ActionCreator addDataField(String key, String defaultValue) {
		dataFields.put(key, defaultValue);
		return this;
	}
	
	
	public ActionCreator addAllowedIn(int i) {
		allowedIn.add(i);
		return this;
	}	
	
	
	/**
	 * The code is appended unchanged near the end of the class body, followed by a newline.
	 */
	public ActionCreator addCustomFunction(String code) {
		customFunctions.add(code);
		return this;
	}	
	
	public ActionCreator addActionLabel(String translationId) {		
		ArrayList<Object> data = new ArrayList<Object>();
		data.add(ACTION_LINE_TYPE_LABEL);
		data.add(translationId);
		actionLineObjects.add(data);
		return this;
	}	
	
	
	public String create() {		
		StringBuilder s = new StringBuilder();
		s.append("public class " + className + " extends BaseAction {\n");
		s.append("public static String TYPE = \"" + infoActionTypeId + "\";");
		createAllowedIn(s);
		createDataKeys(s);
		createConstructor(s);
		createDoActionFunction(s);
		createLayoutFunction(s);
		createCustomFunctions(s);
		s.append("}");
		return s.toString();
	}
	
	private void createAllowedIn(StringBuilder s) {
		s.append("public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();\n");
		s.append("static {\n");
		for (Integer i : allowedIn) {
			s.append("IS_ALLOWED_IN.add(" + i +");");
		}
		s.append("}\n");
	}
	
	/**
	 * Keys are numbered from 1 in the map's iteration order; createConstructor repeats the same
	 * iteration, so the numbers line up as long as the map does not change in between.
	 */
	private void createDataKeys(StringBuilder s) {
		int cnt = 0;
		for(String key : dataFields.keySet()) {
			cnt++;
			s.append("private static final String KEY_" + cnt + " = \"" + key + "\";\n");
		}
	}
	
	private void createConstructor(StringBuilder s) {
		s.append("public " + className + "() {\n"); 
		s.append("setInfo(ACTION_TYPE, \"" + infoActionTypeId + "\");\n");
		// With a blank translation id the plain name is inserted as written and must already be a
		// Java expression; otherwise the name is looked up through Messages when the generated
		// code runs.
		if (infoActionNameTranslationId.isBlank()) {
			s.append("setInfo(NAME, " + infoActionName + ");\n");
		} else {
			s.append("setInfo(NAME, Messages.getString(\"" + infoActionNameTranslationId + "\"));\n");
		}
		 
		if (infoActionMenuNameTranslationId.isBlank()) {
			s.append("setInfo(MENU_NAME, " + infoActionMenuName + ");\n");
		} else {
			s.append("setInfo(MENU_NAME, Messages.getString(\"" + infoActionMenuNameTranslationId + "\"));\n");
		}
		s.append("setInfo(COLOR_INDEX, " + infoActionColorIndex + ");\n");
		s.append("setInfo(CATEGORY_ID," + infoActionCategoryId + ");\n");
		s.append("setInfo(IS_EVENT, ");
		s.append(isEvent ? "true" : "false");
		s.append(");\n");				
		s.append("setInfo(IS_EDITABLE, ");
		s.append(isEditable ? "true" : "false");
		s.append(");\n");
		int cnt = 0;
		for(String key : dataFields.keySet()) {
			cnt++;		
			s.append("addData(KEY_" + cnt +", " + dataFields.get(key) + ");");
		}
		s.append("}");
	}
	
	private void createDoActionFunction(StringBuilder s) {
	
	}
	
	private void createLayoutFunction(StringBuilder s) {
		s.append("@Override\n");
		s.append("public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {\n");
		s.append("InlineActionContainer container = new InlineActionContainer(this);\n");
		
		
		int cnt = 0;
		// cnt tracks the position so the first and last lines get the right section ends; entries
		// with an unknown type or no Integer tag produce nothing but are still counted.
		for(ArrayList<Object> objs : actionLineObjects) {
			int type = -1;
			
			if(objs.get(0) instanceof Integer) {
				type = (int) objs.get(0);
				
				switch(type) {
					case ACTION_LINE_TYPE_LABEL -> {
						layoutAddLabel(s, objs, (cnt == 0), (cnt == actionLineObjects.size() - 1));
					}
				}
			}
			cnt++;
		}
		
		s.append("return container;\n");
		
		
		
		s.append("}\n");
	}
	
	/**
	 * Picks the section from the position: a single line gets SECTION_FULL, the first START, the
	 * last END and the rest MIDDLE. Example with three labels: START, MIDDLE, END. An entry
	 * without a translation id produces nothing.
	 */
	private void layoutAddLabel(StringBuilder s, ArrayList<Object> objs, boolean isStart, boolean isLast) {
		if (objs.size() > 1) {
			String translationId = (String) objs.get(1);
			String section = "SECTION_MIDDLE";
			if(isStart && isLast) {
				section = "SECTION_FULL";				
			} else if(isStart) {
				section = "SECTION_START";
			} else if(isLast) {
				section = "SECTION_END";
			}
			s.append("container.addLabel(InlineActionContainer." + section + ", Messages.getString(\"" + translationId + "\"));");
		}
	}
	
	private void createCustomFunctions(StringBuilder s) {
		for (String customfunction : customFunctions) {
			s.append(customfunction + "\n");
		}
	}
}
