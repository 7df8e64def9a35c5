/*
 * Table cell for the Origin column. It shows a rounded colored badge with the origin type text,
 * followed by the origin name in bold white.
 */
package app.core.flows.stages;

import app.core.objects.FindResult;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class OriginCell extends TableCell<FindResult,String>
{
	final ShowFlowUsageStage owner;
	
	OriginCell(ShowFlowUsageStage stage)
	{
		super();
		owner=stage;
	}
	
	@Override protected void updateItem(String item,boolean empty)
	{
		super.updateItem(item,empty);
		// Cleared first because the table reuses cells; nothing is drawn for empty rows or rows
		// without an item.
		setText(null);
		setGraphic(null);
		
		if (!empty && (getTableRow()!=null))
		{
			FindResult value=getTableRow().getItem();
			if (value!=null)
			{
				HBox line=new HBox();
				
				Label lbl=new Label(value.getOriginTypeString());
				String css="-fx-text-fill: #ffffff;-fx-background-radius: 7;-fx-font-size: 12px;-fx-alignment: center;-fx-padding: 5 10 5 10;";
				// The badge color depends on origin type: 1 is blue, 2 is red and 3 is green. Any
				// other value keeps the base style with no background color.
				switch (value.getOriginType())
				{
					case 1: css+="-fx-background-color: #2278d5;"; break;
					case 2: css+="-fx-background-color: #ab312e;"; break;
					case 3: css+="-fx-background-color: #7cab2e;"; break;
				}
				lbl.setStyle(css);
				line.getChildren().add(lbl);
				// The margin places the badge 4 px down and 10 px before the name.
				HBox.setMargin(lbl,new Insets(4,10,0,0));
				
				String name=value.getOriginName();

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
