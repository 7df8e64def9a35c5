/*
 * Builds an undecorated dialog that collects a URL, body data, authorization and content-type
 * headers, and three custom header name/value pairs for an HttpPatchAction. When the confirm
 * handler runs, it either writes the fields back into the action given to setData or creates a new
 * action and hands it to the parent stage. Only a TouchButtonStage or FlowEditorStage parent
 * receives the result. The constructor builds every text field through getLeftControls, so setData
 * can only be called after construction, and it must be called before confirming to switch the
 * dialog into edit mode. Dragging the title bar moves the window, and Escape hides it.
 */
package app.categories.http.stages;

import app.categories.http.actions.HttpPatchAction;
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

public class AddHttpPatchActionStage extends Stage
{
	/**
	 * Integer codes added once in the static block below and exposed publicly for other code to
	 * consult; nothing in this class reads the set.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static
	{
		IS_ALLOWED_IN.add(0); 
		IS_ALLOWED_IN.add(10); 
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9); 
		IS_ALLOWED_IN.add(5); 
		IS_ALLOWED_IN.add(4);
	}
	/**
	 * Lets the anonymous event handlers reach this stage to hide or move it, since inside them
	 * `this` is the handler object.
	 */
	private AddHttpPatchActionStage ref = this;
	/**
	 * Pointer position inside the scene, recorded on mouse press and subtracted while dragging so
	 * the window keeps the same point under the cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
    /**
     * Receives the finished action; a parent of any type other than TouchButtonStage or
     * FlowEditorStage makes confirm only hide the dialog.
     */
    private Stage parent;
    
	/**
	 * Holds the request URL; its text is passed to setUrl on confirm.
	 */
	private TextField urlTextfield;	
	private TextField httpHeaderAuthTextfield;
	private TextField httpHeaderContentTextfield;
	private TextField httpDataTextfield;
	private TextField httpHeaderCustom1field;
	private TextField httpHeaderCustom2field;
	private TextField httpHeaderCustom3field;
	/**
	 * The Desc fields hold header names and pair by number with the Custom value fields above, so
	 * Desc1 goes with Custom1 and so on.
	 */
	private TextField httpHeaderCustomDesc1field;
	private TextField httpHeaderCustomDesc2field;
	private TextField httpHeaderCustomDesc3field;
	
	/**
	 * isEditing and editAction are only set together, by setData; while isEditing is false,
	 * confirm builds a new action instead.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;
	
	/**
	 * Stays -1 when no args are given; it is forwarded only to TouchButtonStage.addAction.
	 */
	private int resultIndex = -1;
	
