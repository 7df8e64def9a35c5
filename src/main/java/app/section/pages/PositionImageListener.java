/*
 * When processing succeeds, it looks up the touch object at the stored x, y on the owner's current
 * page at that moment and sends its altered image. A failure does nothing.
 */
package app.section.pages;

import app.utils.ProcessingListener;

class PositionImageListener implements ProcessingListener {

	final PageButtonFieldView owner;
	private final int x;
	private final int y;

	PositionImageListener(PageButtonFieldView owner, int x, int y) {
		this.owner = owner;
		this.x = x;
		this.y = y;
	}


	@Override
	public void onFinished() {
		owner.currentPage.getTouchObject(x, y).sendAlteredImage(x, y, owner.currentPage.getPath());
	}

	@Override
	public void onFailed() {

	}

}
