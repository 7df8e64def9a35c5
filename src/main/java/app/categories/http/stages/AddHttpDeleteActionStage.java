/*
 * Shows an undecorated dialog for entering or editing an HTTP DELETE action: URL, data,
 * authorization and content-type headers, and three custom header name/value pairs. The
 * constructor builds the title bar, field rows and bottom controls, then wires a save handler that
 * reads every field. If setData was called first, the handler writes the values into that existing
 * action and asks the parent stage to reload. Otherwise it builds a new HttpDeleteAction and hands
 * it to the parent's addAction. Either way the dialog then hides, and Escape also hides it.
 */
package app.categories.http.stages;

import app.categories.http.actions.HttpDeleteAction;
import app.core.api.actions.BaseAction;
import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicVar;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;

import java.awt.MouseInfo;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddHttpDeleteActionStage extends Stage {
	
	/**
	 * Public static set of integer codes, filled once when the class loads; nothing in this class
	 * reads it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Lets the anonymous handlers reach the stage, because inside them this means the handler
	 * object.
	 */
	private AddHttpDeleteActionStage ref = this;
	/**
	 * Pointer position within the scene at mouse press, kept so setDraggable can place the window
	 * during a drag.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	/**
	 * Target of the save handler: only TouchButtonStage and FlowEditorStage receive the result,
	 * and any other parent gets nothing.
	 */
	private Stage parent;
	
	private TextField urlTextfield;
	private TextField httpHeaderAuthTextfield;
	private TextField httpHeaderContentTextfield;
	private TextField httpDataTextfield;
	
	private TextField httpHeaderCustom1field;
	private TextField httpHeaderCustom2field;
	private TextField httpHeaderCustom3field;
	private TextField httpHeaderCustomDesc1field;
	private TextField httpHeaderCustomDesc2field;
	private TextField httpHeaderCustomDesc3field;
	
	/**
	 * Switched on only by setData; it decides whether saving updates editAction or creates a new
	 * action.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;
	/**
	 * Stays -1 unless the constructor gets extra args; it is passed only to
	 * TouchButtonStage.addAction.
	 */
	private int resultIndex = -1;
	
	/**
	 * Constructor
	 * @param parent
	 * @param args
	 */
	public AddHttpDeleteActionStage(Stage parent, Object[] args) {
		this.parent = parent;
		// With no system title bar, the window can only be moved through the custom title bar that
		// setDraggable wires up.
		this.initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		//see if extra args were passed
		if(args != null && args.length > 0) {
			// The last element must unbox to int, so args {"a", 3} gives resultIndex 3; earlier
			// elements are ignored.
			resultIndex = (int) args[(args.length-1)];
		}
		
		BorderPane root = new BorderPane();
		
		// Save handler for the bottom controls. All ten fields are read before branching, so both
		// branches store the same values.
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				
				String inputValue = urlTextfield.getText();
				String headerAuth = httpHeaderAuthTextfield.getText();
				String headerContent = httpHeaderContentTextfield.getText();
				String data = httpDataTextfield.getText();
				
				String ch1 = httpHeaderCustomDesc1field.getText();
				String ch2 = httpHeaderCustomDesc2field.getText();
				String ch3 = httpHeaderCustomDesc3field.getText();
				
				String chv1 = httpHeaderCustom1field.getText();
				String chv2 = httpHeaderCustom2field.getText();
				String chv3 = httpHeaderCustom3field.getText();
				
				// Edit mode assumes editAction is an HttpDeleteAction, since setData stores it
				// unchecked and every setter call casts it.
				if(isEditing) {
					((HttpDeleteAction)editAction).setUrl(inputValue);
					((HttpDeleteAction)editAction).setData(data);
					((HttpDeleteAction)editAction).setHeaderContentType(headerContent);
					((HttpDeleteAction)editAction).setHeaderAuth(headerAuth);
					
					((HttpDeleteAction)editAction).setCustomHeaderDesc1(ch1);
					((HttpDeleteAction)editAction).setCustomHeaderDesc2(ch2);
					((HttpDeleteAction)editAction).setCustomHeaderDesc3(ch3);
					
					((HttpDeleteAction)editAction).setCustomHeaderValue1(chv1);
					((HttpDeleteAction)editAction).setCustomHeaderValue2(chv2);
					((HttpDeleteAction)editAction).setCustomHeaderValue3(chv3);
					
					//reset view data
					((HttpDeleteAction)editAction).resetActionLineViews();
					
					//reload action and event data
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).reloadActionsAndEvents();
					}
					else if(parent instanceof FlowEditorStage) {
						((FlowEditorStage)parent).reloadActionsAndEvents();
						
					}
				}
				else {
					// The new action is not kept by this stage; after addAction it belongs to the
					// parent. FlowEditorStage's addAction takes no index, so resultIndex reaches
					// only TouchButtonStage.
					HttpDeleteAction action = new HttpDeleteAction();
					action.setUrl(inputValue);
					action.setData(data);
					action.setHeaderContentType(headerContent);
					action.setHeaderAuth(headerAuth);
					
					action.setCustomHeaderDesc1(ch1);
					action.setCustomHeaderDesc2(ch2);
					action.setCustomHeaderDesc3(ch3);
					
					action.setCustomHeaderValue1(chv1);
					action.setCustomHeaderValue2(chv2);
					action.setCustomHeaderValue3(chv3);
					
					if(parent instanceof TouchButtonStage) {
						((TouchButtonStage)parent).addAction(action, resultIndex);
					}
					else if(parent instanceof FlowEditorStage) {
						((FlowEditorStage)parent).addAction(action);
					}
				}
				
				// Runs after both branches, so the dialog closes even when the parent was neither
				// known stage type.
				ref.hide();
			}
		}));
		
		//set the default title bar
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHttpDeleteActionStage.Title"));
		// The title bar is the drag handle, which makes up for the undecorated style.
		setDraggable(titleBar);
		root.setTop(titleBar);
		
		root.setLeft(getLeftControls());
		// The centre and right panes come back empty, so the left pane holds every input.
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		
		stageContainer.getChildren().add(root);
		
		//scene
		Scene scene = new Scene(stageContainer, 660, 450);
		// The scene gets a fixed 660 by 450 size and a dark fill behind the styled container.
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		
		//escape key handler
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			// Runs at scene level, so focused text fields see a key first. Every key press that
			// reaches here is consumed, and only Escape closes the dialog without saving.
			public void handle(KeyEvent event) {
				if(event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				event.consume();
			}
		});
	}
	
	/**
	 * set frame draggable
	 * @param root
	 */
	public void setDraggable(BorderPane root) {
		// On press, stores where the pointer sits inside the scene. On drag, moves the window so
		// that point stays under the pointer: press at sceneX 40, then drag to screenX 500, and
		// the stage X becomes 460.
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override 
            public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
		        yOffset = event.getSceneY();
            }
        });
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override 
            public void handle(MouseEvent event) {
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
            }
        });
	}
	
	/**
	 * Get left controls
	 * @return
	 */
	private BorderPane getLeftControls() {		
		//get box
		BorderPane box = new BorderPane();
		// Height unit for the optional-headers title, which is locked to 2 × 26 = 52 pixels
		// through pref, min and max.
		int SIZE_CORRECTION = 26;
		//create container
		VBox vbox = new VBox(10.0);
		
		//create the container and fields for the request URL
		HBox urlBox = new HBox();	
		
		// Each labelled row is a 300-pixel label, a 300-pixel field and a "+" button that inserts
		// dynamic-variable tags.
		Label lblPage = new Label(Messages.getString("HttpDeleteAction.Label_http_delete"));
		lblPage.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblPage, 300);
		HBox.setMargin(lblPage, new Insets(3,0,0,0));
		urlBox.getChildren().add(lblPage);
		
		urlTextfield = new TextField();
		urlTextfield.getStyleClass().add("StandardTextfield");
		urlTextfield.setPrefWidth(300);
		urlTextfield.setMaxWidth(300);
		urlBox.getChildren().add(urlTextfield);
		
		Button btnGetAddTag = new Button("+");
		btnGetAddTag.getStyleClass().add("StandardButtonDarker");
		btnGetAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				// The tag menu's callback appends the chosen variable's code to the end of the
				// current text, not at the caret, so "abc" plus code X gives "abcX".
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
					@Override
					public void onClickedOption(DynamicVar value) {
						String currentValue = urlTextfield.getText();
						urlTextfield.setText(currentValue + value.getCode());
					}
				}, true);
				// The menu opens at the AWT pointer location, in screen coordinates, rather than
				// at a position on the button.
				popup.show(btnGetAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		urlBox.getChildren().add(btnGetAddTag);
		
		HBox dataBox = new HBox();	
		
		// Data row, stored through setData on the action; it follows the same label, field and
		// tag-button pattern as the URL row.
		Label lblData = new Label(Messages.getString("HTTP.label_data"));
		lblData.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblData, 300);
		HBox.setMargin(lblData, new Insets(3,0,0,0));
		dataBox.getChildren().add(lblData);
		
		httpDataTextfield = new TextField();
		httpDataTextfield.getStyleClass().add("StandardTextfield");
		httpDataTextfield.setPrefWidth(300);
		httpDataTextfield.setMaxWidth(300);
		dataBox.getChildren().add(httpDataTextfield);
		
		Button btnDataAddTag = new Button("+");
		btnDataAddTag.getStyleClass().add("StandardButtonDarker");
		btnDataAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
					@Override
					public void onClickedOption(DynamicVar value) {
						String currentValue = httpDataTextfield.getText();
						httpDataTextfield.setText(currentValue + value.getCode());
					}
				}, true);
				popup.show(btnDataAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		dataBox.getChildren().add(btnDataAddTag);
		
		//authorization header
		HBox authBox = new HBox();	
		
		// Authorization header row; its text is stored as the action's header auth value.
		Label lblAuth = new Label(Messages.getString("HTTP.authorization_header"));
		lblAuth.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblAuth, 300);
		HBox.setMargin(lblAuth, new Insets(3,0,0,0));
		authBox.getChildren().add(lblAuth);
		
		httpHeaderAuthTextfield = new TextField();
		httpHeaderAuthTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderAuthTextfield.setPrefWidth(300);
		httpHeaderAuthTextfield.setMaxWidth(300);
		authBox.getChildren().add(httpHeaderAuthTextfield);
		
		Button btnAuthAddTag = new Button("+");
		btnAuthAddTag.getStyleClass().add("StandardButtonDarker");
		btnAuthAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
					@Override
					public void onClickedOption(DynamicVar value) {
						String currentValue = httpHeaderAuthTextfield.getText();
						httpHeaderAuthTextfield.setText(currentValue + value.getCode());
					}
				}, true);
				popup.show(btnAuthAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		authBox.getChildren().add(btnAuthAddTag);
		
		//Content Type header
		HBox headerBox = new HBox();	
		
		// Content-type header row; its text is stored as the action's header content type.
		Label lblContent = new Label(Messages.getString("HTTP.content_type_header"));
		lblContent.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(lblContent, 300);
		HBox.setMargin(lblContent, new Insets(3,0,0,0));
		headerBox.getChildren().add(lblContent);
		
		httpHeaderContentTextfield = new TextField();
		httpHeaderContentTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderContentTextfield.setPrefWidth(300);
		httpHeaderContentTextfield.setMaxWidth(300);
		headerBox.getChildren().add(httpHeaderContentTextfield);
		
		Button btnHeaderAddTag = new Button("+");
		btnHeaderAddTag.getStyleClass().add("StandardButtonDarker");
		btnHeaderAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {
					@Override
					public void onClickedOption(DynamicVar value) {
						String currentValue = httpHeaderContentTextfield.getText();
						httpHeaderContentTextfield.setText(currentValue + value.getCode());
					}
				}, true);
				popup.show(btnHeaderAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});
		headerBox.getChildren().add(btnHeaderAddTag);
		
		// Section title for the optional headers. It is added to the VBox before the authorization
		// and content-type rows, so it sits above those rows too.
		Label lbloptional = new Label(Messages.getString("HTTP.label_optional_headers"));
		lbloptional.getStyleClass().add("StandardTitle");
		lbloptional.setPrefHeight(SIZE_CORRECTION*2);
		lbloptional.setMinHeight(SIZE_CORRECTION*2);
		lbloptional.setMaxHeight(SIZE_CORRECTION*2);
		
		//custom headers
		HBox custom1Box = new HBox();	
		// Custom rows have no label. Each name field is 280 wide with a 20-pixel right margin, so
		// 280 + 20 = 300 lines its value field up with the 300-pixel labels above.
		httpHeaderCustomDesc1field = new TextField();
		httpHeaderCustomDesc1field.getStyleClass().add("StandardTextfield");
		httpHeaderCustomDesc1field.setPrefWidth(280);
		httpHeaderCustomDesc1field.setMaxWidth(280);
		HBox.setMargin(httpHeaderCustomDesc1field, new Insets(0,20,0,0));
		custom1Box.getChildren().add(httpHeaderCustomDesc1field);
	
		httpHeaderCustom1field = new TextField();
		httpHeaderCustom1field.getStyleClass().add("StandardTextfield");
		httpHeaderCustom1field.setPrefWidth(300);
		httpHeaderCustom1field.setMaxWidth(300);
		custom1Box.getChildren().add(httpHeaderCustom1field);
		
		HBox custom2Box = new HBox();	
		httpHeaderCustomDesc2field = new TextField();
		httpHeaderCustomDesc2field.getStyleClass().add("StandardTextfield");
		httpHeaderCustomDesc2field.setPrefWidth(280);
		httpHeaderCustomDesc2field.setMaxWidth(280);
		HBox.setMargin(httpHeaderCustomDesc2field, new Insets(0,20,0,0));
		custom2Box.getChildren().add(httpHeaderCustomDesc2field);
	
		httpHeaderCustom2field = new TextField();
		httpHeaderCustom2field.getStyleClass().add("StandardTextfield");
		httpHeaderCustom2field.setPrefWidth(300);
		httpHeaderCustom2field.setMaxWidth(300);
		custom2Box.getChildren().add(httpHeaderCustom2field);
		
		HBox custom3Box = new HBox();	
		httpHeaderCustomDesc3field = new TextField();
		httpHeaderCustomDesc3field.getStyleClass().add("StandardTextfield");
		httpHeaderCustomDesc3field.setPrefWidth(280);
		httpHeaderCustomDesc3field.setMaxWidth(280);
		HBox.setMargin(httpHeaderCustomDesc3field, new Insets(0,20,0,0));
		custom3Box.getChildren().add(httpHeaderCustomDesc3field);
	
		httpHeaderCustom3field = new TextField();
		httpHeaderCustom3field.getStyleClass().add("StandardTextfield");
		httpHeaderCustom3field.setPrefWidth(300);
		httpHeaderCustom3field.setMaxWidth(300);
		custom3Box.getChildren().add(httpHeaderCustom3field);
		
		// This array fixes the top-to-bottom order: URL, data, optional title, auth, content type,
		// then custom rows 1 to 3.
		vbox.getChildren().addAll(new Node[]{urlBox,dataBox,lbloptional, authBox, headerBox, custom1Box, custom2Box, custom3Box});
		box.setLeft(vbox);
		// The 24-pixel top margin separates the first row from the title bar.
		BorderPane.setMargin(vbox, new Insets(24,10,10,10));
		return box;
	}
	
	/**
	 * Get middle controls
	 * @return
	 */
	private VBox getMiddelControls() {
		//get box
		VBox box = new VBox(10.0);
		
		// Empty VBox with 10-pixel spacing, placed in the BorderPane centre.
		return box;
	}
	
	/**
	 * Get right controls
	 * @return
	 */
	private VBox getRightControls() {
		//get box
		VBox box = new VBox(10.0);
		
		// Empty VBox with 10-pixel spacing, placed on the BorderPane right.
		return box;
	}
	
	/**
	 * Prefill existing data in controls
	 * @param editAction
	 */
	public void setData(BaseAction editAction) {
		// Must run after the constructor, because the text fields are created there. Calling it
		// switches the save handler to edit mode for this action.
		this.editAction = editAction;
		this.isEditing = true;
		
		//ready to prefill data
		urlTextfield.setText(""+((HttpDeleteAction)editAction).getUrl());
		// The "" + prefix converts the getter result to a string, so a null value shows as the
		// text null. The custom header setters below get their values without this conversion.
		httpDataTextfield.setText(""+((HttpDeleteAction)editAction).getData());
		httpHeaderAuthTextfield.setText(""+((HttpDeleteAction)editAction).getHeaderAuth());
		httpHeaderContentTextfield.setText(""+((HttpDeleteAction)editAction).getHeaderContentType());
		
		//set custom headers
		httpHeaderCustomDesc1field.setText(((HttpDeleteAction)editAction).getCustomHeaderDesc1());
		httpHeaderCustomDesc2field.setText(((HttpDeleteAction)editAction).getCustomHeaderDesc2());
		httpHeaderCustomDesc3field.setText(((HttpDeleteAction)editAction).getCustomHeaderDesc3());
		
		// Name and value of each custom header go back into the same numbered fields the save
		// handler reads, so an unchanged save writes identical values.
		httpHeaderCustom1field.setText(((HttpDeleteAction)editAction).getCustomHeaderValue1());
		httpHeaderCustom2field.setText(((HttpDeleteAction)editAction).getCustomHeaderValue2());
		httpHeaderCustom3field.setText(((HttpDeleteAction)editAction).getCustomHeaderValue3());
	}
}
