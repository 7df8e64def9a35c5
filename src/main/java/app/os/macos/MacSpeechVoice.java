/*
 * One text-to-speech voice of macOS as the voice list of the say command names it: the voice name
 * and, when the list gives one, its locale (e.g. en_US). The name is what the speech action stores
 * and uses; the text shown in the voice chooser adds the locale in brackets.
 */
package app.os.macos;

public class MacSpeechVoice {
	private String name;
	private String locale = "";

	public MacSpeechVoice(String name) {
		this.name = name;
	}

	public MacSpeechVoice(String name, String locale) {
		this.name = name;
		this.locale = locale;
	}

	public String getName() {
		return name;
	}

	public String getLocale() {
		return locale;
	}

	@Override
	public String toString() {
		if (locale == null || locale.isBlank()) {
			return name;
		}
		return name + " (" + locale + ")";
	}

}
