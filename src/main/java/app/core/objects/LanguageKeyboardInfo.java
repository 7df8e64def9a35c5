/*
 * Describes one keyboard layout offered in the key-press editors: the layout code saved in the
 * preferences, the title shown in the layout picker and the flag image file shown beside it.
 */
package app.core.objects;

public class LanguageKeyboardInfo {

	private int langCode;
	private String title;
	private String icon;

	public LanguageKeyboardInfo(int langCode, String title, String icon) {
		this.langCode = langCode;
		this.title = title;
		this.icon = icon;
	}

	public int getLangCode() {
		return langCode;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * File name of the flag image, looked up under the image pool's "flags/" folder.
	 */
	public String getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return title;
	}
}
