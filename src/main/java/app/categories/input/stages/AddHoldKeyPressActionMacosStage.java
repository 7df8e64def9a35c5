/*
 * Provides an undecorated JavaFX window for building a macOS hold-key-press action by clicking
 * on-screen key buttons for the chosen keyboard layout. Each click appends a key to the ordered
 * selection list, which is redrawn as keys joined by plus signs. On confirm, the duration text
 * must parse as an integer. Then the window either rewrites an action handed in through setData,
 * or creates a new hold action plus an end action with the same keys and id and passes both to the
 * parent stage. Choosing a layout saves it to Pref and rebuilds the key grid.
 */
package app.categories.input.stages;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.macos.HoldKeyPressMacOsAction;
import app.core.alert.TpPopup;
import app.core.api.actions.BaseAction;
import app.core.objects.LanguageKeyboardInfo;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.os.macos.RawMacKeysTools;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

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

public class AddHoldKeyPressActionMacosStage extends Stage{
	
	/**
	 * Filled once at class load by the static block below; being a HashSet, each of the six values
	 * is held once.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
	/**
	 * Lets the anonymous confirm and Escape handlers call hide on this window.
	 */
	private AddHoldKeyPressActionMacosStage ref = this; //access self easily.

	/**
	 * Row that shows the chosen keys, or the noKeysSelected placeholder when none are chosen.
	 */
	private HBox selectedKeys;
	private Label noKeysSelected;
	private TextField durationTextfield;
	private ComboBox<LanguageKeyboardInfo> keyboardLocaleSelector;
	/**
	 * Grid holding one button per key of the current layout; rebuilt by fillAvailableKeys.
	 */
	private FlowPane vks;
	
	/**
	 * Mouse position inside the scene at press time, so dragging keeps that point under the
	 * cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage stage = this;
	
	/**
	 * Only used as the initial text of the duration field.
	 */
	private int duration = 100;//default
	
	/**
	 * Picks which key table fillAvailableKeys shows; replaced by the saved Pref value while the
	 * controls are built.
	 */
	private int languageCode = 0;
	
	/**
	 * Ordered key selection; every click appends, so the same key can appear twice. setData swaps
	 * in the list returned by the edited action.
	 */
	private ArrayList<RawKeyInfo> buttons = new ArrayList<RawKeyInfo>();
	
	private boolean isEditing = false;
	private BaseAction editAction = null;
	
