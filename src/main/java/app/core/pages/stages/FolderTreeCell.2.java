/*
 * Draws each row of the folder-delete tree. Empty rows get blank text and no graphic, a null item
 * (the root) reads Root, and a folder shows a 20x20 folder icon beside its name.
 */
package app.core.pages.stages;

import app.core.pages.PageListItem;
import app.utils.ImagePool;

import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

class FolderTreeCell extends TreeCell<PageListItem> {
    final PageSelectorRemoveFolderStage stage;

    FolderTreeCell(PageSelectorRemoveFolderStage stage) {
        super();
        this.stage = stage;
    }


    @Override
    public void updateItem(PageListItem item, boolean empty) {
        super.updateItem(item, empty);
        // The blank text set here is what the stage's click filter relies on to skip empty rows.
        if (empty) {
            setText("");
            setGraphic(null);
        } else {
            if(item == null){
                setText("Root");
            }else{
                if (item.isFolder()) {
                    setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
                }

                setText(item.getName());
            }
        }
    }
}
