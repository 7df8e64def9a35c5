/*
 * A file handed to the program at start (or by a second instance) that FileAssociationManager
 * offers to import: its path and the asset kind its extension names.
 */
package app.core.fileassociation;

public class FileAssociationObject {

	private final String file;
	private final FileAssociationType type;

	public FileAssociationObject(String file, FileAssociationType type) {
		this.file = file;
		this.type = type;
	}

	public String getFile() {
		return file;
	}

	public FileAssociationType getType() {
		return type;
	}
}
