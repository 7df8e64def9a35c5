/*
 * Stacks a PageManageView above a PageButtonFieldView that grows to fill the remaining height; the
 * manager is given that same button field instance. Keyboard and clipboard commands are routed to
 * one of the two: escape, select-all, copy and paste go to the button field, and delete goes to
 * the manager. The connect methods wire the info and plug-and-play panels in both directions, so
 * each side holds a reference to the other.
 */
package app.section.pages;

import app.core.objects.TouchObject;
import app.core.themes.AppThemeManager;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class PagesView extends BaseMainScreenView {

	private PageManageView pageManageContainer;
	private PageButtonFieldView buttonField;
	private MainStage ref;

	public PagesView(MainStage refParent) {
		super();
		this.ref = refParent;

		// The button field is built first because the manager's constructor takes it.
		buttonField = new PageButtonFieldView();
		pageManageContainer = new PageManageView(ref, buttonField);

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		getChildren().add(pageManageContainer);
		getChildren().add(buttonField);
		VBox.setVgrow(buttonField, Priority.ALWAYS);
	}

	@Override
	public void cleanup() {
		// The manager is unloaded before the view drops its stage reference and its children.
		pageManageContainer.unload();
		this.ref = null;
		getChildren().clear();
		super.cleanup();
	}

	@Override
	public void handleKeyEscape() {
		buttonField.deselectAll();
	}

	@Override
	public void handleKeyDelete() {
		pageManageContainer.deleteSelectionButtons();
	}

	@Override
	public void handleSelectAll() {
		buttonField.selectAllButtons();
	}

	@Override
	public void handleCopy() {
		buttonField.copySelectedButtons();
	}

	@Override
	public void handlePaste() {
		buttonField.pasteSelectedButtons();
	}

	@Override
	public void updateVisuals() {
		// The no-argument refresh passes waitForSave as false.
		updateVisuals(false);
	}

	public void setNewPage(String toPageFile) {
		pageManageContainer.setNewPage(toPageFile);
	}

	public void connectInfoView(PageInfoView infoView) {
		pageManageContainer.connectInfoView(infoView);
		infoView.connectParentView(pageManageContainer);
	}

	public void updateVisuals(boolean waitForSave) {
		pageManageContainer.updateVisuals(waitForSave);
	}

	public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
		pageManageContainer.setAndSaveTouchObject(x, y, updatedTouchObject);
	}

	public void openButton(int x, int y) {
		buttonField.openButton(x, y);
	}

	public void connectPlugAndPlayView(PageInfoPlugAndPlayActionsView view) {
		pageManageContainer.connectPlugAndPlayView(view);
		view.connectParentView(pageManageContainer);
	}
}
