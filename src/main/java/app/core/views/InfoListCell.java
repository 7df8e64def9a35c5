/*
 * Shows one InfoListItem per list row as a fixed-width description beside a wrapping hyperlink
 * that holds the value. Clicking the value opens the item's destination when it has one, and
 * otherwise copies the value to the system clipboard.
 */
package app.core.views;

import app.core.objects.InfoListItem;
import app.utils.Tools;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class InfoListCell extends ListCell<InfoListItem>{

    private Label key;
    private Hyperlink value;
    private HBox box;

    public InfoListCell(){
        setPrefWidth(300);
        
        this.key = new Label();
        // Fixing min, pref and max at 150 gives the description column the same width on every
        // row, whatever the text length.
        this.key.setPrefWidth(150);
        this.key.setMaxWidth(150);
        this.key.setMinWidth(150);
        this.key.setStyle("-fx-text-fill: #ffffff; height: 36px;");

        this.value = new Hyperlink();
        this.value.setStyle("-fx-text-fill: #ffffff; height: 36px;");
        this.value.setWrapText(true);

        box = new HBox( key, value );
        HBox.setMargin(key, new Insets(3,0,0,0));
    }

    @Override
    protected void updateItem(InfoListItem item, boolean empty) {
        super.updateItem(item,  empty);
        
        // Cells are reused across items, so the click handler is replaced on every update and
        // captures the current item. Null or empty rows drop the graphic so no stale content
        // remains.
        if(item != null && !empty){
            this.key.setText(item.getDesc());
            this.value.setText(item.getVal());
            if( item.getDestination() != null && !item.getDestination().isEmpty() ){
               //Open the destination
               value.setOnAction(new EventHandler<ActionEvent>(){
                    @Override
                    public void handle(ActionEvent e){
                        Tools.openWebsite( item.getDestination() );
                    }
               });
            }else{
                //Otherwise copy to the clipboard
                value.setOnAction(new EventHandler<ActionEvent>(){
                    @Override
                    public void handle(ActionEvent e){
                        String data = item.getVal();
                        StringSelection stringSelection = new StringSelection(data);
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        // The selection also acts as the clipboard owner; the text copied is the
                        // item's value at click time.
                        clipboard.setContents(stringSelection, stringSelection);
                    }
                });
            }


            setGraphic(box);
        }else{
            setGraphic(null);
        }
    }
    
}
