/*
 * Lists every place a given Value is referenced, shown as a table in an undecorated window. The
 * constructor builds the title bar and a loading indicator, places the window and schedules
 * doFindUsage. doFindUsage collects matches from the page, global event and template managers. It
 * passes them through Platform.runLater to showSummary, which puts a five-column table in place of
 * the indicator. Right-clicking a row builds a context menu whose items post a DeepLink through
 * PubSub to open where the reference came from. The width and height fields size the scene, the
 * indicator and the table alike.
 */
package app.section.values.stages;

import app.core.objects.DeepLink;
import app.core.objects.FindResult;
import app.core.pages.PageManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.section.events.GlobalEventManager;
import app.section.flows.TemplateManager;
import app.section.values.model.Value;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

public class ShowValueUsageStage extends TPStage {

	/**
	 * The width and height set the scene size and are reused to size the loading row and the
	 * results table, so changing them resizes all three together.
	 */
	private double width = 1150;
	private double height = 700;
	
	private BorderPane root = null;
	
	private VBox resultsList = null;
	
	/**
	 * The Value whose references are searched; its pretty name also goes into the title bar text.
	 */
	private Value value = null;
	
	public ShowValueUsageStage(Value value) {
		super();		

		this.value = value;
		
		//Set data and basic properties
		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		setTitle("Value Usage List");
		this.root = new BorderPane();
		
		//Title bar
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("Values.title_show_usage_prefix") + value.getPrettyName());
		// The stage is undecorated, so this title bar is the only drag handle for moving the
		// window.
		setDraggable(titleBar);		
		this.root.setTop(titleBar);
		
		//Center - temporary
		this.root.setCenter(getLoadIndicator(Messages.getString("Values.label_searching_usages")));
		
		// The root starts with the load indicator in its center; showSummary later replaces only
		// the center, so the title bar stays in place.
		stageContainer.getChildren().add(this.root);
		
		//Set Scene
		Scene scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
				
