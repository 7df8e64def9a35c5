/*
 * Table cell for the Description column, showing the result's entity name in bold white at a fixed
 * 32 px height.
 */
package app.core.flows.stages;

import app.core.objects.FindResult;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class DescriptionCell extends TableCell<FindResult,String>
{
	final ShowFlowUsageStage owner;
	
	DescriptionCell(ShowFlowUsageStage stage)
	{
		super();
		owner=stage;
	}
	
	@Override protected void updateItem(String item,boolean empty)
	{
		super.updateItem(item,empty);
		// Reset because cells are recycled during scrolling; rows that are empty or hold no
		// FindResult end up with no graphic.
		setText(null);
		setGraphic(null);
		
		if (!empty && (getTableRow()!=null))
		{
			// Reads the row item directly; a null entity name gives a label with no text.
			FindResult value=getTableRow().getItem();
			if (value!=null)
			{
				HBox line=new HBox();
				
				String name=value.getEntityName();

				HBox header=new HBox();
				JavaFXUtils.setNodeExactHeight(header,32);
				Label title=new Label(name);
				JavaFXUtils.setNodeExactHeight(title,32);
				// Wrapping is on, but the exact 32 px height limits how much wrapped text stays
				// visible.
				title.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #ffffff;");
				title.setWrapText(true);
				header.getChildren().add(title);
				title.setAlignment(Pos.CENTER_LEFT);
				line.getChildren().add(header);
				line.setPadding(new Insets(7,0,0,0));
				
				setGraphic(line);
			}
		}
	}
}
