/*
 * Shows an undecorated dialog for choosing a scene and then one of its sources, and produces a
 * source-toggle action that carries the scene name plus the source's name and id. It registers on
 * PubSub, posts a scene request and fills the scene combo box from the reply. Choosing a scene
 * fires reloadSources, which refills the source combo box from the matching parsed scene held in
 * scenes. Confirming resolves the source through getSelectedSource and hands the action to a
 * TouchButtonStage at resultIndex or to a FlowEditorStage. A connection-unavailable event marks
 * the window to unregister and hide once it is shown.
 */
package app.integrations.xsplit.frames;

import app.core.alert.MessageUtil;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.xsplit.XSplitScene;
import app.integrations.xsplit.XSplitSource;
import app.integrations.xsplit.actions.XSplitSourceToggleAction;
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

public class AddXSplitSourceToggleStage extends Stage {
	/**
	 * Lets anonymous handlers refer to the stage itself.
	 */
	private AddXSplitSourceToggleStage ref = this;
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage parent;
	private ComboBox<String> xsplitScenesComboBox;
	private ComboBox<String> xsplitSourcesComboBox;
	/**
	 * Holds the parsed scenes from the last reply; both combo boxes are filled from it and the
	 * confirm lookup reads it.
	 */
	private ArrayList<XSplitScene> scenes = new ArrayList<>();
	/**
	 * Set by the connection-unavailable handler and checked when the window is shown.
	 */
	private AtomicBoolean shouldKillThisWindow = new AtomicBoolean(false);
	private int resultIndex = -1;

