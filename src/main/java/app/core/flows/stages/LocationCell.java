/*
 * Table cell for the Location column, showing the result's grid location as light grey bold text.
 */
package app.core.flows.stages;

import app.core.objects.FindResult;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class LocationCell extends TableCell<FindResult,String>
{
	final ShowFlowUsageStage owner;
	
	LocationCell(ShowFlowUsageStage stage)
	{
		super();
		owner=stage;
	}
	
	@Override protected void updateItem(String item,boolean empty)
	{
		super.updateItem(item,empty);
		// Reset on every call since cells are reused; empty or item-less rows stay blank.
		setText(null);
		setGraphic(null);
		
		if (!empty && (getTableRow()!=null))
		{
			FindResult value=getTableRow().getItem();
			if (value!=null)
			{
				HBox line=new HBox();
				
				// A dash is shown when there is no grid location. Otherwise the text is whatever
				// the location's toString returns.
				String name="-";
				if (value.getGridLocation()!=null) name=value.getGridLocation().toString();

				HBox header=new HBox();
				JavaFXUtils.setNodeExactHeight(header,32);
				Label title=new Label(name);
				JavaFXUtils.setNodeExactHeight(title,32);
				title.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #c0c0c0;");
				// Long text wraps within the fixed 32 px height.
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
