/*
 * Shows an undecorated JavaFX dialog for building a key-press action: a list of chosen key codes
 * and a press duration in milliseconds. Keys are chosen by pressing them on the keyboard or by
 * clicking buttons in a scrollable on-screen keyboard. Each choice is appended to the shared
 * `buttons` list, and `redrawSelectedButtons` rebuilds the "A + B" preview from that list. On OK
 * the duration text is parsed, and the keys and duration are either written into an existing
 * `KeyPressAction` (after `setData`) or put into a new one. That action is then handed to the
 * parent `TouchButtonStage` or `FlowEditorStage`.
 */
package app.categories.input.stages;

import app.categories.input.actions.KeyPressAction;
import app.core.alert.TpPopup;
import app.core.api.actions.BaseAction;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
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

public class AddKeyPressActionStage extends Stage implements KeyListener {

	/**
	 * Public, mutable and shared by every instance; it is filled once when the class loads and
	 * holds fixed integers that are not read anywhere in this class.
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

	private static final int STAGE_WIDTH = 800;

	// data
	private AddKeyPressActionStage ref = this;
	/**
	 * Decides where the finished action goes; only `TouchButtonStage` and `FlowEditorStage`
	 * parents receive it.
	 */
	private Stage parent;
	/**
	 * Preview area for the chosen keys; `redrawSelectedButtons` fully rebuilds it from `buttons`.
	 */
	private FlowPane selectedKeys;
	/**
	 * Placeholder shown while no key is chosen; only the Clear button puts it back, because a
	 * redraw never adds it.
	 */
	private Label noKeysSelected;
	/**
	 * Its text, not the `duration` field, is what OK parses.
	 */
	private TextField durationTextfield;
	private BorderPane root;

	// used for dragging the stage
	private double xOffset = 0;
	/**
	 * Cursor position inside the scene at mouse press; used during a drag so the grabbed point
	 * stays under the pointer.
	 */
	private double yOffset = 0;
	/**
	 * Aliases of `this` for use inside anonymous handlers.
	 */
	private Stage stage = this;

	// used to save the duration
	private int duration = 100;

	/**
	 * Chosen key codes in the order they were picked; the `contains` checks before each add keep
	 * it free of duplicates. `setData` replaces it with the edited action's own list.
	 */
	private ArrayList<Integer> buttons;

	// Data used if editing existing action
	private boolean isEditing = false;
	/**
	 * Used only while `isEditing` is true and always cast to `KeyPressAction`, so any other action
	 * type fails with a ClassCastException.
	 */
	private BaseAction editAction = null;

	/**
	 * Insert position passed to `TouchButtonStage.addAction`; stays -1 unless the constructor
	 * receives an Integer as its last arg.
	 */
	private int resultIndex = -1;

	/**
	 * Creates a new AddKeyPressActionStage
	 * 
	 * @param parent
	 * @param args - if the last arg is of type int, a buttonIndex.
	 */
	public AddKeyPressActionStage(Stage parent, Object[] args) {
		this.parent = parent;

		buttons = new ArrayList<Integer>();

		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();

		// add default styling
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		// parse incoming args
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Integer) {
			resultIndex = (int) args[args.length - 1];
		}

