/*
 * Draws each PageListItem row of the stage's treeView the same way the export tree's cell does.
 * The selected item's row is shaded dark, folders and icon-bearing pages get a 20x20 icon, and the
 * name is shown as text.
 */
package app.section.pages.exportimport;

import app.core.pages.PageListItem;
import app.utils.ImagePool;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;

class ExportPagesTreeCell extends TreeCell<PageListItem> {

    final ExportPagesWizardStage stage;

    ExportPagesTreeCell(ExportPagesWizardStage stage) {
        super();
        this.stage = stage;
    }

    @Override
    public void updateItem(PageListItem item, boolean empty) {
        super.updateItem(item, empty);

        // Cells are reused while scrolling, so an empty cell must drop the style, text and icon
        // left over from an earlier item.
        if (empty) {
            setStyle("");
            setText("");
            setGraphic(null);
        } else {
			TreeItem<PageListItem> selectedItem = stage.treeView.getSelectionModel().getSelectedItem();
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
