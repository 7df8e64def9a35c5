/*
 * Renders each row of the location tree. Empty rows get blank text and no graphic, the valueless
 * root reads "Root", and folders show a 20x20 folder icon beside their name.
 */
package app.core.pages.stages;

import app.core.pages.PageListItem;
import app.utils.ImagePool;

import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

class PageSelectorAddStageTreeCell extends TreeCell<PageListItem> {
    final PageSelectorAddStage owner;

    PageSelectorAddStageTreeCell( PageSelectorAddStage owner ) {
        super();
        this.owner = owner;
    }

    @Override
    public void updateItem(PageListItem item, boolean empty) {
        super.updateItem(item, empty);

        // The blank text on empty rows is what the stage's click handler uses to ignore clicks on
        // them.
        if( empty ) {
            setText("");
            setGraphic(null);
        }
        else {

            setGraphic(null);
            if( item == null ) {
                setText("Root");
            }
            else {

                if( item.isFolder() ) {
                    setGraphic(new ImageView( ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
                }

                setText(item.getName());
            }
        }
    }
}
