/*
 * Shows a borderless window listing every place a given flow template is referenced, gathered from
 * the page, global event and template managers. The constructor builds the title bar and a
 * spinner, then schedules doFindUsage after 100 ms. That method merges the three result lists and
 * hands them through Platform.runLater to showSummary, which replaces the spinner with a table.
 * Each of the table's five columns renders one field of the row's FindResult, and a right click on
 * a row opens a context menu whose items post DeepLink messages on PubSub.
 */
package app.core.flows.stages;

import app.core.objects.DeepLink;
import app.core.objects.FindResult;
import app.core.pages.PageManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.section.events.GlobalEventManager;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.utils.JavaFXUtils;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

public class ShowFlowUsageStage extends TPStage
{
	/**
	 * Scene size in pixels; the results table is sized from these same values, so changing them
	 * resizes both.
	 */
	private double width=1150;
	private double height=700;
	
	/**
	 * Its center starts as the load indicator and is replaced once by the results view.
	 */
	private BorderPane root=null;
	private VBox resultsList=null;
	
	/**
	 * The flow template whose references are searched; its name also ends the window title.
	 */
	private FlowTemplate value=null;
	
	public ShowFlowUsageStage(FlowTemplate value)
	{
		this.value=value;
		
		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer=new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer,this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		setTitle("Flow Usage Screen");
		
		//========================================================
		root=new BorderPane();
		BorderPane titleBar=JavaFXUtils.addTitleBar(this,Messages.getString("Values.title_show_usage_prefix")+value.getName());
		// The title bar doubles as the drag handle for this undecorated stage.
		setDraggable(titleBar);
		root.setTop(titleBar);
		
		root.setCenter(getLoadIndicator(Messages.getString("Values.label_searching_usages")));
		
		stageContainer.getChildren().add(root);
		
		Scene scene=new Scene(stageContainer,width,height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		
		// Escape hides the stage, and the event is consumed for every key, not only Escape.
		scene.setOnKeyPressed(
			new EventHandler<KeyEvent>()
			{
				@Override public void handle(KeyEvent event)
				{
					if (event.getCode()==KeyCode.ESCAPE)
					{
						hide();
					}
					event.consume();
				}
			});
		
		// The start position is computed from the main stage and this window's size.
		Point pos=Tools.getStartLocation(MainStage.ref,width,height);
		setX(pos.x);
		setY(pos.y);
		
		// Running the search after a 100 ms delay lets the constructor return and the spinner
		// appear first.
		Tools.runDelayed(100,()->doFindUsage());
	}
	
	/**
	 * Wraps the results in a table of fixed size, because min, pref and max are all set to the
	 * same value: with the default 1150x700 it is exactly 1144 by 658 pixels.
	 */
	private VBox getResultsView(ArrayList<FindResult> findResults)
	{
		TableView<FindResult> tv=createTableView();
		tv.setPrefWidth(width-6);
		tv.setMaxWidth(width-6);
		tv.setMinWidth(width-6);
		tv.setPrefHeight(height-42);
		tv.setMaxHeight(height-42);
		tv.setMinHeight(height-42);
		tv.getItems().addAll(findResults);

		VBox container=new VBox();
		container.getChildren().add(tv);
		
		return container;
	}
	
	/**
	 * Builds a spinner 40 px below the top, with the message centered 10 px beneath it, both
	 * spanning the full window width.
	 */
	private VBox getLoadIndicator(String message)
	{
		VBox container=new VBox();
		
		StackPane centeredBox=new StackPane();
		centeredBox.setPrefWidth(width);
		ProgressIndicator loader=new ProgressIndicator();
		centeredBox.getChildren().add(loader);
		container.getChildren().add(centeredBox);
		VBox.setMargin(centeredBox,new Insets(40,0,0,0));
		
		Label lbl=new Label(message);
		lbl.setStyle("-fx-text-fill: #ffffff");
		lbl.setAlignment(Pos.CENTER);
		lbl.setPrefWidth(width);
		container.getChildren().add(lbl);
		VBox.setMargin(lbl,new Insets(10,0,0,0));
		
		return container;
	}

	//=============================================================================================
	//= SUPPORT
	//=============================================================================================

	private void doFindUsage()
	{
		// Results are concatenated in a fixed order: pages first, then global events, then
		// templates, with no removal of duplicates across sources. Calling addAll on the
		// PageManager list requires that list to be modifiable.
		ArrayList<FindResult> findResults=PageManager.get()
			.findFlowReferences(value);
		findResults.addAll(GlobalEventManager.get().findFlowReferences(value));
		findResults.addAll(TemplateManager.get().findFlowReferences(value));

		// The UI change is posted to the JavaFX application thread, so it holds whichever thread
		// runDelayed runs this on.
		Platform.runLater(()->showSummary(findResults));
	}

	private void showSummary(ArrayList<FindResult> findResults)
	{
		root.setCenter(getResultsView(findResults));
	}

	private TableView<FindResult> createTableView()
	{
		// No column has a cell value factory, so every cell receives a null item and reads its
		// FindResult straight from its table row.
		TableView<FindResult> list=new TableView<>();
		
		//---- Name
		
		TableColumn<FindResult,String> nameColumn=new TableColumn<>("Usage");
		nameColumn.setCellFactory(column->new UsageCell(this));
		nameColumn.setMinWidth(100);
		list.getColumns().add(nameColumn);
		
		//---- Page
		
		TableColumn<FindResult,String> pageColumn=new TableColumn<>("Origin");
		pageColumn.setCellFactory(column->new OriginCell(this));
		pageColumn.setMinWidth(300);
		list.getColumns().add(pageColumn);
		
		//---- Location
		
		TableColumn<FindResult,String> locColumn=new TableColumn<>("Location");
		locColumn.setCellFactory(column->new LocationCell(this));
		locColumn.setMinWidth(100);
		list.getColumns().add(locColumn);
		
		//---- Entity
		
		TableColumn<FindResult,String> entityColumn=new TableColumn<>("Entity");
		entityColumn.setCellFactory(column->new EntityCell(this));
		entityColumn.setMinWidth(150);
		list.getColumns().add(entityColumn);
		
		//---- Description
		
		TableColumn<FindResult,String> descColumn=new TableColumn<>("Description");
		descColumn.setCellFactory(column->new DescriptionCell(this));
		descColumn.setMinWidth(400);
		list.getColumns().add(descColumn);
		
		//----
		
		list.setPlaceholder(new Label("No References to the Value are found..."));
		list.getStyleClass().add("GenericTableView");
		list.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		// Each row gets a click handler. Only the secondary button opens a menu, placed at the
		// screen pointer position read through AWT.
		list.setRowFactory(tableView->
			{
				TableRow<FindResult> row=new TableRow<>();
				
				row.setOnMouseClicked(event->
					{
						if (event.getButton()==MouseButton.SECONDARY)
						{
							ContextMenu optionsMenu=createOptionsMenuFor(row);
							// A null menu means the row holds no item, as with the empty filler
							// rows below the last result.
							if (optionsMenu!=null)
							{
								optionsMenu.show(row,MouseInfo.getPointerInfo().getLocation().x,MouseInfo.getPointerInfo().getLocation().y);
							}
						}
					});
				
				return row;
			});
		
		return list;
	}
	
	/**
	 * Builds items by origin type. Type 1 adds two items posting the page path, the second
	 * together with the grid location. Types 3 and 2 add one item each, posting the entity id
	 * string with different DeepLink codes. Any other type yields a menu with no items.
	 */
	private ContextMenu createOptionsMenuFor(TableRow<FindResult> row)
	{
		FindResult result=row.getItem();
		if (result==null) return null;
		
		ContextMenu menu=new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

		if (result.getOriginType()==1)
		{
			MenuItem menuItem=new MenuItem();
			menuItem.setText(Messages.getString("Values.label_open_page"));
			menuItem.setOnAction(event->PubSub.get().post(new DeepLink(1001,result.getPagePath())));
			menu.getItems().add(menuItem);
			
			menuItem=new MenuItem();
			menuItem.setText(Messages.getString("Values.label_open_button"));
			menuItem.setOnAction(event->PubSub.get().post(new DeepLink(1002,result.getPagePath(),result.getGridLocation())));
			menu.getItems().add(menuItem);
		}
		else if (result.getOriginType()==3)
		{
			MenuItem menuItem=new MenuItem();
			menuItem.setText(Messages.getString("Values.label_open_event"));
			menuItem.setOnAction(event->PubSub.get().post(new DeepLink(1003,result.getEntityIdString())));
			menu.getItems().add(menuItem);
		}
		else if (result.getOriginType()==2)
		{
			MenuItem menuItem=new MenuItem();
			menuItem.setText(Messages.getString("Values.label_open_flow"));
			menuItem.setOnAction(event->PubSub.get().post(new DeepLink(1004,result.getEntityIdString())));
			menu.getItems().add(menuItem);
		}
		
		return menu;
	}
}