		//Events
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ShowValueUsageStage.this.hide();
				}
				// Every key press is consumed here, not only Escape, which just hides the stage
				// rather than closing it.
				event.consume();
			}
        });
		
		//Set location
		Point pos = Tools.getStartLocation(MainStage.ref, width, height);
		// The start position comes from Tools.getStartLocation, which is given the main stage
		// reference and this window's size.
		setX(pos.x);
		setY(pos.y);
		
		//Call the find...
		Tools.runDelayed(100, () -> {
			// The search is deferred by 100 ms, so the constructor returns with the loading
			// indicator already set as the center content.
			doFindUsage();
		});
		
	}
	
	/**
	 * The table is pinned to the window size minus 6 in width and minus 42 in height; with the
	 * defaults that is 1144 by 658. Setting min, pref and max to the same value keeps the layout
	 * from stretching or shrinking it.
	 */
	private VBox getResultsView(ArrayList<FindResult> findResults) {
		
		TableView<FindResult> tv = createTableView();
		tv.setPrefWidth(this.width - 6);
		tv.setMaxWidth(this.width - 6);
		tv.setMinWidth(this.width - 6);
		tv.setPrefHeight(this.height - 42);
		tv.setMaxHeight(this.height - 42);
		tv.setMinHeight(this.height - 42);
		// All results are added at once; if the list is empty the table shows its placeholder
		// label instead of rows.
		tv.getItems().addAll(findResults);
		VBox container = new VBox();
		container.getChildren().add(tv);
		
		return container;
		
	}
	
	/**
	 * Builds a spinner centered across the stage width 40 px below the top, with the message label
	 * 10 px under it at the same width.
	 */
	private VBox getLoadIndicator(String msg) {
		
		VBox container = new VBox();
		
		StackPane centeredBox = new StackPane();
		centeredBox.setPrefWidth(this.width);
		ProgressIndicator loader = new ProgressIndicator();
		centeredBox.getChildren().add(loader);
		container.getChildren().add(centeredBox);
		VBox.setMargin(centeredBox, new Insets(40, 0, 0, 0));
			
		Label lbl = new Label(msg);
		lbl.setStyle("-fx-text-fill: #ffffff");
		lbl.setAlignment(Pos.CENTER);
		lbl.setPrefWidth(this.width);
		container.getChildren().add(lbl);
		VBox.setMargin(lbl, new Insets(10, 0, 0, 0));
		
		return container;
		
	}

	private void doFindUsage() {
		
		// The list returned by PageManager is extended in place with the event and template
		// matches, so rows appear grouped as pages, then global events, then templates; duplicates
		// are not removed.
		ArrayList<FindResult> findResults = PageManager.get().findPagesWithValueId(this.value);
		findResults.addAll(GlobalEventManager.get().findValueReferences(this.value));
		findResults.addAll(TemplateManager.get().findValueReferences(this.value));
		// The center is swapped through Platform.runLater so the scene graph change runs on the
		// JavaFX application thread whichever thread ran the delayed search.
		Platform.runLater(() -> {
			showSummary(findResults);
		});
		
	}
	
	private void showSummary(ArrayList<FindResult> findResults) {
		
		// Replaces the loading indicator with the results table; the root's top is left untouched.
		this.root.setCenter(getResultsView(findResults));
		
	}
	
	/**
	 * None of the columns gets a cell value factory, so each cell's item stays null and every cell
	 * reads its FindResult from the owning row instead.
	 */
	@SuppressWarnings("unchecked")
	private TableView<FindResult> createTableView() {
		
		//Create the table
		TableView<FindResult> list = new TableView<FindResult>();
		
		//Usage
		TableColumn<FindResult, String> nameColumn = new TableColumn<>("Usage");
		nameColumn.setCellFactory(column -> {
			return new TableCell<FindResult, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// Text and graphic are cleared first, so a recycled cell that becomes empty
					// does not keep the content of the row it showed before.
					setText(null);
					setGraphic(null);
					// During cell reuse the row, or its item, can be null; in both cases the cell
					// is left blank.
					if (!empty && getTableRow() != null) {
						FindResult value = getTableRow().getItem();
						if (value != null) {
							HBox line = new HBox();
							// The Usage column shows the find type string in grey bold text on a
							// fixed 32 px line.
							String name = value.getFindTypeString();
							HBox header = new HBox();
							JavaFXUtils.setNodeExactHeight(header, 32);
							Label title = new Label(name);
							JavaFXUtils.setNodeExactHeight(title, 32);
							title.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #909090;");
							title.setWrapText(true);
							header.getChildren().add(title);
							title.setAlignment(Pos.CENTER_LEFT);
							line.getChildren().add(header);
							line.setPadding(new Insets(7, 0, 0, 0));
			    			setGraphic(line);						
						}	
					}
				}
			};
		});
		nameColumn.setMinWidth(100);
		list.getColumns().add(nameColumn);		

		//Origin
		TableColumn<FindResult, String> pageColumn = new TableColumn<>("Origin");
		pageColumn.setCellFactory(column -> {
			return new TableCell<FindResult, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					setGraphic(null);
					if (!empty && getTableRow() != null) {
						FindResult value = getTableRow().getItem();
						if (value != null) {
							HBox line = new HBox();
							Label lbl = new Label(value.getOriginTypeString());
							String css = "-fx-text-fill: #ffffff;-fx-background-radius: 7;-fx-font-size: 12px;-fx-alignment: center;-fx-padding: 5 10 5 10;";
							// The origin type picks the badge color; the menu code treats 1 as
							// page, 2 as flow and 3 as event, and any other value gets no
							// background color.
							switch(value.getOriginType()) {
								case 1: css += "-fx-background-color: #2278d5;"; break;
								case 2: css += "-fx-background-color: #ab312e;"; break;
								case 3: css += "-fx-background-color: #7cab2e;"; break;
							}
							lbl.setStyle(css);
							// The badge's min and max widths are tied to its preferred width and
							// it never grows, so its size follows its text and the origin name
							// beside it takes the rest.
							lbl.setMinWidth(Region.USE_PREF_SIZE);
							lbl.setPrefWidth(Region.USE_COMPUTED_SIZE);
							lbl.setMaxWidth(Region.USE_PREF_SIZE);
							HBox.setHgrow(lbl, Priority.NEVER);
							line.getChildren().add(lbl);
							HBox.setMargin(lbl, new Insets(4, 10, 0, 0));
							// The origin name follows the badge in white bold text, wrapped within
							// the 32 px line.
							String name = value.getOriginName();
							HBox header = new HBox();
							JavaFXUtils.setNodeExactHeight(header, 32);
							Label title = new Label(name);
							JavaFXUtils.setNodeExactHeight(title, 32);
							title.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #ffffff;");
							title.setWrapText(true);
							header.getChildren().add(title);
							title.setAlignment(Pos.CENTER_LEFT);
							line.getChildren().add(header);
							line.setPadding(new Insets(7, 0, 0, 0));
			    			setGraphic(line);						
						}	
					}
				}
			};
		});
		pageColumn.setMinWidth(300);
		list.getColumns().add(pageColumn);				
		
		//Grid Location
		TableColumn<FindResult, String> locColumn = new TableColumn<>("Location");
		locColumn.setCellFactory(column -> {
			return new TableCell<FindResult, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					setGraphic(null);
					if (!empty && getTableRow() != null) {
						FindResult value = getTableRow().getItem();
						if (value != null) {
							HBox line = new HBox();
							// A dash is shown when the result has no grid location; otherwise the
							// location's toString text is used.
							String name = "-";
							if (value.getGridLocation() != null) name = value.getGridLocation().toString();
							HBox header = new HBox();
							JavaFXUtils.setNodeExactHeight(header, 32);
							Label title = new Label(name);
							JavaFXUtils.setNodeExactHeight(title, 32);
							title.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #c0c0c0;");
							title.setWrapText(true);
							header.getChildren().add(title);
							title.setAlignment(Pos.CENTER_LEFT);
							line.getChildren().add(header);
							line.setPadding(new Insets(7, 0, 0, 0));
			    			setGraphic(line);						
						}	
					}
				}
			};
		});
		locColumn.setMinWidth(100);
		list.getColumns().add(locColumn);	
		
		//Entity
		TableColumn<FindResult, String> entityColumn = new TableColumn<>("Entity");
		entityColumn.setCellFactory(column -> {
			return new TableCell<FindResult, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					setGraphic(null);
					if (!empty && getTableRow() != null) {
						FindResult value = getTableRow().getItem();
						if (value != null) {
							HBox line = new HBox();
							// The Entity column shows the entity type string of the result.
							String name = value.getEntityTypeString();
							HBox header = new HBox();
							JavaFXUtils.setNodeExactHeight(header, 32);
							Label title = new Label(name);
							JavaFXUtils.setNodeExactHeight(title, 32);
							title.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #ffffff;");
							title.setWrapText(true);
							header.getChildren().add(title);
							title.setAlignment(Pos.CENTER_LEFT);
							line.getChildren().add(header);
							line.setPadding(new Insets(7, 0, 0, 0));
			    			setGraphic(line);						
						}	
					}
				}
			};
		});
		entityColumn.setMinWidth(150);
		list.getColumns().add(entityColumn);	
		
		//Entity Name
		TableColumn<FindResult, String> descColumn = new TableColumn<>("Description");
		descColumn.setCellFactory(column -> {
			return new TableCell<FindResult, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					setGraphic(null);
					if (!empty && getTableRow() != null) {
						FindResult value = getTableRow().getItem();
						if (value != null) {
							HBox line = new HBox();
							// The Description column shows the entity name, in the widest column
							// at a 400 px minimum.
							String name = value.getEntityName();
							HBox header = new HBox();
							JavaFXUtils.setNodeExactHeight(header, 32);
							Label title = new Label(name);
							JavaFXUtils.setNodeExactHeight(title, 32);
							title.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #ffffff;");
							title.setWrapText(true);
							header.getChildren().add(title);
							title.setAlignment(Pos.CENTER_LEFT);
							line.getChildren().add(header);
							line.setPadding(new Insets(7, 0, 0, 0));
			    			setGraphic(line);						
						}	
					}
				}
			};
		});
		descColumn.setMinWidth(400);
		list.getColumns().add(descColumn);	
	
		//Default text
		list.setPlaceholder(new Label("No References to the Value are found..."));
		
		//Apply the selected styling
		list.getStyleClass().add("GenericTableView");
		// The current color scheme from the theme manager is applied as an inline style on top of
		// the GenericTableView class.
		list.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Each row gets a right-click handler; on an empty row createOptionsMenuFor returns null,
		// so no menu appears.
		list.setRowFactory(tableview -> {
		    TableRow<FindResult> row = new TableRow<FindResult>();
		    row.setOnMouseClicked(event -> {
		        if (event.getButton() == MouseButton.SECONDARY) {
				    ContextMenu optionsMenu = createOptionsMenuFor(row);
				    if (optionsMenu != null) {
				    	// The menu opens at the pointer's screen position, read through AWT
				    	// MouseInfo, not from the click event.
				    	optionsMenu.show(row, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
				    }
		        }
		    });
		    return row;
		});
		
		return list;
	}
	
	/**
	 * Builds the menu for one row; which items it holds depends only on the result's origin type.
	 */
	private ContextMenu createOptionsMenuFor(TableRow<FindResult> row) {

		FindResult result = row.getItem();
		
		if (result == null) {
			return null;
		}
		
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
		
		if (result.getOriginType() == 1) { //PAGE
		
			MenuItem menuItem = new MenuItem();
			menuItem.setText(Messages.getString("Values.label_open_page"));
			menuItem.setOnAction((event) -> {
				// Opens the page by posting a DeepLink that carries the result's page path.
				PubSub.get().post(new DeepLink(1001, result.getPagePath()));
			});
			menu.getItems().add(menuItem);
			
			menuItem = new MenuItem();
			menuItem.setText(Messages.getString("Values.label_open_button"));
			menuItem.setOnAction((event) -> {
				// Carries the page path together with the grid location, so the deep link can
				// point at the referencing cell on that page.
				PubSub.get().post(new DeepLink(1002, result.getPagePath(), result.getGridLocation()));
			});
			menu.getItems().add(menuItem);
			
		}
		else if (result.getOriginType() == 3) { //EVENT

			MenuItem menuItem = new MenuItem();
			menuItem.setText(Messages.getString("Values.label_open_event"));
			menuItem.setOnAction((event) -> {
				// Event links are identified by the result's entity id string and not by a path.
				PubSub.get().post(new DeepLink(1003, result.getEntityIdString()));
			});
			menu.getItems().add(menuItem);			
			
		}
		else if (result.getOriginType() == 2) { //FLOW

			MenuItem menuItem = new MenuItem();
			menuItem.setText(Messages.getString("Values.label_open_flow"));
			menuItem.setOnAction((event) -> {
				// Flow links also use the entity id string, under a different link code than
				// events.
				PubSub.get().post(new DeepLink(1004, result.getEntityIdString()));
			});
			menu.getItems().add(menuItem);			
			
		}
		
		return menu;
		
	}	

}
