/*
 * Lets the user build or edit a KeyPressActionV2 in an undecorated, draggable dialog and hand the
 * result back to the stage that opened it. The user picks a keyboard layout, which rebuilds a grid
 * of key buttons from RawKeyUtils. Clicking a key appends it to the ordered selection list
 * `buttons`, which is drawn as a "+"-joined strip. On confirm, the duration text is parsed and the
 * keys and duration are written into a new action, or into the action passed to setData. The
 * parent is then told to add or reload the action. Calling setData after construction switches the
 * confirm handler from adding to editing.
 */
package app.categories.input.stages;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.KeyPressActionV2;
import app.core.alert.TpPopup;
import app.core.api.actions.BaseAction;
import app.core.objects.LanguageKeyboardInfo;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.RawKeyUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class AddKeyPressActionV2Stage extends Stage
{
	/**
	 * Filled once at class load by the static block below; a HashSet ignores duplicates, so the
	 * order of the adds has no effect.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Lets the anonymous handlers hide this stage without writing the qualified outer reference.
	 */
	private AddKeyPressActionV2Stage ref = this;
	private Stage parent;
	
	private HBox selectedKeys;
	private Label noKeysSelected;
	private TextField durationTextfield;
	private ComboBox<LanguageKeyboardInfo> keyboardLocaleSelector;
	private FlowPane vks;
	
	private static final int STAGE_WIDTH = 800;
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage stage;
	
	/**
	 * Default press length in milliseconds, shown in the duration field when the controls are
	 * built; setData overwrites it with the edited action's value.
	 */
	private int duration = 100;
	/**
	 * Selects which key set RawKeyUtils returns; it starts from the stored preference and is then
	 * changed by the layout combo box.
	 */
	private int languageCode = 0;
	
	/**
	 * Ordered list of chosen keys; the order here is both the strip's order and the order passed
	 * to addKeyValue on save.
	 */
	private ArrayList<RawKeyInfo> buttons;
	
	private boolean isEditing = false;
	private BaseAction editAction = null;
	/**
	 * Stays -1 unless the caller's last argument is an Integer; only TouchButtonStage.addAction
	 * receives it.
	 */
	private int resultIndex = -1;
	
	public AddKeyPressActionV2Stage(Stage parent, Object[] arguments)
	{
		super();
		
		stage = this;
		this.parent = parent;
		
		buttons = new ArrayList<RawKeyInfo>();
	
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		// The last argument, if an Integer, is the index to insert the new action at
		if(arguments != null && arguments.length > 0 && arguments[arguments.length-1] instanceof Integer)
			resultIndex = (Integer) arguments[arguments.length -1];
		
		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) 
			{
				// An unparsable duration keeps the dialog open and shows an error: "250" gives
				// time 250, while "12a" or an empty field fails. parseInt accepts a sign, so "-5"
				// passes as -5.
				boolean success = true;
				int time = 0;
				
				try
				{
					time = Integer.parseInt(durationTextfield.getText());
				} catch(NumberFormatException nfe) {
					success = false;
				}
				
				if(success)
				{
					// Edit mode replaces the action's keys with a fresh list, then re-adds
					// `buttons` in order, so keys removed with Clear do not survive. The parent
					// then reloads so its action list shows the new line views.
					if(isEditing)
					{
						((KeyPressActionV2)editAction).setKeysToPress(new ArrayList<RawKeyInfo>());
						for(RawKeyInfo key : buttons)
						{
							((KeyPressActionV2)editAction).addKeyValue(key);
						}
						((KeyPressActionV2)editAction).setPressDuration(time);
						((KeyPressActionV2)editAction).resetActionLineViews();
						if(parent instanceof TouchButtonStage)
						{
							((TouchButtonStage)parent).reloadActionsAndEvents();
						} else if(parent instanceof FlowEditorStage) {
							((FlowEditorStage)parent).reloadActionsAndEvents();
						}
					} else {
						// A FlowEditorStage parent gets the action without resultIndex; only
						// TouchButtonStage honours an insert position.
						KeyPressActionV2 action = new KeyPressActionV2();
						for(RawKeyInfo key : buttons)
						{
							action.addKeyValue(key);
						}
						action.setPressDuration(time);
						if(parent instanceof TouchButtonStage)
						{
							((TouchButtonStage)parent).addAction(action, resultIndex);
						} else if(parent instanceof FlowEditorStage) {
							((FlowEditorStage)parent).addAction(action);
						}
					}
					// The dialog closes only after a successful parse; an unknown parent type
					// still closes it, but nothing receives the action.
					ref.hide();
				} else {
					TpPopup.createErrorMessageAndShow(AddKeyPressActionV2Stage.this, Messages.getString("AddKeyPressActionFrame.message_duration_invalid"));
				}
			}
		}));
		root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddKeyPressActionFrame.Title")));
		root.setLeft(getLeftControls());
		stageContainer.getChildren().add(root);
		
		// The window is square, 800 by 800, because the height reuses the width constant.
		int height = STAGE_WIDTH;
		Scene scene = new Scene(stageContainer, STAGE_WIDTH, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		// Escape closes the dialog without saving; any other key only shows a hint, because keys
		// are chosen by clicking the on-screen buttons, not by typing them.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() 
		{
	        @Override
	        public void handle(KeyEvent event) 
	        {
	            if(event.getCode() == KeyCode.ESCAPE)
	            	ref.hide();
	            else 
	            	TpPopup.createInfoMessageAndShow(AddKeyPressActionV2Stage.this, Messages.getString("AddKeyPressActionFrame.you_need_to_use_the_button"));
	        }
	    });
		
		setScene(scene);
		
		setDraggable(root);
	}
	
	/**
	 * An undecorated stage has no system frame to drag, so the window is moved by dragging
	 * anywhere on the root pane.
	 */
	public void setDraggable(BorderPane root) 
	{   
	    root.setOnMousePressed(new EventHandler<MouseEvent>() 
	    {
	         @Override 
	         public void handle(MouseEvent event) 
	         {
		         // The pointer's position inside the scene is remembered, so the grabbed point
		         // stays under the cursor during the drag.
		         xOffset = event.getSceneX();
		         yOffset = event.getSceneY(); 
	         }
	    });
	
	    root.setOnMouseDragged(new EventHandler<MouseEvent>() 
	    {
	         @Override 
	         public void handle(MouseEvent event) 
	         {
	        	 // Example: after a press at scene (100,20), a drag to screen (600,400) places the
	        	 // window at (500,380).
	        	 stage.setX(event.getScreenX() - xOffset);
	        	 stage.setY(event.getScreenY() - yOffset);
	         }
	     });
	}
	
	/**
	 * Builds, from top to bottom, the explanation text, the selected-key strip, the Clear button,
	 * a row with the duration field and layout picker, and the scrollable key grid. It also
	 * assigns the fields that the save handler and setData read.
	 */
	private BorderPane getLeftControls()
	{
		BorderPane layout = new BorderPane();
		
		VBox topBar = new VBox();
		Label keyPressInfo = new Label(Messages.getString("KeyPressV2.msg_full_explanation"));
		keyPressInfo.getStyleClass().add("KeyPressInfoText");
		keyPressInfo.setPrefWidth(STAGE_WIDTH);
		keyPressInfo.setMaxWidth(STAGE_WIDTH);
		keyPressInfo.setMinWidth(STAGE_WIDTH);
		keyPressInfo.setWrapText(true);
		topBar.getChildren().add(keyPressInfo);
		layout.setTop(topBar);
		
		VBox btnCon = new VBox(20);
		btnCon.setPrefWidth(STAGE_WIDTH);
		btnCon.setMaxWidth(STAGE_WIDTH);
		btnCon.setMinWidth(STAGE_WIDTH);
		
		StackPane keyBox = new StackPane();
		keyBox.setPrefHeight(70);
		keyBox.setMaxHeight(70);
		keyBox.setMinHeight(70);
		keyBox.setPrefWidth(STAGE_WIDTH);
		keyBox.setMaxWidth(STAGE_WIDTH);
		keyBox.setMinWidth(STAGE_WIDTH);
		
		selectedKeys = new HBox(20);
		selectedKeys.setAlignment(Pos.CENTER);
		keyBox.getChildren().add(selectedKeys);
		btnCon.getChildren().add(keyBox);
		
		noKeysSelected =  new Label(Messages.getString("KeyPress.msg_no_keys_selected"));
		selectedKeys.getChildren().add(noKeysSelected);
		
		HBox buttonBox = new HBox();
		Button btnClear = new Button("Clear");
		btnClear.getStyleClass().add("StandardInframeButton");
		btnClear.setOnAction(new EventHandler<ActionEvent>() 
		{
			@Override
			public void handle(ActionEvent event) 
			{
				// Clearing restores the shared placeholder label, so an empty strip still explains
				// that nothing is chosen.
				buttons.clear();
				selectedKeys.getChildren().clear();
				selectedKeys.getChildren().add(noKeysSelected);
			}
		});
		buttonBox.getChildren().add(btnClear);
		HBox.setMargin(btnClear, new Insets(10, 10, 10, 20));
		btnCon.getChildren().add(buttonBox);
		
		BorderPane keyBoardActions = new BorderPane();
		HBox durationBox = new HBox(10);
		Label durationLbl = new Label(Messages.getString("KeyPress.duration"));
		durationLbl.getStyleClass().add("StandardLabel");
		durationBox.getChildren().add(durationLbl);
		durationTextfield = new TextField();
		durationTextfield.getStyleClass().add("StandardTextfield");
		durationTextfield.setPrefWidth(50);
		durationTextfield.setMaxWidth(50);
		// Shows the default of 100; setData later replaces it when editing.
		durationTextfield.setText(""+duration);
		durationBox.getChildren().add(durationTextfield);
		Label msLbl = new Label("ms");
		msLbl.getStyleClass().add("StandardLabel");
		durationBox.getChildren().add(msLbl);
		HBox.setMargin(durationLbl, new Insets(13, 0, 0, 0));
		HBox.setMargin(durationTextfield, new Insets(9, 0, 0, 0));
		HBox.setMargin(msLbl, new Insets(13, 0, 0, 0));
		keyBoardActions.setLeft(durationBox);
		BorderPane.setMargin(durationBox, new Insets(0, 0, 0, 20));
		
		Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>> cellBuilder = new Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>>() 
		{
			@Override
			public ListCell<LanguageKeyboardInfo> call(ListView<LanguageKeyboardInfo> p) 
			{
				return new ListCell<LanguageKeyboardInfo>()
				{
			        @Override 
			        protected void updateItem(LanguageKeyboardInfo item, boolean empty) 
			        {
			            super.updateItem(item, empty);
			            // Every cell gets the same dark background, whether or not it holds an
			            // item.
			            setStyle("-fx-background-color: #3e3e3e;");
			            if (item == null || empty) 
			            {
			                setGraphic(null);
			            } else {
			            	// The flag is loaded at 32x32 from "flags/" plus the item's icon name.
			            	setGraphic(new ImageView(ImagePool.get().getImage("flags/"+item.getIcon(), 32, 32)));
			            	setText(item.getTitle());
			            }
			        }
				}; 
			}
		};
		
		keyboardLocaleSelector = new ComboBox<LanguageKeyboardInfo>();
		// The closed combo box uses a cell from the same factory, with a null list view, so the
		// chosen entry also shows its flag and title.
		keyboardLocaleSelector.setButtonCell(cellBuilder.call(null));
		keyboardLocaleSelector.setCellFactory(cellBuilder);
		keyboardLocaleSelector.setOnAction(new EventHandler<ActionEvent>() 
		{
			@Override
			public void handle(ActionEvent event) 
			{
				// The null check skips action events in which the combo box has no value.
				if(keyboardLocaleSelector.getValue() != null)
				{
					LanguageKeyboardInfo selected = keyboardLocaleSelector.getValue();
					languageCode = selected.getLangCode();
					// The choice is saved to preferences, so the next dialog opens with the same
					// layout.
					Pref.get().setKeyboardLocale(selected.getLangCode());
					fillAvailableKeys();
				}
			}
		});
		fillKeyboardLocales();
		languageCode = Pref.get().getKeyboardLocale();
		loadSelectedKeyboardLocale();
		BorderPane.setMargin(keyboardLocaleSelector, new Insets(0, 20, 0, 20));
		keyboardLocaleSelector.setStyle(
				"-fx-border-width: 1px;"
				+ "\t-fx-border-color: #666666;"
				+ "\t-fx-background-color: #2a2a2a;"
				+ "\t-fx-text-fill: #ffffff;"
				+ "-fx-pref-height: 42px;"); 
		keyBoardActions.setRight(keyboardLocaleSelector);
		
		btnCon.getChildren().add(keyBoardActions);
		
		layout.setCenter(btnCon);
		
		vks = new FlowPane(Orientation.HORIZONTAL, 10, 10);
		vks.getStyleClass().add("KeyPressButtonContainer");
		vks.setMaxWidth(1000);
		vks.setPrefWidth(1000);
		fillAvailableKeys();
		
		ScrollPane vksContainer = new ScrollPane();
		vksContainer.setContent(vks);
		vksContainer.setFitToWidth(true);
		vksContainer.setFitToHeight(false);
		vksContainer.setMaxWidth(STAGE_WIDTH);
		vksContainer.setPrefWidth(STAGE_WIDTH);
		vksContainer.setMaxHeight(440);
		vksContainer.setPrefHeight(440);
		
		layout.setBottom(vksContainer);
		
		return layout;
	}
	
	private void fillKeyboardLocales()
	{
		// Entries appear in this listed order, not in order of their language codes; the first
		// constructor argument is the code that fillAvailableKeys passes to RawKeyUtils.
		keyboardLocaleSelector.getItems().clear();
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(0, Messages.getString("keyboard.international"), "US.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(3, Messages.getString("keyboard.spanish"), "ES.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(2, Messages.getString("keyboard.german"), "DE.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(1, Messages.getString("keyboard.french"), "FR.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(7, Messages.getString("keyboard.dutch"), "NL.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(12, Messages.getString("keyboard.portugese"), "PT.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(4, Messages.getString("keyboard.danish"), "DK.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(5, Messages.getString("keyboard.finnish"), "FI.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(6, Messages.getString("keyboard.swedish"), "SE.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(11, Messages.getString("keyboard.norwegian"), "NO.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(8, Messages.getString("keyboard.belgium"), "BE.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(9, Messages.getString("keyboard.canadian_french"), "CA.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(10, Messages.getString("keyboard.italian"), "IT.png"));
		keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(13, Messages.getString("keyboard.united_kingdom"), "EN.png"));
	}
	
	private void loadSelectedKeyboardLocale()
	{
		// The loop does not stop on a match, but each code appears once, so at most one entry is
		// selected. A stored code that matches no entry leaves the combo box without a value,
		// while the key grid is still built for that code.
		for(LanguageKeyboardInfo info : keyboardLocaleSelector.getItems())
		{
			if(info.getLangCode() == languageCode)
				keyboardLocaleSelector.setValue(info);
		}
	}
	
	private void fillAvailableKeys()
	{
		// Rebuilding the grid does not touch `buttons`, so keys chosen under one layout stay
		// selected after switching to another.
		vks.getChildren().clear();
		for(RawKeyInfo key : RawKeyUtils.getRawKeysForCountry(languageCode))
		{
			Button keycodeButton = new Button(key.getName());
			keycodeButton.getStyleClass().add("StandardInframeButton");
			keycodeButton.setOnAction(new EventHandler<ActionEvent>() 
			{
				@Override
				public void handle(ActionEvent event) 
				{
					// Duplicates are found with RawKeyInfo.equals through contains; a repeat click
					// only shows an info popup and leaves the list unchanged.
					if(!buttons.contains(key))
					{
						buttons.add(key);
						redrawSelectedButtons();
					} else {
						TpPopup.createInfoMessageAndShow(AddKeyPressActionV2Stage.this, Messages.getString("Message.key_already_added_in_keypress"));
					}
				}
			});
			vks.getChildren().add(keycodeButton);
		}
	}
	
	/**
	 * Redraws the whole strip from `buttons`, putting a "+" label between neighbours: Ctrl, Shift,
	 * A gives "Ctrl + Shift + A". The strip buttons have no handler and only display the
	 * selection.
	 */
	protected void redrawSelectedButtons()
	{
		selectedKeys.getChildren().clear();
		boolean isFirst = true;
		for(RawKeyInfo key : buttons)
		{
			if(!isFirst)
			{
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				selectedKeys.getChildren().add(plus);
			} else {
				isFirst = false;
			}
			Button keycodeButton = new Button(key.getName());
			keycodeButton.getStyleClass().add("KeyPressSelectedButton");
			selectedKeys.getChildren().add(keycodeButton);
		}
	}
	
	/**
	 * The caller must pass a KeyPressActionV2, or the casts throw ClassCastException. Because it
	 * writes to durationTextfield, it works only after the constructor has built the controls.
	 */
	public void setData(BaseAction editAction)
	{
		this.editAction = editAction;
		isEditing = true;
		
		// The selection starts from the action's current keys, so new clicks append after them.
		buttons = ((KeyPressActionV2)editAction).getKeysToPress();
		duration = ((KeyPressActionV2)editAction).getPressDuration();
		durationTextfield.setText("" + duration);
		
		redrawSelectedButtons();
	}
}