	public AddHttpPatchActionStage(Stage parent, Object[] args)
	{
		this.parent = parent;
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		if(args!=null && args.length > 0)
		{
			// Only the last element of args is used, and it must be an Integer or this cast throws
			// ClassCastException; for args {x, 3}, resultIndex becomes 3.
			resultIndex = (Integer)args[args.length-1];
		}
		
		BorderPane root = new BorderPane();
		
		// Add the Bottom Controls From the Base
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		    	// Reads all ten fields before branching, so both the edit and create paths use the
		    	// same snapshot of the form.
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
		    	// Do a Edit Action
		    	if(isEditing)
		    	{
		    		((HttpPatchAction)editAction).setUrl(inputValue);
		    		((HttpPatchAction)editAction).setData(data);
		    		((HttpPatchAction)editAction).setHeaderContentType(headerContent);
		    		((HttpPatchAction)editAction).setHeaderAuth(headerAuth);
		    		((HttpPatchAction)editAction).setCustomHeaderDesc1(ch1);
		    		((HttpPatchAction)editAction).setCustomHeaderDesc2(ch2);
		    		((HttpPatchAction)editAction).setCustomHeaderDesc3(ch3);
		    		((HttpPatchAction)editAction).setCustomHeaderValue1(chv1);
		    		((HttpPatchAction)editAction).setCustomHeaderValue2(chv2);
		    		((HttpPatchAction)editAction).setCustomHeaderValue3(chv3);
		    		((HttpPatchAction)editAction).resetActionLineViews();
		    		// The edited object is changed in place rather than added again, so the parent
		    		// is only asked to reload its views.
		    		if(parent instanceof TouchButtonStage)
		    		{
		    			((TouchButtonStage) parent).reloadActionsAndEvents();
		    		}
		    		else if(parent instanceof FlowEditorStage)
		    		{
		    			((FlowEditorStage) parent).reloadActionsAndEvents();
		    		}
		    	}
		    	// Do a New Action
		    	else
		    	{
		    		// Receives the same ten values as the edit branch; FlowEditorStage.addAction
		    		// is called without resultIndex, so the index only matters for a
		    		// TouchButtonStage parent.
		    		HttpPatchAction action = new HttpPatchAction();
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
		    		if(parent instanceof TouchButtonStage)
		    		{
		    			((TouchButtonStage) parent).addAction(action, resultIndex);
		    		}
		    		else if(parent instanceof FlowEditorStage)
		    		{
		    			((FlowEditorStage) parent).addAction(action);
		    		}
		    	}
		 
		    	// Runs after either branch, so the dialog closes on confirm even when the parent
		    	// type matched neither case.
		    	ref.hide();
		    }
		}));
		 
		// Add the title bar from the base
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddHttpPatchActionStage.Title")); 
		
		// Add draggable options
		setDraggable(titleBar);
		
		root.setTop(titleBar);
		// All inputs live in the left region; the center and right regions are the empty boxes
		// returned below.
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		
		stageContainer.getChildren().add(root);
			 
		// The fixed 660x450 scene must hold the left column, whose custom header rows are 600
		// pixels wide plus margins.
		Scene scene = new Scene(stageContainer, 660, 450);
		
		scene.setFill(Color.valueOf("#1e1e1e")); 
		setScene(scene);

        // Consumes every key press that reaches the scene, not just Escape, so none of them
        // travels further up the event chain.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event)
            {
                if (event.getCode() == KeyCode.ESCAPE)
                {
                    ref.hide();
                }             
                event.consume();
            }
        });
	}
	
	/**
	 * Accepts any BorderPane, although the constructor only passes the title bar. For example, a
	 * press at scene point (40, 10) followed by a drag to screen point (500, 300) moves the window
	 * to (460, 290).
	 */
	public void setDraggable(BorderPane root) 
	{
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
	 * Creates and assigns all ten text fields, so it must run before setData or the confirm
	 * handler touches them. The rows are stacked as URL, data, the optional-headers title, auth,
	 * content type, then the three custom rows.
	 */
	private BorderPane getLeftControls()
	{
		BorderPane box = new BorderPane();	
		
		// Used only to fix the optional-headers title at 26 * 2 = 52 pixels high.
		int SIZE_CORRECTION = 26;
		VBox vbox = new VBox(10);	
		
		HBox urlBox = new HBox();
		Label lblPage = new Label(Messages.getString("HttpPatchAction.Label_http_patch"));
		lblPage.getStyleClass().add("StandardLabel");		
		JavaFXUtils.setNodeExactWidth(lblPage, 300);
		HBox.setMargin(lblPage, new Insets(3, 0, 0, 0));
		urlBox.getChildren().add(lblPage);   

		// Labels and fields are both 300 wide, so each labelled row is about 600 pixels plus the
		// small "+" button.
		urlTextfield = new TextField(); 
		urlTextfield.getStyleClass().add("StandardTextfield");
		urlTextfield.setPrefWidth(300);
		urlTextfield.setMaxWidth(300);
		urlBox.getChildren().add(urlTextfield);
		Button btnGetAddTag = new Button("+");
		btnGetAddTag.getStyleClass().add("StandardButtonDarker");
		btnGetAddTag.setOnAction(new EventHandler<ActionEvent>() 
		{
			@Override
			public void handle(ActionEvent event) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {			
					@Override
					public void onClickedOption(DynamicVar value) 
					{
						String currentValue = urlTextfield.getText();
						urlTextfield.setText(currentValue + value.getCode());
					}
				}, true);	
								
				// The popup opens at the mouse pointer's current screen position, read through AWT
				// MouseInfo, rather than being anchored to the button.
				popup.show(btnGetAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);			
			}
		});

		urlBox.getChildren().add(btnGetAddTag);
	
		
		// Repeats the URL row's pattern for the body data: a label, a 300-wide field and a "+"
		// button that appends a variable code.
		HBox dataBox = new HBox();
		Label lblData = new Label(Messages.getString("HTTP.label_data"));
		lblData.getStyleClass().add("StandardLabel");		
		JavaFXUtils.setNodeExactWidth(lblData, 300);
		HBox.setMargin(lblData, new Insets(3, 0, 0, 0));
		dataBox.getChildren().add(lblData);   
		
		httpDataTextfield = new TextField(); 
		httpDataTextfield.getStyleClass().add("StandardTextfield");
		httpDataTextfield.setPrefWidth(300);
		httpDataTextfield.setMaxWidth(300);
		dataBox.getChildren().add(httpDataTextfield);  
		
		Button btnDataAddTag = new Button("+");
		btnDataAddTag.getStyleClass().add("StandardButtonDarker");
		btnDataAddTag.setOnAction(new EventHandler<ActionEvent>() 
		{
			@Override
			public void handle(ActionEvent event) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {			
					@Override
					public void onClickedOption(DynamicVar value) 
					{
						String currentValue = httpDataTextfield.getText();
						httpDataTextfield.setText(currentValue + value.getCode());
					}
				}, true);	
								
				popup.show(btnDataAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);			
			}
		});
		dataBox.getChildren().add(btnDataAddTag);
		
		// Same pattern again for the authorization header value.
		HBox authBox = new HBox();
		Label lblAuth = new Label(Messages.getString("HTTP.authorization_header"));
		lblAuth.getStyleClass().add("StandardLabel");		
		JavaFXUtils.setNodeExactWidth(lblAuth, 300);
		HBox.setMargin(lblAuth, new Insets(3, 0, 0, 0));
		authBox.getChildren().add(lblAuth);   
		
		httpHeaderAuthTextfield = new TextField(); 
		httpHeaderAuthTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderAuthTextfield.setPrefWidth(300);
		httpHeaderAuthTextfield.setMaxWidth(300);
		authBox.getChildren().add(httpHeaderAuthTextfield);  
		
		Button btnAuthAddTag = new Button("+");
		btnAuthAddTag.getStyleClass().add("StandardButtonDarker");
		btnAuthAddTag.setOnAction(new EventHandler<ActionEvent>() 
		{
			@Override
			public void handle(ActionEvent event) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {			
					@Override
					public void onClickedOption(DynamicVar value) 
					{
						String currentValue = httpHeaderAuthTextfield.getText();
						httpHeaderAuthTextfield.setText(currentValue + value.getCode());
					}
				}, true);	
								
				popup.show(btnAuthAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);			
			}
		});
		authBox.getChildren().add(btnAuthAddTag);
		
		// Same pattern again for the content-type header value.
		HBox headerBox = new HBox();
		Label lblContent = new Label(Messages.getString("HTTP.content_type_header"));
		lblContent.getStyleClass().add("StandardLabel");		
		JavaFXUtils.setNodeExactWidth(lblContent, 300);
		HBox.setMargin(lblContent, new Insets(3, 0, 0, 0));
		headerBox.getChildren().add(lblContent);   
		
		httpHeaderContentTextfield = new TextField(); 
		httpHeaderContentTextfield.getStyleClass().add("StandardTextfield");
		httpHeaderContentTextfield.setPrefWidth(300);
		httpHeaderContentTextfield.setMaxWidth(300);
		headerBox.getChildren().add(httpHeaderContentTextfield);  
		
		Button btnHeaderAddTag = new Button("+");
		btnHeaderAddTag.getStyleClass().add("StandardButtonDarker");
		btnHeaderAddTag.setOnAction(new EventHandler<ActionEvent>() 
		{
			@Override
			public void handle(ActionEvent event) {
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(null, new DynamicVar.TagOptionListener() {			
					@Override
					public void onClickedOption(DynamicVar value) 
					{
						String currentValue = httpHeaderContentTextfield.getText();
						httpHeaderContentTextfield.setText(currentValue + value.getCode());
					}
				}, true);	
								
				popup.show(btnHeaderAddTag.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);			
			}
		});
		headerBox.getChildren().add(btnHeaderAddTag);
		
		// The title is placed in the column between the data row and the auth row, so the auth and
		// content-type rows sit under it.
		Label lbloptional = new Label(Messages.getString("HTTP.label_optional_headers"));
		lbloptional.getStyleClass().add("StandardTitle");
			
		lbloptional.setPrefHeight(SIZE_CORRECTION * 2);
		lbloptional.setMinHeight(SIZE_CORRECTION * 2);
		lbloptional.setMaxHeight(SIZE_CORRECTION * 2);

		
		// Each custom row has a 280-wide name field with a 20-pixel right margin and a 300-wide
		// value field, 600 in total, so the columns line up with the 300 + 300 labelled rows
		// above. These rows have no "+" button.
		HBox custom1Box = new HBox();
			httpHeaderCustomDesc1field = new TextField(); 
		httpHeaderCustomDesc1field.getStyleClass().add("StandardTextfield");
		httpHeaderCustomDesc1field.setPrefWidth(280);
		httpHeaderCustomDesc1field.setMaxWidth(280);
		
		HBox.setMargin(httpHeaderCustomDesc1field, new Insets(0, 20, 0, 0));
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
		HBox.setMargin(httpHeaderCustomDesc2field, new Insets(0, 20, 0, 0));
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
		
		HBox.setMargin(httpHeaderCustomDesc3field, new Insets(0, 20, 0, 0));
			custom3Box.getChildren().add(httpHeaderCustomDesc3field);
			httpHeaderCustom3field = new TextField(); 
		httpHeaderCustom3field.getStyleClass().add("StandardTextfield");
		httpHeaderCustom3field.setPrefWidth(300);
		httpHeaderCustom3field.setMaxWidth(300);
			custom3Box.getChildren().add(httpHeaderCustom3field);
		
		vbox.getChildren().addAll(urlBox, dataBox, lbloptional, authBox, headerBox, custom1Box, custom2Box, custom3Box);	
				
		box.setLeft(vbox);		
		// The 24-pixel top margin separates the first row from the title bar.
		BorderPane.setMargin(vbox, new Insets(24, 10, 10, 10));		
		return box;
	}
	
	/**
	 * Returns an empty box that only fills the center slot of the root layout.
	 */
	private VBox getMiddelControls()
	{
		return new VBox(10);
	}
	
	/**
	 * Returns an empty box that only fills the right slot of the root layout.
	 */
	private VBox getRightControls()
	{
		return new VBox(10);
	}
	
	/**
	 * Switches the dialog into edit mode and fills the form from the given action. The action must
	 * be an HttpPatchAction or the casts throw ClassCastException. Later confirms write into this
	 * same object instead of creating a new one.
	 */
	public void setData(BaseAction editAction)
	{
		this.editAction = editAction;
		isEditing = true;
		
		// The four main values go through string concatenation before display, while the custom
		// header names and values below are passed to setText as returned.
		urlTextfield.setText("" + ((HttpPatchAction)editAction).getUrl());
		httpDataTextfield.setText("" + ((HttpPatchAction)editAction).getData());
		httpHeaderAuthTextfield.setText("" + ((HttpPatchAction)editAction).getHeaderAuth());
		httpHeaderContentTextfield.setText("" + ((HttpPatchAction)editAction).getHeaderContentType());
		httpHeaderCustomDesc1field.setText(((HttpPatchAction)editAction).getCustomHeaderDesc1());
		httpHeaderCustomDesc2field.setText(((HttpPatchAction)editAction).getCustomHeaderDesc2());
		httpHeaderCustomDesc3field.setText(((HttpPatchAction)editAction).getCustomHeaderDesc3());
		httpHeaderCustom1field.setText(((HttpPatchAction)editAction).getCustomHeaderValue1());
		httpHeaderCustom2field.setText(((HttpPatchAction)editAction).getCustomHeaderValue2());
		httpHeaderCustom3field.setText(((HttpPatchAction)editAction).getCustomHeaderValue3());
	}
}
