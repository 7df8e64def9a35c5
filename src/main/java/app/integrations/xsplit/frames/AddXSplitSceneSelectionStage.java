/*
 * Shows an undecorated dialog where the user picks one scene from the list the XSplit connection
 * reports, and turns that choice into a scene-selection action for the window that opened it. The
 * constructor registers on the PubSub bus, builds the layout and then posts a scene request. The
 * reply reaches onXSplitMessage, which rebuilds the scenes list and the combo box names together.
 * A connection-unavailable event sets a flag so that the window unregisters and hides as soon as
 * it is shown.
 */
package app.integrations.xsplit.frames;

import app.core.alert.MessageUtil;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.xsplit.XSplitScene;
import app.integrations.xsplit.actions.XSplitSceneSelectionAction;
import app.integrations.xsplit.msg.RequestXsplitScenes;
import app.integrations.xsplit.msg.XSplitConnectionNotAvailableEvent;
import app.integrations.xsplit.msg.XSplitMessageReceivedEvent;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class AddXSplitSceneSelectionStage extends Stage {
	/**
	 * Anonymous handlers use this to reach the stage, since inside them `this` is the handler
	 * object.
	 */
	private AddXSplitSceneSelectionStage ref = this;
	/**
	 * The press point inside the scene, kept so that dragging moves the window without the title
	 * bar jumping under the cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	private ComboBox<String> xsplitScenesComboBox;
	/**
	 * Written by the connection-unavailable handler and read by the WINDOW_SHOWN handler.
	 */
	private AtomicBoolean shouldKillThisWindow = new AtomicBoolean(false);
	/**
	 * Kept in the same order as the combo box items and rebuilt with them, so a selected name can
	 * be mapped back to its parsed scene.
	 */
	private ArrayList<XSplitScene> scenes = new ArrayList<>();
	private int resultIndex = -1;

	public AddXSplitSceneSelectionStage(Stage parent, final Object[] args) {
		this.parent = parent;
		PubSub.get().register(this);
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");

		stageContainer.getStyleClass().add("baseStage");
		// The last argument is taken as the slot index for a TouchButtonStage; it stays -1 when
		// args is empty, and a non-Integer element throws ClassCastException.
		if (args.length > 0)
			resultIndex = (int) args[args.length - 1];

		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// OK handler: maps the chosen name back to a scene by exact match, and the loop
				// does not stop early, so if names repeat the last match wins. The action goes to
				// the parent according to its type, and any other parent type receives nothing
				// although the dialog still hides.
				if (xsplitScenesComboBox.getValue() != null) {

					String selectedScene = xsplitScenesComboBox.getValue();
					XSplitSceneSelectionAction action = new XSplitSceneSelectionAction();
					for ( XSplitScene xsplitscene : scenes) {
						if (xsplitscene.getName().equals(selectedScene)) {
							action.setScene(xsplitscene);
						}
					}

					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action, resultIndex);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
					PubSub.get().unregister(ref);
					ref.hide();
				} else {
					// Nothing is selected, so the dialog stays open after the message.
					MessageUtil.showInfoMessage(Messages.getString("AddXSplitSceneSelectionFrame.Message_not_selected_xsplit_screen_action_not_added"));
				}
			}
		}, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Unregistering before hiding stops this stage from receiving further bus events.
				PubSub.get().unregister(ref);
				ref.hide();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddXSplitSceneSelectionFrame.Title"));

		this.setDraggable(titleBar);

		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, 520, 150);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// Every key press reaching the scene is consumed, not only Escape.
				if (event.getCode() == KeyCode.ESCAPE) {
					PubSub.get().unregister(ref);
					ref.hide();
				}
				event.consume();
			}
		});

		// Posted only after getLeftControls has created the combo box, because the reply handler
		// writes into it, and after registration so that the reply can arrive here.
		fillXSplitScenes();

		this.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent window) {
				// Covers a connection failure reported before the window appears, because the
				// window is closed right after it shows.
				if (shouldKillThisWindow.get()) {
					PubSub.get().unregister(ref);
					ref.hide();
				}
			}
		});

	}

	/**
	 * Example: a press at scene point (40,10) followed by a drag to screen point (500,300) places
	 * the window at (460,290).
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
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);

			}
		});

	}

	private BorderPane getLeftControls() {

		BorderPane box = new BorderPane();

		Label lblPage = new Label(Messages.getString("General_select_scene"));
		lblPage.getStyleClass().add("StandardLabel");
		box.setLeft(lblPage);

		xsplitScenesComboBox = new ComboBox<String>();
		xsplitScenesComboBox.getStyleClass().add("StandardComboBox");
		xsplitScenesComboBox.getStyleClass().add("pageSelectorCombobox");
		box.setRight(xsplitScenesComboBox);

		BorderPane.setMargin(lblPage, new Insets(23, 10, 10, 10));
		BorderPane.setMargin(xsplitScenesComboBox, new Insets(20, 10, 10, 10));

		return box;
	}

	/**
	 * Returns an empty box that only fills the centre region; getRightControls does the same for
	 * the right region.
	 */
	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		return box;
	}

	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	private void fillXSplitScenes() {

		PubSub.get().post(new RequestXsplitScenes());

	}

	@Subscribe
	public void onXSplitMessage(XSplitMessageReceivedEvent event) {
		System.out.println("Xsplit event received: " + event.getMessageType() + " - " + event.getMessageBody());
		if (event.getMessageType().equals("TP001")) {// scene list
			String msgBody = event.getMessageBody();
			// The body is a list of raw scene strings joined by the literal "(tp2)" marker, with
			// the parentheses escaped because split takes a regex; "A(tp2)B" gives two entries,
			// and each one is parsed by XSplitScene.
			String[] rawscenes = msgBody.split("\\(tp2\\)");
			// Both lists are cleared first so that they stay aligned and a repeated reply does not
			// duplicate entries.
			xsplitScenesComboBox.getItems().clear();
			scenes.clear();
			for (String rawscene : rawscenes) {
				XSplitScene scene = new XSplitScene(rawscene);
				scenes.add(scene);
				xsplitScenesComboBox.getItems().add(scene.getName());
			}
		}
		// The row count matches the scene count so that the open list shows every scene without
		// scrolling.
		if (xsplitScenesComboBox != null)
			xsplitScenesComboBox.setVisibleRowCount(scenes.size());

	}

	@Subscribe
	public void onObsConnectionNotAvailableEvent(XSplitConnectionNotAvailableEvent event) {

		// The message appears only for the first unavailable event, and later ones only re-set the
		// flag.
		if (!shouldKillThisWindow.get())
			MessageUtil.showInfoMessage(Messages.getString("XSplit_cannot_connect"));

		shouldKillThisWindow.set(true);
	}

}
