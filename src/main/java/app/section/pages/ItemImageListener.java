/*
 * A processing callback. When processing succeeds, it asks the held touch object to send its
 * altered image for the item's grid location on the owner's current page. A failure is ignored.
 */
package app.section.pages;

import app.core.objects.MultiSelectItem;
import app.core.objects.TouchObject;
import app.utils.ProcessingListener;

class ItemImageListener implements ProcessingListener {

	final PageButtonFieldView owner;
	private final TouchObject obj;
	private final MultiSelectItem item;

	ItemImageListener(PageButtonFieldView owner, TouchObject obj, MultiSelectItem item) {
		this.owner = owner;
		this.obj = obj;
		this.item = item;
	}


	@Override
	public void onFinished() {
		obj.sendAlteredImage(item.getLocation().x, item.getLocation().y, owner.currentPage.getPath());
	}

	@Override
	public void onFailed() {

	}
}
