/*
 * Describes one entry of a JSON structure listing: whether it is an array, object or leaf, its
 * key, a display title, and an array index value kept for the entry.
 */
package app.core.objects;

public class JsonDataStructureListObject {

	public static int TYPE_ARRAY = 1;
	public static int TYPE_OBJECT = 2;
	public static int TYPE_LEAF = 3;

	/**
	 * Stays a leaf and titled "Item" only until the constructor overwrites both.
	 */
	private int type = TYPE_LEAF;
	private String title = "Item";
	private String key = "";
	/**
	 * Starts at 0 and changes only through its setter.
	 */
	private int userValueArrayIndex = 0;

	public JsonDataStructureListObject(int type, String key, String title) {
		this.type = type;
		this.title = title;
		this.key = key;
	}

	public boolean isArray() {
		if (type == TYPE_ARRAY) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isObject() {
		if (type == TYPE_OBJECT) {
			return true;
		} else {
			return false;
		}
	}
	

	public boolean isLeaf() {
		if (type == TYPE_LEAF) {
			return true;
		} else {
			return false;
		}
	}

	public String getTitle() {
		return title;
	}


	public String getKey() {
		return key;
	}

	public void setUserValueArrayIndex(int userValueArrayIndex) {
		this.userValueArrayIndex = userValueArrayIndex;
	}

	public int getUserValueArrayIndex() {
		return userValueArrayIndex;
	}

}