	/**
	 * Insertion position passed to TouchButtonStage, or -1 when args has no trailing Integer. The
	 * end action goes at resultIndex + 1, so 3 puts the hold action at 3 and the end action at 4.
	 */
	private int resultIndex = -1;
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final int STAGE_WIDTH = 800;
	public AddHoldKeyPressActionMacosStage(Stage parent, Object[] args) {
    	initStyle(StageStyle.UNDECORATED);
    	
    	StackPane stageContainer = new StackPane();
    	JavaFXUtils.applyBaseStyling(stageContainer, this);
    	stageContainer.getStylesheets().add("frames.css");
    	stageContainer.getStyleClass().add("baseStage");
    	
    	// Only the last element of args is examined, and args must not be null.
    	if (args.length > 0 && args[args.length - 1] instanceof Integer) {
			this.resultIndex = (int) args[args.length -1];
		}
		
    	
    	BorderPane root = new BorderPane();
    	root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				boolean success = true;
				int time = 0;
				try {
					// parseInt rejects empty text, non-digits and values outside the int range, so
					// "" or "abc" take the error branch and the window stays open.
					time = Integer.parseInt(durationTextfield.getText());
				}catch(NumberFormatException nfe) {
					success = false;
				}
				if(success) {
					
					
					// Edit mode installs an empty key list first, so re-adding the selection in
					// order does not stack it onto the keys already stored.
					if(isEditing) {
						((HoldKeyPressMacOsAction)editAction).setKeysToPress(new ArrayList<RawKeyInfo>());
						for(RawKeyInfo key:buttons) {
							((HoldKeyPressMacOsAction)editAction).addKeyValue(key);
						}
						
						((HoldKeyPressMacOsAction)editAction).resetActionLineViews();
						// The parent also finds the matching end action by the shared id and gives
						// it the same keys; parents of other types get no such update.
						if(parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).updateHoldPressEndWithId(((HoldKeyPressMacOsAction)editAction).getId(), buttons);
							((TouchButtonStage) parent).reloadActionsAndEvents();
						}else if(parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).updateHoldPressEndWithId(((HoldKeyPressMacOsAction)editAction).getId(), buttons);
							((FlowEditorStage) parent).reloadActionsAndEvents();
						}
					}else {
						
						// New-action path: the hold action gets the keys in click order and is
						// added to the parent before the end action.
						HoldKeyPressMacOsAction action = new HoldKeyPressMacOsAction();
						
						for(RawKeyInfo key:buttons) {
							
							action.addKeyValue(key);
						}
						//Create the hold key press action and its matching end action
						if(parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).addAction(action, resultIndex);
						}else if(parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).addAction(action);
						}
						
						HoldKeyPressEndAction endaction = new HoldKeyPressEndAction();
						
						for(RawKeyInfo key:buttons) {
							
							endaction.addKeyValue(key);
						}
						
						// The shared id is what later lets updateHoldPressEndWithId find this end
						// action when the hold action is edited.
						endaction.setId(action.getId());
						
						// TouchButtonStage places the end action directly after the hold action;
						// FlowEditorStage just appends it.
						if(parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).addAction(endaction, resultIndex + 1);
						}else if(parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).addAction(endaction);
						}
						
					}
					// The window hides only after a valid duration; the failure branch leaves it
					// open.
					ref.hide();
				}else {
					TpPopup.createErrorMessageAndShow(AddHoldKeyPressActionMacosStage.this, Messages.getString("AddKeyPressActionFrame.message_duration_invalid"));
				}
			}
		}));
    	root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddKeyPressActionFrame.Title")));
    	root.setLeft(getLeftControls());
    	stageContainer.getChildren().add(root);
    	
    	int height = 800;
    	
    	Scene scene = new Scene(stageContainer, STAGE_WIDTH, height);
    	scene.setFill(Color.valueOf("#1e1e1e"));
    	// Any key other than Escape only shows a hint, because keys are chosen with the on-screen
    	// buttons rather than typed.
    	scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				if(event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}else {
					TpPopup.createInfoMessageAndShow(AddHoldKeyPressActionMacosStage.this, Messages.getString("AddKeyPressActionFrame.you_need_to_use_the_button"));
				}
			}
    	});
    	this.setScene(scene);
    	// The window is undecorated and has no system title bar, so dragging is handled on the
    	// root pane.
    	setDraggable(root);
	}
	
	/**
	 * Pressing at scene point (100, 20) and dragging to screen point (600, 300) moves the window
	 * to (500, 280).
	 */
	public void setDraggable(BorderPane root) {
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
        		stage.setX(event.getScreenX() - xOffset);
            	stage.setY(event.getScreenY() - yOffset);
            }
        });
	}
	
	/**
	 * Builds, top to bottom: the explanation text, the selected-keys row, the Clear button, the
	 * duration and layout row, and the scrollable key grid.
	 */
	private BorderPane getLeftControls() {
		
		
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
		
		
		this.selectedKeys = new HBox(20);
		this.selectedKeys.setAlignment(Pos.CENTER);
		keyBox.getChildren().add(selectedKeys);
		
		btnCon.getChildren().add(keyBox);
		
		
		// The same label instance is re-added by Clear; redrawSelectedButtons drops it as soon as
		// it runs.
		this.noKeysSelected = new Label(Messages.getString("KeyPress.msg_no_keys_selected"));
		selectedKeys.getChildren().add(noKeysSelected);
		
		
		HBox buttonBox = new HBox();
		Button btnClear = new Button("Clear");
		btnClear.getStyleClass().add("StandardInframeButton");
		// Empties the selection and restores the placeholder, since an empty HBox would show
		// nothing.
		btnClear.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				buttons.clear();
				selectedKeys.getChildren().clear();
				selectedKeys.getChildren().add(noKeysSelected);
			}
		});
		
		buttonBox.getChildren().add(btnClear);
		HBox.setMargin(btnClear , new Insets(10, 10, 10, 20));
		btnCon.getChildren().add(buttonBox);
		
		
		BorderPane keyBoardActions = new BorderPane();
		
		HBox durationBox = new HBox(10);
		Label durationLbl = new Label(Messages.getString("KeyPress.duration"));
		durationLbl.getStyleClass().add("StandardLabel");
		durationBox.getChildren().add(durationLbl);
		this.durationTextfield = new TextField();
		durationTextfield.getStyleClass().add("StandardTextfield");
		durationTextfield.setPrefWidth(50);
		durationTextfield.setMaxWidth(50);
		durationTextfield.setText(duration + "");
		durationBox.getChildren().add(durationTextfield);
		
		Label msLbl = new Label("ms");
		msLbl.getStyleClass().add("StandardLabel");
		durationBox.getChildren().add(msLbl);
		
		HBox.setMargin(durationLbl, new Insets(13, 0, 0, 0));
		HBox.setMargin(durationTextfield, new Insets(9, 0, 0, 0));
		HBox.setMargin(msLbl, new Insets(13, 0, 0, 0));
		
		keyBoardActions.setLeft(durationBox);
		BorderPane.setMargin(durationBox, new Insets(0, 0, 0, 20));
		
		
		// One factory serves both the closed combo display and the popup rows, showing a 32x32
		// image loaded from "flags/" plus the item's icon, next to its title.
		Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>> cellBuilder = new Callback<ListView<LanguageKeyboardInfo>, ListCell<LanguageKeyboardInfo>>() {
			@Override
			public ListCell<LanguageKeyboardInfo> call(ListView<LanguageKeyboardInfo> listView) {
				
				return new ListCell<LanguageKeyboardInfo>() {
					@Override
					protected void updateItem(LanguageKeyboardInfo item, boolean empty) {
						super.updateItem(item, empty);
			
						// The background style is applied on every update, including empty cells.
						setStyle("-fx-background-color: #3e3e3e;");
						
						if (item != null && !empty) {
							setGraphic(new ImageView(ImagePool.get().getImage("flags/" + item.getIcon(), 32, 32)));
							setText(item.getTitle());
						} else {
							// An empty cell drops its image; its text is not changed here.
							setGraphic(null);
						}

					}
				};
			}
		};
		this.keyboardLocaleSelector = new ComboBox<LanguageKeyboardInfo>();
		// The factory ignores its ListView argument, so null is passed to build the button cell.
		keyboardLocaleSelector.setButtonCell(cellBuilder.call(null));
		keyboardLocaleSelector.setCellFactory(cellBuilder);
		keyboardLocaleSelector.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The value can be null, for example while items are replaced, so nothing happens
				// then.
				if(keyboardLocaleSelector.getValue() != null) {
					LanguageKeyboardInfo selected = keyboardLocaleSelector.getValue();
					languageCode = selected.getLangCode();
					// Saving the code means the next window reads it back at construction and
					// opens on this layout.
					Pref.get().setKeyboardLocale(selected.getLangCode());
					fillAvailableKeys();
				}
			}
		});
		// The items must exist before loadSelectedKeyboardLocale can match the saved code against
		// them.
		fillKeyboardLocales();
		languageCode = Pref.get().getKeyboardLocale();
		loadSelectedKeyboardLocale();
		
		BorderPane.setMargin(keyboardLocaleSelector, new Insets(0, 20, 0, 20));
		keyboardLocaleSelector.setStyle("-fx-border-width: 1px;"
				+ "\t-fx-border-color: #666666;"
				+ "\t-fx-background-color: #2a2a2a;"
				+ "\t-fx-text-fill: #ffffff;"
				+ "-fx-pref-height: 42px;");
		keyBoardActions.setRight(keyboardLocaleSelector);
		
		
		btnCon.getChildren().add(keyBoardActions);
		layout.setCenter(btnCon);
		vks = new FlowPane(Orientation.HORIZONTAL, 10, 10);
		vks.getStyleClass().add("KeyPressButtonContainer");
		vks.setStyle("-fx-background-color: #2e2e2e; -fx-background: #2e2e2e;");
		vks.setMaxWidth(STAGE_WIDTH - 4);
		vks.setPrefWidth(STAGE_WIDTH - 4);
		fillAvailableKeys();
		ScrollPane vksContainer = new ScrollPane();
		vksContainer.setStyle("-fx-background-color: #2e2e2e; -fx-background: #2e2e2e;");
		vksContainer.setContent(vks);
		vksContainer.setFitToWidth(true);
		vksContainer.setFitToHeight(false);
		vksContainer.setMaxWidth(STAGE_WIDTH - 4);
		vksContainer.setPrefWidth(STAGE_WIDTH - 4);
		vksContainer.setMaxHeight(440);
		vksContainer.setPrefHeight(440);
		BorderPane.setMargin(vksContainer, new Insets(0, 0, 0, 2));
		layout.setBottom(vksContainer);
		return layout;
	}
	
	/**
	 * The list order is the display order. Each item carries the code that fillAvailableKeys maps
	 * to a key table.
	 */
	private void fillKeyboardLocales() {
		this.keyboardLocaleSelector.getItems().clear();
		
		this.keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(0, Messages.getString("keyboard.international"), "US.png"));
		this.keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(3, Messages.getString("keyboard.spanish"), "ES.png"));
		this.keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(2, Messages.getString("keyboard.german"), "DE.png"));
		this.keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(1, Messages.getString("keyboard.french") + " (AZERTY)", "FR.png"));
		this.keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(7, Messages.getString("keyboard.dutch"), "NL.png"));
		this.keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(12, Messages.getString("keyboard.portugese"), "PT.png"));
		this.keyboardLocaleSelector.getItems().add(new LanguageKeyboardInfo(10, Messages.getString("keyboard.italian"), "IT.png"));
		
	}
	
	/**
	 * Every item is checked and the last match wins; with no match, the value stays unset.
	 */
	private void loadSelectedKeyboardLocale() {
		for(LanguageKeyboardInfo info:this.keyboardLocaleSelector.getItems()) {
			if(info.getLangCode() == languageCode) {
				this.keyboardLocaleSelector.setValue(info);
			}
		}
	}
	
	/**
	 * A code with no branch below, for example 5, leaves the grid empty. Code 2, for example,
	 * shows the German table.
	 */
	private void fillAvailableKeys() {
		
		vks.getChildren().clear();
		
		// The table entries are copied into a fresh list, so the static tables in RawMacKeysTools
		// are not changed here.
		ArrayList<RawKeyInfo> keys = new ArrayList();
		
		if(languageCode == 0) {
			keys.addAll(RawMacKeysTools.keysAllDefault);
		}else if(languageCode == 1) {
			keys.addAll(RawMacKeysTools.keysAllFrenchAzerty);
		}else if(languageCode == 2) {
			keys.addAll(RawMacKeysTools.keysAllGerman);
		}else if(languageCode == 7) {
			keys.addAll(RawMacKeysTools.keysAllDutch);
		}else if(languageCode == 10) {
			keys.addAll(RawMacKeysTools.keysAllItalian);
		}else if(languageCode == 12) {
			keys.addAll(RawMacKeysTools.keysAllPortuguese);
		}else if(languageCode == 13) {
			keys.addAll(RawMacKeysTools.keysAllBritish);
		}else if (languageCode == 3) {
			keys.addAll(RawMacKeysTools.keysAllSpanish);
		}
		
		// Each button captures its own key, so pressing it again appends the same key again.
		for(final RawKeyInfo key:keys) {
			Button keycodeButton = new Button(key.getName());
			keycodeButton.getStyleClass().add("StandardInframeButton");
			keycodeButton.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent event) {
					buttons.add(key);
					redrawSelectedButtons();
				}
			});
			vks.getChildren().add(keycodeButton);
		}
	}
	
	/**
	 * For a selection A, B, C this produces five children: A, +, B, +, C. The selected keys are
	 * display-only buttons without handlers.
	 */
	protected void redrawSelectedButtons() {
		selectedKeys.getChildren().clear();
		boolean isFirst = true;
		for(RawKeyInfo key:buttons) {
			if(!isFirst) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				selectedKeys.getChildren().add(plus);
			}else {
				isFirst = false;
			}
			
			Button keycodeButton = new Button(key.getName());
			keycodeButton.getStyleClass().add("KeyPressSelectedButton");
			selectedKeys.getChildren().add(keycodeButton);
		}
	}
	
	/**
	 * The cast means any BaseAction other than HoldKeyPressMacOsAction throws ClassCastException.
	 * Calling this switches the confirm button to the edit path and shows the action's current
	 * keys.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		this.isEditing = true;
		this.buttons = ((HoldKeyPressMacOsAction)editAction).getKeysToPress();
		redrawSelectedButtons();
	}
}
