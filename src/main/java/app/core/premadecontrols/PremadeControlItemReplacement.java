/*
 * One placeholder of a premade control template: the code that stands in the template's JSON, the
 * kind of input the wizard asks for (TEXT, INT_STRING_LIST, OBS_SCENE, OBS_SCENE_SOURCE, ...), the
 * title and description of that wizard step, optional data (the "|"-separated options of an
 * INT_STRING_LIST) and an optional help link. The user's answer is kept as userValue and replaces
 * every occurrence of the code when the button is created.
 */
package app.core.premadecontrols;

public class PremadeControlItemReplacement {

	private String code;
	private String type;
	private String title;
	private String description;
	private String data = "";
	private String link = "";
	/**
	 * Starts empty, so a step the user skips replaces its code with nothing.
	 */
	private String userValue = "";

	public PremadeControlItemReplacement(String code, String type, String title, String description) {
		this.code = code;
		this.type = type != null ? type : "";
		this.title = title;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getUserValue() {
		return userValue;
	}

	public void setUserValue(String userValue) {
		this.userValue = userValue != null ? userValue : "";
	}

	/**
	 * The user value as a whole number, or defaultValue when it is empty or not a number.
	 */
	public int getUserIntValue(int defaultValue) {
		try {
			return Integer.parseInt(userValue.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
