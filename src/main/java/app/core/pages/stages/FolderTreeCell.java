/*
 * Draws each row of the folder trees of the move dialog and the folder-delete dialog. Empty cells
 * are blanked, the null-valued root item reads Root, and other items show their name, with a 20 by
 * 20 closed-folder icon only for folders.
 */
package app.core.pages.stages;

import app.core.pages.PageListItem;
import app.utils.ImagePool;

import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

/**
 * Tree cell showing a page list item, with a folder icon for folders
 */
 class FolderTreeCell extends TreeCell<PageListItem>{
     
	final PageSelectorMovePageStage owner;
	final PageSelectorRemoveFolderStage stage;
	
	 FolderTreeCell(PageSelectorMovePageStage stage){
         super();
         this.owner = stage;
         this.stage = null;
     }

	 FolderTreeCell(PageSelectorRemoveFolderStage stage){
         super();
         this.owner = null;
         this.stage = stage;
     }

     @Override
     public void updateItem(PageListItem item, boolean empty){
         super.updateItem(item, empty);

         // Empty rows must clear both text and graphic, because cells are reused as the tree
         // scrolls. The blank text is also what the delete dialog's click filter relies on to
         // skip empty rows.
         if(empty){
             setText("");
             setGraphic(null);
         } else if(item == null){
             setText("Root");
             setGraphic(null);
         } else {
        	 if (item.isFolder()) {
        		 setGraphic(new ImageView(ImagePool.get().getImage("ic_folder_closed_light.png", 20, 20)));
        	 } else {
        		 setGraphic(null);
        	 }
        	 
             setText(item.getName());
         }
     }
 }
