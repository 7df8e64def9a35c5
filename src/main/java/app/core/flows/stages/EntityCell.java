/*
 * Table cell for the Entity column, showing the result's entity type text in bold white at a fixed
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

class EntityCell extends TableCell<FindResult,String>
{
	final ShowFlowUsageStage owner;
	
	EntityCell(ShowFlowUsageStage stage)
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
			// The FindResult comes from the row, since the column supplies no cell value.
			FindResult value=getTableRow().getItem();
			if (value!=null)
			{
				HBox line=new HBox();
				
				String name=value.getEntityTypeString();

				HBox header=new HBox();
				JavaFXUtils.setNodeExactHeight(header,32);
				Label title=new Label(name);
				JavaFXUtils.setNodeExactHeight(title,32);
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
