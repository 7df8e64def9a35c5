/*
 * Labels the kinds of action lists, each with a display name and an int key; the keys run 0 to 8
 * and match declaration order.
 */
package app.core.enums;

public enum ActionListVariant {

	FOR_BUTTON_PRESSED("For Button Pressing",0),
	FOR_BUTTON_EVENT("For Button Events",1),
	FOR_BUTTON_ONHOLD("For Button OnHold",2),
	FOR_GLOBAL_EVENT_TRIGGER("For Global Event Triggering",3),
	FOR_FLOWS("For Flows",4),
	FOR_GLOBAL_EVENT_RUNS("For Global Event flows",5),
	FOR_RANGE_CONNECTORS("For Range Connectors",6),
	FOR_DIAL_CONNECTOR("For Dial Connectors",7),
	FOR_DIAL_ON_CHANGE("For Dial On Changed",8);
	
	private final String name;
	private final int key;
	
	private ActionListVariant(String name, int key){
		this.name = name;
		this.key = key;
	}
	
	public String getName(){
		return this.name;
	}
	
	public int getKey(){
		return this.key;
	}
	
	/**
	 * Any key outside 0 to 8 falls back to FOR_BUTTON_PRESSED rather than returning null.
	 */
	public static ActionListVariant fromKey(int key){
		for(ActionListVariant a : values()){
			if(a.getKey() == key){
				
				return a;
			}
		}
		return FOR_BUTTON_PRESSED;
	}
	
	
	
}
