/*
 * Carries one search hit: what kind of reference was found, in which entity, and where it
 * originates, with an optional page path and grid location. The get...TypeString methods turn the
 * int codes into localized labels through Messages. Codes they do not cover return the literal
 * "Unknown".
 */
package app.core.objects;

import app.frames.Messages;

public class FindResult {
	
	/**
	 * These are findType codes; getFindTypeString maps only 1 and 2, so TYPE_FLOW_ID_USED shows as
	 * Unknown.
	 */
	public static final int TYPE_VALUE_CODE_USED = 1; 
	public static final int TYPE_VALUE_ID_USED   = 2;
	public static final int TYPE_FLOW_ID_USED    = 3;
	
	public static final int ENTITY_ACTION        = 1;
	public static final int ENTITY_EVENT         = 2;
	public static final int ENTITY_BUTTON        = 3;
	public static final int ENTITY_PAGE          = 4;
	
	public static final int ORIGIN_TYPE_PAGE          = 1;
	public static final int ORIGIN_TYPE_FLOW          = 2;
	public static final int ORIGIN_TYPE_GLOBAL_EVENT  = 3;
	
	private int originType;
	private String originName;
	private String pageName = "";
	private String entityName = "";
	/**
	 * A new result starts with entityId -1 and entityIdString "-1"; the two setters are
	 * independent, and nothing keeps the values in step.
	 */
	private int entityId = -1;
	private String entityIdString = "-1";
	private int entityType = 0;
	/**
	 * Null until one of the setGridLocation overloads is called.
	 */
	private GridLocation gridLocation = null;
	private int findType = 0;
	private String pagePath = "";
	
	public int getFindType() {
		return findType;
	}
	public void setFindType(int findType) {
		this.findType = findType;
	}
	public int getEntityType() {
		return entityType;
	}
	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}
	public GridLocation getGridLocation() {
		return gridLocation;
	}
	public void setGridLocation(GridLocation gridLocation) {
		this.gridLocation = gridLocation;
	}
	
	/**
	 * Builds a fresh GridLocation from x and y instead of taking an existing one.
	 */
	public void setGridLocation(int x, int y) {
		this.gridLocation = new GridLocation(x, y);
	}
	
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	public int getOriginType() {
		return originType;
	}
	
	public void setOriginType(int originType) {
		this.originType = originType;
	}
	
	public String getOriginName() {
		return originName;
	}
	
	public void setOriginName(String originName) {
		this.originName = originName;
	}
	
	public String getPagePath() {
		return pagePath;
	}
	
	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public String getEntityIdString() {
		return entityIdString;
	}
	public void setEntityIdString(String entityIdString) {
		this.entityIdString = entityIdString;
	}
	
	public String getFindTypeString() {
		switch(findType) {
		case 1:
			return Messages.getString("Values.reference_code");
		
		case 2:
			return Messages.getString("Values.reference_direct");
			
		default:
			return "Unknown";
		}
	}
	/**
	 * The case values match ENTITY_ACTION to ENTITY_PAGE; anything else, including the default 0,
	 * gives Unknown.
	 */
	public String getEntityTypeString() {
		switch(entityType) {
		case 1:
			return Messages.getString("General.action");
			
		case 2:
			return Messages.getString("General.event");
			
		case 3:
			return Messages.getString("General.button");
			
		case 4:
			return Messages.getString("General.page");
			
		default:
			return "Unknown";
		}
	}
	
	/**
	 * originType has no initializer, so it is 0 and reads as Unknown until setOriginType is
	 * called.
	 */
	public String getOriginTypeString() {
		switch(originType) {
		case 1:
			return Messages.getString("General.page");
		
		case 2:
			return Messages.getString("General.flow");
			
		case 3:
			return Messages.getString("General.global_event");
			
		default:
			return "Unknown";
		}
	}
}
