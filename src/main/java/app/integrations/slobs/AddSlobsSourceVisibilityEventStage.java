/*
 * Builds an undecorated, draggable dialog in which the user picks a Streamlabs OBS scene, one of
 * that scene's sources and a visibility value, then creates or updates an
 * OnStateAwarenessChangedEvent for that source. Scene choices are read from StreamlabsOBS.get()
 * when the left controls are built. Choosing a scene refills the source list, and choosing a
 * source resolves chosenSource from the selected scene. On confirm, a new event is handed to the
 * parent TouchButtonStage or FlowEditorStage; if setData was called first, the existing action is
 * changed in place and the parent reloads instead.
 */
package app.integrations.slobs;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.states.States;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsNode;
import app.integrations.slobs.v2.StreamlabsObsScene;
import app.utils.JavaFXUtils;

import java.util.ArrayList;
import java.util.HashSet;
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

public class AddSlobsSourceVisibilityEventStage extends Stage {
	/**
	 * Holds the integer codes 0, 1, 3 and 9; nothing in this class reads it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	/**
	 * Alias to the stage so the anonymous handlers can hide or move it, since this inside them
	 * refers to the handler.
	 */
	private AddSlobsSourceVisibilityEventStage ref = this;

	/**
	 * Cursor position within the scene at mouse press, kept so dragging preserves the grab point.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	private ComboBox<StreamlabsObsScene> slobsScenesComboBox;
	private ComboBox<String> slobsSourcesComboBox;
	private ComboBox<String> visibilityComboBox;

	private ArrayList<SlobsDataObject> scenes = new ArrayList<>();
	private ArrayList<SlobsDataObject> sources = new ArrayList<>();
	/**
	 * Node resolved by name from the selected scene when a source is chosen; stays null until the
	 * source combo fires.
	 */
	private StreamlabsObsNode chosenSource;

	/**
	 * Set only by setData; switches confirm from creating a new event to changing editAction.
	 */
	private boolean isEditing = false;
	private BaseAction editAction = null;

	/**
	 * When true, the WINDOW_SHOWN handler hides the window as soon as it appears.
	 */
	private AtomicBoolean shouldKillThisWindow = new AtomicBoolean(false);

	/**
	 * Insertion position passed to TouchButtonStage.addAction; stays -1 when args is empty.
	 */
	private int resultIndex = -1;

