/*
 * Table cell for the Usage column. It shows the result's find-type text as a bold grey label
 * inside a row box exactly 32 px high.
 */
package app.core.flows.stages;

import app.core.objects.FindResult;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class UsageCell extends TableCell<FindResult,String>
{
	final ShowFlowUsageStage owner;
	
	UsageCell(ShowFlowUsageStage stage)
	{
		super();
		owner=stage;
	}
	
	@Override protected void updateItem(String item,boolean empty)
	{
		super.updateItem(item,empty);
		// Cells are reused as the table scrolls, so text and graphic are cleared before each
		// update. An empty cell, or one whose row has no item, stays blank.
		setText(null);
		setGraphic(null);
		
		if (!empty && (getTableRow()!=null))
		{
			// The FindResult is read from the row, because the column supplies no String value.
			FindResult value=getTableRow().getItem();
			if (value!=null)
			{
				HBox line=new HBox();
				
				String name=value.getFindTypeString();

				HBox header=new HBox();
				JavaFXUtils.setNodeExactHeight(header,32);
				Label title=new Label(name);
				JavaFXUtils.setNodeExactHeight(title,32);
				title.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #909090;");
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
