/*
 * Describes one icon pack read from its info property file, with defaults for missing keys. Packs
 * sort by name ignoring case, and the icon count is worked out lazily from the folder that holds
 * the info file.
 */
package app.core.objects;

import java.io.File;

public class IconPackInfo implements Comparable<IconPackInfo> {

	public String name = "";
	public String author = "";
	public String link = "";
	public String bgcolor = "";
	public File file = null;
	public String path = "";
	public int count = -1;

	public IconPackInfo(String name, String author, String link, String bgcolor) {
		this.name = name;
		this.author = author;
		this.link = link;
		this.bgcolor = bgcolor;
	}

	public static IconPackInfo getIconPackInfoFromFile(File infoFile) {
		PropertyFile properties = new PropertyFile(infoFile);
		// A missing name falls back to the name of the folder holding the info file.
		String name = properties.getProperty("name", infoFile.getParentFile().getName());
		String author = properties.getProperty("author", "Provided by epic unknown person");
		String link = properties.getProperty("link", "https://www.iconpack.example");
		// A doubled "##" is collapsed to one, and a blank value falls back to black.
		String bgcolor = properties.getProperty("bgcolor", "#000000").replace("##", "#");
		if(bgcolor.isBlank()){
			bgcolor = "#000000";
		}

		IconPackInfo ipi = new IconPackInfo(name, author, link, bgcolor);
		ipi.setFile(infoFile);
		return ipi;
	}

	@Override
	public int compareTo(IconPackInfo o) {
		return this.name.toLowerCase().compareTo(o.name.toLowerCase());
	}

	public int getIconCount() {
		if (count < 0 && file != null) {
			// Counts every entry in the info file's folder minus one for the info file itself, and
			// caches the result; it stays -1 while no file is set.
			count = file.getParentFile().listFiles().length - 1;
		}
		return count;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