		root = new BorderPane();
		// OK handler: it parses the duration first and changes nothing if that fails, so a bad
		// value leaves the stage open with an error popup.
		root.setBottom(JavaFXUtils.addActionBottomControls(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// ok button
				boolean success = true;
				int time = 0;

				try {
					// Negative values parse and are kept, while an empty field, spaces, decimals
					// or values outside int range throw and are rejected; "150" gives 150.
					time = Integer.parseInt(durationTextfield.getText());
				} catch (NumberFormatException nfe) {
					success = false;
				}

				// No check is made for an empty key list, so an action with no keys can be saved.
				if (success) {

					// Editing path: the action's key list is reset, then refilled from `buttons`
					// in order, and the action's line views are refreshed before the parent
					// reloads.
					if (isEditing) {
						((KeyPressAction) editAction).setKeysToPress(new ArrayList<Integer>());
						for (Integer key : buttons) {
							((KeyPressAction) editAction).addKeyValue(key);
						}
						((KeyPressAction) editAction).setPressDuration(time);
						((KeyPressAction) editAction).resetActionLineViews();

						// The parent is refreshed so it shows the edited values.
						if (parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).reloadActionsAndEvents();
						} else if (parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).reloadActionsAndEvents();
						}
					} else {

						// New path: a fresh action is built from `buttons` and handed over. The
						// stage still hides if the parent is neither known type, and the action is
						// then dropped.
						KeyPressAction action = new KeyPressAction();
						for (Integer key : buttons) {
							action.addKeyValue(key);
						}
						action.setPressDuration(time);

						if (parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).addAction(action, resultIndex);
						} else if (parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).addAction(action);
						}
					}

					// close window
					ref.hide();
				} else {
					// show info message
					TpPopup.createErrorMessageAndShow(AddKeyPressActionStage.this, Messages.getString("AddKeyPressActionFrame.message_duration_invalid")); //$NON-NLS-1$
				}

			}

		}));
		// The bottom controls carry the OK handler; the left region holds every real control,
		// since the centre and right boxes are empty.
		root.setTop(JavaFXUtils.addTitleBar(this, Messages.getString("AddKeyPressActionFrame.Title"))); //$NON-NLS-1$
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		// Window height is 700 px, or 720 px on macOS; the width is always `STAGE_WIDTH` (800).
		int height = 700;
		if (OSUtils.isMacOs()) {
			height = 720;
		}
		
		Scene scene = new Scene(stageContainer, STAGE_WIDTH, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		// Must run after `root` is set, because drag handlers are attached to it.
		setDraggable(root);

		// Scene-level key handler: each pressed key's JavaFX code is stored directly in `buttons`,
		// the same list that also holds AWT codes from the on-screen buttons.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// AltGr is stored as the AWT Alt key code
				if (event.getCode().getCode() == 65406) {
					// 18 is the AWT `VK_ALT` value, so AltGr and Alt count as the same key for the
					// duplicate check.
					if (!buttons.contains(18)) {
						buttons.add(18);
						redrawSelectedButtons();
					} else {
						TpPopup.createInfoMessageAndShow(AddKeyPressActionStage.this,
								Messages.getString("Message.key_already_added_in_keypress")); //$NON-NLS-1$
					}
				} else {
					// Pressing a key that is already chosen shows an info popup instead of adding
					// it again, which keeps `buttons` duplicate-free.
					if (!buttons.contains(event.getCode().getCode())) {
						buttons.add(event.getCode().getCode());
						redrawSelectedButtons();
					} else {
						TpPopup.createInfoMessageAndShow(AddKeyPressActionStage.this,
								Messages.getString("Message.key_already_added_in_keypress")); //$NON-NLS-1$
					}
				}
				// Consume the event so that it does not continue and trigger
				// other buttons
				event.consume();
			}

		});

		// Unless the press comes from the duration field, focus goes back to `root` so no control
		// holds keyboard focus and swallows key presses meant for key capture.
		scene.setOnMousePressed(event -> {
			if (!durationTextfield.isHover()) {
				if (root != null) {
					root.requestFocus();
				}
			}
		});

		// focus root to make sure that no elements have focus
		root.requestFocus();

	}

	/**
	 * Lets the undecorated window be moved by dragging `root`. For example, a press at scene
	 * (30,10) then a drag to screen (500,300) puts the stage at (470,290).
	 */
	public void setDraggable(BorderPane root) {
		// dragging stuff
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
	 * Builds the whole working area: the explanation text, the fixed-size preview area, Clear, the
	 * duration field, and below them the scrollable grid of selectable keys. Calling it also
	 * creates `selectedKeys`, `noKeysSelected` and `durationTextfield`, which the other methods
	 * rely on.
	 */
	private BorderPane getLeftControls() {
		BorderPane layout = new BorderPane();

		Label keyPressInfo = new Label(Messages.getString("KeyPress.msg_full_explanation")); //$NON-NLS-1$
		keyPressInfo.getStyleClass().add("KeyPressInfoText"); //$NON-NLS-1$
		keyPressInfo.setPrefWidth(STAGE_WIDTH);
		keyPressInfo.setMaxWidth(STAGE_WIDTH);
		keyPressInfo.setMinWidth(STAGE_WIDTH);
		
		keyPressInfo.setWrapText(true);

		layout.setTop(keyPressInfo);

		// layout buttons
		VBox btnCon = new VBox(20);
		btnCon.setPrefWidth(STAGE_WIDTH);
		btnCon.setMaxWidth(STAGE_WIDTH);
		btnCon.setMinWidth(STAGE_WIDTH);

		selectedKeys = new FlowPane();
		selectedKeys.setAlignment(Pos.CENTER);
		selectedKeys.setVgap(10);

		// fixed height for the selected keys area
		selectedKeys.setPrefHeight(100);
		selectedKeys.setMaxHeight(100);
		selectedKeys.setMinHeight(100);

		// fixed width and wrap length
		selectedKeys.setPrefWidth(720);
		selectedKeys.setMaxWidth(720);
		selectedKeys.setMinWidth(720);
		selectedKeys.setPrefWrapLength(720);

		btnCon.getChildren().add(selectedKeys);
		VBox.setMargin(selectedKeys, new Insets( 0, 0, 0, 40));

		noKeysSelected = new Label(Messages.getString("KeyPress.msg_no_keys_selected")); //$NON-NLS-1$
		selectedKeys.getChildren().add(noKeysSelected);

		HBox buttonBox = new HBox();

		Button btnClear = new Button("Clear"); //$NON-NLS-1$
		btnClear.getStyleClass().add("StandardInframeButton"); //$NON-NLS-1$
		btnClear.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Clear resets both the model and the preview, then gives focus back to `root` so
				// the next key press is captured rather than landing on the button.
				buttons.clear();
				selectedKeys.getChildren().clear();
				selectedKeys.getChildren().add(noKeysSelected);
				root.requestFocus();
			}

		});

		buttonBox.getChildren().add(btnClear);
		HBox.setMargin(btnClear, new Insets(10, 10, 10, 20));

		btnCon.getChildren().add(buttonBox);

		// add duration
		HBox durationBox = new HBox(10);
		Label durationLbl = new Label(Messages.getString("KeyPress.duration")); //$NON-NLS-1$
		durationLbl.getStyleClass().add("StandardLabel"); //$NON-NLS-1$
		durationBox.getChildren().add(durationLbl);

		// add duration value
		durationTextfield = new TextField();
		durationTextfield.getStyleClass().add("StandardTextfield"); //$NON-NLS-1$
		durationTextfield.setPrefWidth(50);
		durationTextfield.setMaxWidth(50);
		// Starts at 100 ms for new actions; `setData` overwrites it with the edited action's
		// value.
		durationTextfield.setText("" + duration); //$NON-NLS-1$
		durationBox.getChildren().add(durationTextfield);

		Label msLbl = new Label("ms"); //$NON-NLS-1$
		msLbl.getStyleClass().add("StandardLabel"); //$NON-NLS-1$
		durationBox.getChildren().add(msLbl);

		VBox.setMargin(durationBox, new Insets(10, 10, 10, 20));

		btnCon.getChildren().add(durationBox);
		layout.setCenter(btnCon);

		FlowPane vks = new FlowPane(Orientation.HORIZONTAL, 10, 10);
		vks.getStyleClass().add("KeyPressButtonContainer"); //$NON-NLS-1$
		vks.setMaxWidth(1000);
		vks.setPrefWidth(1000);

		// One button per code from `getAwtKeyEvents`, in list order; the label starts as the AWT
		// key text and is then overridden for a few codes.
		for (Integer kc : getAwtKeyEvents()) {
			String keyButtonName = java.awt.event.KeyEvent.getKeyText(kc);
			switch (kc) {
			// `VK_META` is relabelled only on Linux, where it appears next to 524 and the two
			// would otherwise be hard to tell apart.
			case java.awt.event.KeyEvent.VK_META:
				// For Linux the SUPER key has two different values assigned.
				if (OSUtils.isLinuxOs()) {
					keyButtonName = "Super (variant A)";
				}
				break;
			case 524:
				keyButtonName = "Super (variant B)";
				break;
			// Keypad arrow keys get explicit labels so they differ from the main arrow keys.
			case java.awt.event.KeyEvent.VK_KP_UP:
				keyButtonName = "Up (keypad)";
				break;
			case java.awt.event.KeyEvent.VK_KP_DOWN:
				keyButtonName = "Down (keypad)";
				break;
			case java.awt.event.KeyEvent.VK_KP_LEFT:
				keyButtonName = "Left (keypad)";
				break;
			case java.awt.event.KeyEvent.VK_KP_RIGHT:
				keyButtonName = "Right (keypad)";
				break;
			default:
				break;
			}
	
			
			if (kc == 768) {
				keyButtonName = "Cmd"; //$NON-NLS-1$
			}

			// Keys whose label contains "windows" are left out of the grid on any OS other than
			// Windows.
			if (keyButtonName.toLowerCase().contains("windows")) { //$NON-NLS-1$
				if (!OSUtils.isWindowsOs()) {
					continue;
				}
			}

			Button keycodeButton = new Button(keyButtonName);
			keycodeButton.getStyleClass().add("KeyboardButtonSelectable"); //$NON-NLS-1$
			// `kc` is the loop variable captured by this handler, so each button adds its own
			// code. As with typed keys, a duplicate only shows an info popup.
			keycodeButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					if (!buttons.contains(kc)) {
						buttons.add(kc);
						redrawSelectedButtons();
					} else {
						TpPopup.createInfoMessageAndShow(AddKeyPressActionStage.this,
								Messages.getString("Message.key_already_added_in_keypress")); //$NON-NLS-1$
					}

					root.requestFocus();
				}

			});

			vks.getChildren().add(keycodeButton);
		}

		// The fixed 310 px height makes the key grid scroll vertically, while fit-to-width makes
		// the 1000 px flow pane wrap to the viewport.
		ScrollPane vksContainer = new ScrollPane();
		vksContainer.setStyle(
				"-fx-background-color: transparent; -fx-border-color: transparent; -fx-background-insets: 0; -fx-border-insets: 0; -fx-padding: 0;");
		vksContainer.setContent(vks);
		vksContainer.setFitToWidth(true);
		vksContainer.setFitToHeight(false);
		vksContainer.setMaxWidth(STAGE_WIDTH-4);
		vksContainer.setPrefWidth(STAGE_WIDTH-4);
		vksContainer.setMaxHeight(310);
		vksContainer.setPrefHeight(310);
		
		BorderPane.setMargin(vksContainer, new Insets( 0, 0, 0, 2));

		layout.setBottom(vksContainer);

		return layout;
	}

	/**
	 * Rebuilds the preview from `buttons` in order with a "+" label between keys; three keys give
	 * five nodes (key, +, key, +, key). An empty list leaves the area blank, because the
	 * placeholder label is not added here.
	 */
	protected void redrawSelectedButtons() {
		selectedKeys.getChildren().clear();

		boolean isFirst = true;

		for (Integer key : buttons) {
			if (!isFirst) {
				Label plus = new Label("+"); //$NON-NLS-1$
				plus.getStyleClass().add("KeyPressPlus"); //$NON-NLS-1$
				selectedKeys.getChildren().add(plus);
			} else {
				isFirst = false;
			}


			String keyName = java.awt.event.KeyEvent.getKeyText(key);
			// Uses the same label overrides as the on-screen keyboard, so a chosen key looks the
			// same in both places; here 768 is handled inside the switch.
			switch (key) {
				case java.awt.event.KeyEvent.VK_META:
					// For Linux the SUPER key has two different values assigned.
					if (OSUtils.isLinuxOs()) {
						keyName = ("Super (variant A)");
					}
					break;
				case 524:
					keyName = "Super (variant B)";
					break;
				case java.awt.event.KeyEvent.VK_KP_UP:
					keyName = "Up (keypad)";
					break;
				case java.awt.event.KeyEvent.VK_KP_DOWN:
					keyName = "Down (keypad)";
					break;
				case java.awt.event.KeyEvent.VK_KP_LEFT:
					keyName = "Left (keypad)";
					break;
				case java.awt.event.KeyEvent.VK_KP_RIGHT:
					keyName = "Right (keypad)";
					break;
				case 768:
					keyName = "Cmd";
					break;
				default:
					break;
			}
		
			Button keycodeButton = new Button(keyName);
			keycodeButton.getStyleClass().add("KeyboardButtonSelectable"); //$NON-NLS-1$
			selectedKeys.getChildren().add(keycodeButton);
		}

	}

	/**
	 * Returns an empty 10 px-spaced VBox for the centre region.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Returns an empty 10 px-spaced VBox for the right region.
	 */
	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Gives the on-screen keyboard its codes and order. The set depends on the OS: `VK_META` is
	 * added on macOS and Linux, 524 only on Linux, and F21 to F24 everywhere except macOS.
	 */
	private ArrayList<Integer> getAwtKeyEvents() {
		ArrayList<Integer> keys = new ArrayList<Integer>();
		keys.add(java.awt.event.KeyEvent.VK_A);
		keys.add(java.awt.event.KeyEvent.VK_B);
		keys.add(java.awt.event.KeyEvent.VK_C);
		keys.add(java.awt.event.KeyEvent.VK_D);
		keys.add(java.awt.event.KeyEvent.VK_E);
		keys.add(java.awt.event.KeyEvent.VK_F);
		keys.add(java.awt.event.KeyEvent.VK_G);
		keys.add(java.awt.event.KeyEvent.VK_H);
		keys.add(java.awt.event.KeyEvent.VK_I);
		keys.add(java.awt.event.KeyEvent.VK_J);
		keys.add(java.awt.event.KeyEvent.VK_K);
		keys.add(java.awt.event.KeyEvent.VK_L);
		keys.add(java.awt.event.KeyEvent.VK_M);
		keys.add(java.awt.event.KeyEvent.VK_N);
		keys.add(java.awt.event.KeyEvent.VK_O);
		keys.add(java.awt.event.KeyEvent.VK_P);
		keys.add(java.awt.event.KeyEvent.VK_Q);
		keys.add(java.awt.event.KeyEvent.VK_R);
		keys.add(java.awt.event.KeyEvent.VK_S);
		keys.add(java.awt.event.KeyEvent.VK_T);
		keys.add(java.awt.event.KeyEvent.VK_U);
		keys.add(java.awt.event.KeyEvent.VK_V);
		keys.add(java.awt.event.KeyEvent.VK_W);
		keys.add(java.awt.event.KeyEvent.VK_X);
		keys.add(java.awt.event.KeyEvent.VK_Y);
		keys.add(java.awt.event.KeyEvent.VK_Z);
		keys.add(java.awt.event.KeyEvent.VK_1);
		keys.add(java.awt.event.KeyEvent.VK_2);
		keys.add(java.awt.event.KeyEvent.VK_3);
		keys.add(java.awt.event.KeyEvent.VK_4);
		keys.add(java.awt.event.KeyEvent.VK_5);
		keys.add(java.awt.event.KeyEvent.VK_6);
		keys.add(java.awt.event.KeyEvent.VK_7);
		keys.add(java.awt.event.KeyEvent.VK_8);
		keys.add(java.awt.event.KeyEvent.VK_9);
		keys.add(java.awt.event.KeyEvent.VK_0);
		
		// For Linux the SUPER key has two different values assigned.
		if (OSUtils.isMacOs() ) {
			keys.add(java.awt.event.KeyEvent.VK_META);
		}
		if (OSUtils.isLinuxOs()) {
			keys.add(java.awt.event.KeyEvent.VK_META);
			keys.add(524);
		}
		
		keys.add(java.awt.event.KeyEvent.VK_CONTROL);
		keys.add(java.awt.event.KeyEvent.VK_ALT);
		keys.add(java.awt.event.KeyEvent.VK_SHIFT);
		keys.add(java.awt.event.KeyEvent.VK_ENTER);
		// Always added here; `getLeftControls` hides it on other systems when its label contains
		// "windows".
		keys.add(java.awt.event.KeyEvent.VK_WINDOWS);
		keys.add(java.awt.event.KeyEvent.VK_SPACE);
		keys.add(java.awt.event.KeyEvent.VK_LEFT);
		keys.add(java.awt.event.KeyEvent.VK_RIGHT);
		keys.add(java.awt.event.KeyEvent.VK_UP);
		keys.add(java.awt.event.KeyEvent.VK_DOWN);
		keys.add(java.awt.event.KeyEvent.VK_KP_LEFT);
		keys.add(java.awt.event.KeyEvent.VK_KP_RIGHT);
		keys.add(java.awt.event.KeyEvent.VK_KP_UP);
		keys.add(java.awt.event.KeyEvent.VK_KP_DOWN);
		keys.add(java.awt.event.KeyEvent.VK_F1);
		keys.add(java.awt.event.KeyEvent.VK_F2);
		keys.add(java.awt.event.KeyEvent.VK_F3);
		keys.add(java.awt.event.KeyEvent.VK_F4);
		keys.add(java.awt.event.KeyEvent.VK_F5);
		keys.add(java.awt.event.KeyEvent.VK_F6);
		keys.add(java.awt.event.KeyEvent.VK_F7);
		keys.add(java.awt.event.KeyEvent.VK_F8);
		keys.add(java.awt.event.KeyEvent.VK_F9);
		keys.add(java.awt.event.KeyEvent.VK_F10);
		keys.add(java.awt.event.KeyEvent.VK_F11);
		keys.add(java.awt.event.KeyEvent.VK_F12);
		keys.add(java.awt.event.KeyEvent.VK_F13);
		keys.add(java.awt.event.KeyEvent.VK_F14);
		keys.add(java.awt.event.KeyEvent.VK_F15);
		keys.add(java.awt.event.KeyEvent.VK_F16);
		keys.add(java.awt.event.KeyEvent.VK_F17);
		keys.add(java.awt.event.KeyEvent.VK_F18);
		keys.add(java.awt.event.KeyEvent.VK_F19);
		keys.add(java.awt.event.KeyEvent.VK_F20);
		if (!OSUtils.isMacOs()) {
			keys.add(java.awt.event.KeyEvent.VK_F21);
			keys.add(java.awt.event.KeyEvent.VK_F22);
			keys.add(java.awt.event.KeyEvent.VK_F23);
			keys.add(java.awt.event.KeyEvent.VK_F24);
		}
		keys.add(java.awt.event.KeyEvent.VK_BACK_SPACE);
		keys.add(java.awt.event.KeyEvent.VK_ESCAPE);
		keys.add(java.awt.event.KeyEvent.VK_MINUS);
		keys.add(java.awt.event.KeyEvent.VK_PLUS);
		keys.add(java.awt.event.KeyEvent.VK_TAB);
		keys.add(java.awt.event.KeyEvent.VK_OPEN_BRACKET);
		keys.add(java.awt.event.KeyEvent.VK_CLOSE_BRACKET);
		keys.add(java.awt.event.KeyEvent.VK_DEAD_TILDE);
		keys.add(java.awt.event.KeyEvent.VK_DEAD_GRAVE);
		keys.add(java.awt.event.KeyEvent.VK_DOLLAR);
		keys.add(java.awt.event.KeyEvent.VK_EURO_SIGN);
		keys.add(java.awt.event.KeyEvent.VK_QUOTE);
		keys.add(java.awt.event.KeyEvent.VK_QUOTEDBL);
		keys.add(java.awt.event.KeyEvent.VK_PERIOD);
		keys.add(java.awt.event.KeyEvent.VK_SCROLL_LOCK);
		keys.add(java.awt.event.KeyEvent.VK_CAPS_LOCK);
		keys.add(java.awt.event.KeyEvent.VK_NUM_LOCK);
		keys.add(java.awt.event.KeyEvent.VK_PAGE_UP);
		keys.add(java.awt.event.KeyEvent.VK_PAGE_DOWN);
		keys.add(java.awt.event.KeyEvent.VK_CLEAR);
		keys.add(java.awt.event.KeyEvent.VK_PAUSE);
		keys.add(java.awt.event.KeyEvent.VK_END);
		keys.add(java.awt.event.KeyEvent.VK_HOME);
		keys.add(java.awt.event.KeyEvent.VK_DELETE);
		keys.add(java.awt.event.KeyEvent.VK_INSERT);

		keys.add(java.awt.event.KeyEvent.VK_NUMPAD0);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD1);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD2);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD3);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD4);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD5);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD6);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD7);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD8);
		keys.add(java.awt.event.KeyEvent.VK_NUMPAD9);

		keys.add(java.awt.event.KeyEvent.VK_ADD);
		keys.add(java.awt.event.KeyEvent.VK_SUBTRACT);
		keys.add(java.awt.event.KeyEvent.VK_DIVIDE);
		keys.add(java.awt.event.KeyEvent.VK_MULTIPLY);
		keys.add(java.awt.event.KeyEvent.VK_DECIMAL);
		return keys;
	}

	@Override
	public void keyPressed(java.awt.event.KeyEvent keyEvent) {
		if (keyEvent.getKeyCode() == java.awt.event.KeyEvent.VK_UNDEFINED) {
			int extraCode = keyEvent.getExtendedKeyCode();
			if (extraCode > 0) {
				if (!buttons.contains(extraCode)) {
					buttons.add(extraCode);
					redrawSelectedButtons();
				} else {
					TpPopup.createInfoMessageAndShow(AddKeyPressActionStage.this,
							Messages.getString("Message.key_already_added_in_keypress")); //$NON-NLS-1$
				}
			}
		} else {
			if (!buttons.contains(keyEvent.getKeyCode())) {
				buttons.add(keyEvent.getKeyCode());
				redrawSelectedButtons();
			} else {
				TpPopup.createInfoMessageAndShow(AddKeyPressActionStage.this,
						Messages.getString("Message.key_already_added_in_keypress")); //$NON-NLS-1$
			}
		}
	}

	@Override
	public void keyReleased(java.awt.event.KeyEvent keyEvent) {
	}

	@Override
	public void keyTyped(java.awt.event.KeyEvent keyEvent) {
	}

	/**
	 * Switches the stage into edit mode for an existing `KeyPressAction`, whose key list and
	 * duration become the starting state. It must be called after the constructor, since it needs
	 * `durationTextfield`, and any other action type throws a ClassCastException.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		isEditing = true;

		// From here on `buttons` is the list returned by `getKeysToPress`, so later key picks are
		// appended to that list.
		buttons = ((KeyPressAction) editAction).getKeysToPress();
		duration = ((KeyPressAction) editAction).getPressDuration();
		durationTextfield.setText("" + duration); //$NON-NLS-1$

		// The preview has to be redrawn because the constructor drew it for an empty key list.
		redrawSelectedButtons();
	}
}