	public AddSlobsSourceVisibilityEventStage(Stage parent, Object[] args) {
		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		if (args.length > 0) {
			// The last argument is taken as the index; a non-Integer value there makes the cast
			// throw.
			resultIndex = (int) args[args.length - 1];
		}

		BorderPane root = new BorderPane();

		/** Bottom controls */
		root.setBottom(JavaFXUtils.addActionBottomControls(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (slobsScenesComboBox.getValue() == null || slobsSourcesComboBox.getValue() == null || visibilityComboBox.getValue() == null) {
					MessageUtil.showInfoMessage(Messages.getString("AddSlobsSourceToggleFrame.Message_not_selected_slobs_source_action_not_added"));
					return;
				}

				// Without a resolved node there is no source id or name to build the state id and
				// description from.
				if (chosenSource == null) {
					MessageUtil.showInfoMessage(Messages.getString("AddSlobsSourceToggleFrame.Message_error_could_not_retrieve_scene_"));
					return;
				} else {
					// Edit mode changes the existing action in place and then asks the parent to
					// reload its lists; editAction must be an OnStateAwarenessChangedEvent or the
					// casts throw.
					if (isEditing) {
						((OnStateAwarenessChangedEvent) editAction).setStateId(States.STATE_SLOBS_SOURCE_VISIBILITY.id + chosenSource.getId());
						((OnStateAwarenessChangedEvent) editAction).setStateValue(visibilityComboBox.getValue());
						((OnStateAwarenessChangedEvent) editAction).setDoesNotEqual(false);
						((OnStateAwarenessChangedEvent) editAction).setDescription(chosenSource.getName() + " from " + slobsScenesComboBox.getValue().getName());
						((OnStateAwarenessChangedEvent) editAction).resetActionLineViews();

						if (parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).reloadActionsAndEvents();
						} else if (parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).reloadActionsAndEvents();
						}
					} else {
						OnStateAwarenessChangedEvent action = new OnStateAwarenessChangedEvent();
						action.setStateValue(visibilityComboBox.getValue());
						action.setDoesNotEqual(false);
						// The state id is the visibility state's id combined with the source's id,
						// so each source gets its own state.
						action.setStateId(States.STATE_SLOBS_SOURCE_VISIBILITY.id + chosenSource.getId());
						// For example, source "Camera" in scene "Main" gives the description
						// "Camera from Main".
						action.setDescription(chosenSource.getName() + " from " + slobsScenesComboBox.getValue().getName());

						// Parents of any other type receive nothing, yet the window still hides
						// below.
						if (parent instanceof TouchButtonStage) {
							((TouchButtonStage) parent).addAction(action,
									resultIndex);
						} else if (parent instanceof FlowEditorStage) {
							((FlowEditorStage) parent).addAction(action);
						}
					}
				}

				// Reached only after success; the validation returns above keep the dialog open.
				ref.hide();
			}
		}, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ref.hide();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AddSlobsSourceVisibilityEvent.Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);

		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, 520, 260);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					ref.hide();
				}
				// Every key event is consumed, not only Escape, so no key press travels beyond
				// this scene handler.
				event.consume();
			}
		});
		// Fills only the visibility options; it must run after getLeftControls has created
		// visibilityComboBox, or it throws NullPointerException.
		fillSlobsScenes();

		addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent window) {
				// Checked on every show, so a flagged window closes right after being displayed.
				if (shouldKillThisWindow.get()){
					ref.hide();
				}
			}
		});
	}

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
				// Screen position minus the grab offset keeps the grabbed point under the cursor;
				// grabbed at 40,10 and dragged to screen 500,300, the window moves to 460,290.
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	private BorderPane getLeftControls() {
		BorderPane box = new BorderPane();

		VBox labels = new VBox(30);

		Label lblscene = new Label(Messages.getString("General_select_scene"));
		lblscene.getStyleClass().add("StandardLabel");
		labels.getChildren().add(lblscene);

		Label lblSources = new Label(Messages.getString("General_select_source"));
		lblSources.getStyleClass().add("StandardLabel");
		labels.getChildren().add(lblSources);

		Label lblVisibility = new Label(Messages.getString("General_visibility"));
		lblVisibility.getStyleClass().add("StandardLabel");
		labels.getChildren().add(lblVisibility);

		VBox dropdowns = new VBox(20);
		slobsScenesComboBox = new ComboBox<>();
		slobsScenesComboBox.getStyleClass().add("StandardComboBox");
		slobsScenesComboBox.getStyleClass().add("default300pxCombobox");
		slobsScenesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Changing the scene rebuilds the source list from that scene's nodes.
				reloadSources();
			}
		});
		// Scenes are read once here, so later changes in Streamlabs OBS appear only in a newly
		// built dialog.
		slobsScenesComboBox.getItems().addAll(StreamlabsOBS.get().getScenes());
		dropdowns.getChildren().add(slobsScenesComboBox);

		slobsSourcesComboBox = new ComboBox<>();
		slobsSourcesComboBox.getStyleClass().add("StandardComboBox");
		slobsSourcesComboBox.getStyleClass().add("default300pxCombobox");
		slobsSourcesComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Looks the node up by display name in the currently selected scene.
				chosenSource = slobsScenesComboBox.getValue().getNodeByName(slobsSourcesComboBox.getValue());
			}
		});
		dropdowns.getChildren().add(slobsSourcesComboBox);

		visibilityComboBox = new ComboBox<>();
		visibilityComboBox.getStyleClass().add("StandardComboBox");
		visibilityComboBox.getStyleClass().add("default300pxCombobox");
		visibilityComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

			}
		});
		dropdowns.getChildren().add(visibilityComboBox);

		box.setLeft(labels);
		box.setRight(dropdowns);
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
	 * Returns the first entry of sources whose name equals the selected source exactly, but only
	 * if some entry of scenes matches the selected scene name ignoring case; otherwise null.
	 * Throws NullPointerException when no scene is selected.
	 */
	protected SlobsDataObject getSelectedSource() {
		String scene = slobsScenesComboBox.getValue().getName();
		String selectedSource = slobsSourcesComboBox.getValue();
		for (SlobsDataObject slobsScene : scenes) {
			if (slobsScene.getName().equalsIgnoreCase(scene)) {
				for (SlobsDataObject source : sources) {
					if (source.getName().equals(selectedSource)) {
						return source;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches the selected scene name against scenes ignoring case and returns the first hit, or
	 * null; throws NullPointerException when no scene is selected.
	 */
	protected SlobsDataObject getSelectedScene() {
		String scene = slobsScenesComboBox.getValue().getName();
		for (SlobsDataObject slobsScene : scenes) {
			if (slobsScene.getName().equalsIgnoreCase(scene)) {
				return slobsScene;
			}
		}
		return null;
	}

	/**
	 * Clears the shown source names and the sources list before refilling; chosenSource is left as
	 * it was.
	 */
	private void reloadSources() {
		slobsSourcesComboBox.getItems().clear();
		sources.clear();

		if (slobsScenesComboBox.getValue() != null) {
			for (StreamlabsObsNode source : slobsScenesComboBox.getValue().getNodes()) {
				slobsSourcesComboBox.getItems().add(source.getName());
			}
		}

		slobsSourcesComboBox.setValue("");
	}

	private void fillSlobsScenes() {
		// Clearing first keeps repeated calls from duplicating the options.
		visibilityComboBox.getItems().clear();
		visibilityComboBox.getItems().addAll(States.STATE_SLOBS_SOURCE_VISIBILITY.options);
	}

	/**
	 * Switches to edit mode and must be called before the user confirms; the combos are not
	 * prefilled from the action, so they start empty.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;
		isEditing = true;
	}

}
