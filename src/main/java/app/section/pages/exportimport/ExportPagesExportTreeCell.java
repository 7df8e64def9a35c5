/*
 * Draws each PageListItem row of the stage's treeViewExport. An empty row is cleared. Otherwise
 * the row whose item is the tree's selected value gets a dark background, folders get a
 * closed-folder icon, pages get a page icon when shouldRenderIcon allows it, and the item's name
 * becomes the text.
 */
package app.section.pages.exportimport;

import app.core.pages.PageListItem;
import app.utils.ImagePool;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;

class ExportPagesExportTreeCell extends TreeCell<PageListItem> {

    final ExportPagesWizardStage stage;

    ExportPagesExportTreeCell(ExportPagesWizardStage stage) {
        super();
        this.stage = stage;
    }

    @Override
    public void updateItem(PageListItem item, boolean empty) {
        super.updateItem(item, empty);

        if (empty) {
            setStyle("");
            setText("");
            setGraphic(null);
        } else {
			TreeItem<PageListItem> selectedItem = stage.treeViewExport.getSelectionModel().getSelectedItem();
			// The check is by identity, so only the very object held by the selected TreeItem is
			// highlighted, never an equal copy of it.
			if (selectedItem != null && selectedItem.getValue() == item) {
				setStyle("-fx-background-color: #4a4a4a;");
			} else {
				setStyle("");
			}

            if (item.isFolder()) {
                setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
            } else if (item.shouldRenderIcon()) {
                setGraphic(new ImageView(ImagePool.get().getImage("ic_page_light.png", 20, 20)));
            } else {
                setGraphic(null);
            }

            setText(item.getName());
        }
    }
}
