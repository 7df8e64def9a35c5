/*
 * The value of one row in the page and folder trees (page pickers, move/remove-folder stages,
 * export wizard): the shown name, the path relative to the pages folder and whether the row is a
 * folder. Page rows that stand for a real page file get a page icon; rows such as "(Previous Page)"
 * or the "*" wildcard do not.
 */
package app.core.pages;

import app.utils.ImagePool;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

public class PageListItem {

	private String name = "";
	private String path = "";
	private boolean folder = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	/**
	 * True for a page row whose path names a page file (.tml); false for folders and for the
	 * special entries that only stand for a page choice.
	 */
	public boolean shouldRenderIcon() {
		return !folder && path != null && path.toLowerCase().endsWith(".tml");
	}

	/**
	 * A new 20x20 closed-folder image for folder rows.
	 */
	public Node getIcon() {
		return new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20));
	}

	/**
	 * A new 20x20 page image, or null when this row should not show one.
	 */
	public Node getPageIcon() {
		if (!shouldRenderIcon()) {
			return null;
		}
		return new ImageView(ImagePool.get().getImage("ic_page_light.png", 20, 20));
	}

	@Override
	public String toString() {
		return name;
	}
}