	public AddXSplitSourceToggleStage(Stage parent, final Object[] args) {
		this.parent = parent;
		PubSub.get().register(this);
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");

		stageContainer.getStyleClass().add("baseStage");
		// A non-empty args supplies the slot index as its last element; otherwise it stays -1.
		if (args.length > 0)
			resultIndex = (int) args[args.length - 1];

		BorderPane root = new BorderPane();
		root.setBottom(JavaFXUtils.addActionBottomControls(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Both a scene and a source must be chosen, otherwise the dialog stays open after
				// the message.
				if (xsplitScenesComboBox.getValue() == null || xsplitSourcesComboBox.getValue() == null) {
					MessageUtil.showInfoMessage(Messages.getString("AddXSplitSourceToggleFrame.Message_not_selected_xsplit_scene_and_source_action_not_added"));
				} else {
					String selectedScene = xsplitScenesComboBox.getValue();
					// The source is looked up again by name under the chosen scene so that its id
					// can be copied into the action alongside the name.
					XSplitSource selectedSource = getSelectedSource();
					XSplitSourceToggleAction action = new XSplitSourceToggleAction();
					action.setSceneName(selectedScene);
					action.setSourceName(selectedSource.getName());
					action.setSourceId(selectedSource.getId());
					if (parent instanceof TouchButtonStage) {
						((TouchButtonStage) parent).addAction(action, resultIndex);
					} else if (parent instanceof FlowEditorStage) {
						((FlowEditorStage) parent).addAction(action);
					}
					PubSub.get().unregister(ref);
					ref.hide();
				}
			}
		}, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Cancel unregisters from the bus before hiding.
				PubSub.get().unregister(ref);
				ref.hide();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddXSplitSourceToggleFrame.Title"));

		this.setDraggable(titleBar);

		root.setTop(titleBar);

		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		// This window is taller than the single-scene dialog to fit the second label and dropdown
		// row.
		Scene scene = new Scene(stageContainer, 520, 200);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					PubSub.get().unregister(ref);
					ref.hide();
				}
				// All key presses are consumed here, and only Escape hides the window.
				event.consume();
			}
		});

		// Called after the combo boxes exist and after registration, so that the reply can be
		// received and shown.
		fillXSplitActions();

		this.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent window) {
				// Closes the window right after it shows if the connection failure was reported
				// earlier.
				if (shouldKillThisWindow.get()) {
					PubSub.get().unregister(ref);
					ref.hide();
				}
			}
		});
	}

	/**
	 * Pressing stores the cursor offset inside the scene, and dragging places the window at the
	 * screen position minus that offset; a press at (30,8) dragged to (400,200) puts the window at
	 * (370,192).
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

		// Labels and dropdowns sit in two parallel columns with the same spacing, so each label
		// lines up with its dropdown.
		VBox labels = new VBox(20);
		VBox dropdowns = new VBox(20);

		Label lblscene = new Label(Messages.getString("General_select_scene"));
		lblscene.getStyleClass().add("StandardLabel");
		labels.getChildren().add(lblscene);
		Label lblSources = new Label(Messages.getString("General_select_source"));
		lblSources.getStyleClass().add("StandardLabel");
		labels.getChildren().add(lblSources);

		xsplitScenesComboBox = new ComboBox<String>();
		xsplitScenesComboBox.getStyleClass().add("StandardComboBox");
		xsplitScenesComboBox.getStyleClass().add("pageSelectorCombobox");
		// Every scene choice refreshes the source list.
		xsplitScenesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				reloadSources();
			}
		});
		dropdowns.getChildren().add(xsplitScenesComboBox);

		xsplitSourcesComboBox = new ComboBox<String>();
		xsplitSourcesComboBox.getStyleClass().add("StandardComboBox");
		xsplitSourcesComboBox.getStyleClass().add("pageSelectorCombobox");
		// Choosing a source does nothing by itself; the value is read only on confirm.
		xsplitSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});
		dropdowns.getChildren().add(xsplitSourcesComboBox);

		box.setLeft(labels);
		box.setRight(dropdowns);

		// The label column starts 3 pixels lower than the dropdown column.
		BorderPane.setMargin(labels, new Insets(23, 10, 10, 10));
		BorderPane.setMargin(dropdowns, new Insets(20, 10, 10, 10));

		return box;
	}

	private VBox getMiddelControls() {
		VBox box = new VBox(10);

		return box;
	}

	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Clears first so that switching scenes does not pile up sources. Scene names are matched
	 * ignoring case, so sources from every matching scene are appended, and a null selection
	 * matches nothing, which leaves the list empty.
	 */
	protected void reloadSources() {
		xsplitSourcesComboBox.getItems().clear();
		String scene = xsplitScenesComboBox.getValue();
		for (XSplitScene xsplitScene : scenes) {
			if (xsplitScene.getName().equalsIgnoreCase(scene)) {
				for (XSplitSource source : xsplitScene.getSources()) {
					xsplitSourcesComboBox.getItems().add(source.getName());
				}
			}
		}
	}

	/**
	 * Returns the first scene whose name matches the selection ignoring case, or null.
	 */
	protected XSplitScene getSelectedScene() {
		String scene = xsplitScenesComboBox.getValue();
		for (XSplitScene xsplitScene : scenes) {
			if (xsplitScene.getName().equalsIgnoreCase(scene)) {
				return xsplitScene;
			}
		}
		return null;
	}

	/**
	 * The scene name is matched ignoring case but the source name must match exactly, and null is
	 * returned when nothing matches.
	 */
	protected XSplitSource getSelectedSource() {
		String scene = xsplitScenesComboBox.getValue();
		String selectedSource = xsplitSourcesComboBox.getValue();

		for (XSplitScene xsplitScene : scenes) {
			if (xsplitScene.getName().equalsIgnoreCase(scene)) {
				for (XSplitSource source : xsplitScene.getSources()) {
					if (source.getName().equals(selectedSource)) {
						return source;
					}
				}
			}
		}
		return null;
	}

	private void fillXSplitActions() {

		PubSub.get().post(new RequestXsplitScenes());

	}

	@Subscribe
	public void onXSplitMessage(XSplitMessageReceivedEvent event) {
		System.out.println("PubSub event received: " + event.getMessageType() + " - " + event.getMessageBody());

		if (event.getMessageType().equals("TP001")) {// scene list
			String msgBody = event.getMessageBody();
			// The body is split on the literal "(tp2)" marker into raw scene strings, and each is
			// parsed by XSplitScene.
			String[] rawscenes = msgBody.split("\\(tp2\\)");
			// The combo box and scenes are cleared together so that they stay in the same order
			// and a repeated reply does not duplicate entries.
			xsplitScenesComboBox.getItems().clear();
			scenes.clear();
			for (String rawscene : rawscenes) {
				XSplitScene scene = new XSplitScene(rawscene);
				scenes.add(scene);
				xsplitScenesComboBox.getItems().add(scene.getName());
			}
		}
	}

	@Subscribe
	public void onObsConnectionNotAvailableEvent(XSplitConnectionNotAvailableEvent event) {

		// Only the first unavailable event shows a message.
		if (!shouldKillThisWindow.get())
			MessageUtil.showInfoMessage(Messages.getString("XSplit_cannot_connect"));

		shouldKillThisWindow.set(true);
	}

}
