/*
 * Builds and runs an undecorated editor window where a user composes a list of actions, either as
 * a reusable flow template or as a global event with its own trigger, cooldown time and queue
 * lane. The constructor builds a title bar, a left action catalogue, a middle panel with settings
 * and tabs, and a bottom cancel/save bar. It then fills the fields from the passed model, which is
 * a GlobalEventModel, a FlowTemplate, or null for a new entry. Key presses are handled at scene
 * level and go either to the table view of the selected tab or into the catalogue's search text.
 * Saving checks the name, collects the field values and passes them to the OnFlowEditListener; the
 * window then stores its size, unregisters from PubSub and hides.
 */
package app.frames;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.IterateFilesFromFolderAction;
import app.categories.fileio.actions.IterateFilesFromFolderEndAction;
import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.input.actions.macos.HoldKeyPressMacOsAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicIfAndElseAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.run.StartApplicationAction;
import app.categories.visuals.CommentAction;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.CategoryActionListData;
import app.core.api.actions.ActionCategoryControl;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.api.actions.msg.ActionEnabledChanged;
import app.core.api.actions.msg.RedrawActionsLists;
import app.core.enums.ActionListVariant;
import app.core.logging.Logger;
import app.core.objects.ActionListItemInfo;
import app.core.snapshot.SnapshotProgressStage;
import app.core.themes.AppThemeManager;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.core.utilities.SnapShotBuilder;
import app.core.views.TPTextField;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.mainscreen.MainStage;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.section.events.GlobalEventModel;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.section.pages.autonav.processlist.ProcInfoListStage;
import app.utils.JavaFXUtils;
import app.utils.Mouse;
import app.utils.MouseUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.ResizeHelper;
import app.utils.SettingsUtil;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import org.json.JSONArray;

/**
 * This class is more like an editor window/stage that manages the logic AND viualizing of the flow in a block
 * editor of all the actions that need to be run.
 */
public class FlowEditorStage extends TPStage {

	/**
	 * Starting and minimum size. Stored sizes below these values are raised to them, and the
	 * resize listener uses them as its lower bound.
	 */
	public static double DEFAULT_WIDTH = 1142;
	public static double DEFAULT_HEIGHT = 667;

	private Scene scene;
	private BorderPane root;
	private VBox eventBox;
	/**
	 * Public flag set outside this class. While it is true, Save and the title-bar exit skip their
	 * normal close. Escape and Save reset it to false afterwards.
	 */
	public AtomicBoolean isStagedResized = new AtomicBoolean(false);

	/**
	 * Decides which rows and tabs exist. FOR_FLOWS shows only the name and one tab; any other
	 * variant adds the event, cooldown and queue lane rows plus a cooldown tab.
	 */
	private ActionListVariant listVariant = ActionListVariant.FOR_GLOBAL_EVENT_RUNS;

	private TPTextField nameField;
	private TPTextField cooldownField;
	private ComboBox<String> queueIndexCombobox;
	/**
	 * The configured trigger event. setEvent replaces it whenever the event combo box changes, and
	 * Save passes it to the listener.
	 */
	private BaseAction chosenEvent;
	private ComboBox<ActionInfo> eventsComboBox;

	/**
	 * Either a GlobalEventModel, a FlowTemplate or null. Null marks a new entry through isNew.
	 */
	private Object model = null;
	private boolean isNew = false;
	private Label titleFlow;
	private Label titleData;
	/**
	 * Holds the rendered line of chosenEvent inside eventBox. setEvent swaps in a new instance,
	 * while reloadEvent clears and reuses the current one.
	 */
	private VBox eventContainer = new VBox();
	private Label lblMouseInfo;
	/**
	 * Created when the stage is showing and cancelled when it is hidden. While it runs, it
	 * refreshes lblMouseInfo every 100 ms.
	 */
	private Timer mouseLocationTimer;

	
	private ActionCategoryControl actionCategoryControl;
	/**
	 * Action list of the first tab. It is always created, so code may use it in every variant.
	 */
	private ActionsTableView flowTableView;
	/**
	 * Action list of the second tab. It stays null for FOR_FLOWS, so callers either check for null
	 * or rely on the variant.
	 */
	private ActionsTableView cooldownFlowView;
	private TabPane tabs;
	private OnFlowEditListener listener = null;
	
	public FlowEditorStage(Object model, ActionListVariant actionShowProfile, OnFlowEditListener listener) {

		setDefaultBounds(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		
		this.listVariant = actionShowProfile;
		this.model = model;
		this.isNew = (model == null);
		this.listener = listener;

		PubSub.get().register(this);
		
		MultiActionSelectManager.getInstance().clearSelected();
		
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		stageContainer.getStylesheets().add("/resources/colorpicker.css");
		stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Usable screen height, which AWT gives without taskbars and similar insets. It is used
		// below to cap a stored height.
		double maxHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();
		
		root = new BorderPane();
		
		// The bottom bar is built before the middle panel. Its click handlers read nameField,
		// cooldownField and the combo boxes only when clicked, so they see the controls created
		// later.
		root.setBottom(createBottomControls());

		BorderPane titleBar = addTouchButtonTitleBar(this, (listVariant == ActionListVariant.FOR_GLOBAL_EVENT_RUNS ? Messages.getString("FlowEditor.Title_for_Events") : Messages.getString("FlowEditor.Title_for_Flows")));
		
		setDraggable(titleBar);
		
		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());

		// Load current size
		double width = SettingsUtil.getInstance().getSetting("FlowEditorWidth", DEFAULT_WIDTH);
		double height = SettingsUtil.getInstance().getSetting("FlowEditorHeight", DEFAULT_HEIGHT);
		// Example: a stored height of 1500 on a screen with 1040 usable pixels becomes 1040. The
		// minimum checks below still raise anything under 667 back to DEFAULT_HEIGHT, even where
		// that exceeds maxHeight.
		height = Math.min(height, maxHeight); // If somehow this value got to high. Cap it.
		
		if (width < DEFAULT_WIDTH) {
		    width = DEFAULT_WIDTH;
		}
		if (height < DEFAULT_HEIGHT) {
		    height = DEFAULT_HEIGHT;
		}
		
		this.setCurrentBounds(width, height);

		stageContainer.getChildren().add(root);
		scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#1e1e1e"));

		setScene(scene);

		// Get parent location
		Point pos = Tools.getStartLocation(MainStage.ref, width, height);  
		setX(pos.x);
		setY(pos.y);
		
		// This filter runs before the handler below. It only prints the target of an unconsumed
		// space press and does not consume it, so the space still reaches its target.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
		    if (e.getCode() == KeyCode.SPACE && e.isConsumed() == false) {
		    	System.out.println(e.getTarget());
		    }
		});
		            	
		// Scene-level key handling. Every key that reaches this handler is consumed at the end,
		// except when Enter returns early because the search is blank.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {

				// Escape works in steps. First it releases a multi selection. If there was none,
				// it clears a non-empty search. Only when there is no selection and no search does
				// the window close, and then only if the preference allows it and isStagedResized
				// is false.
				if (event.getCode() == KeyCode.ESCAPE) {

				    // Check if we canceled out any selections, if not, allow for closing this window (if setting for that is enabled).
				    // Pressing escape closes the window
				    
				    if (getCurrentListView().cancelSelection() == false) { // Releases any currently selected items in a multi selction. If nothing selected, close this window.
				        
    				    String searchToken = "";
    				    
                        if (actionCategoryControl != null) {
                            TextField searchField = actionCategoryControl.getSearchField();
                            if (searchField != null) {
                                searchToken = searchField.getText();
                            }
                        }
                        
    					if (searchToken.isBlank()) {
    					    
                            // The close is skipped while isStagedResized is set. The flag is
                            // cleared either way, so the next Escape can close the window.
                            if (!isStagedResized.get()) {

                                if (Pref.get().shouldEditorsCloseWithEsc()) {
                                    FlowEditorStage.this.saveWindowState();
                                    FlowEditorStage.this.hide();
                                    FlowEditorStage.this.cleanUp();
                                }
                            }
                            isStagedResized.set(false);
    					} else {
    					    actionCategoryControl.setSearch("");
    					}
				    }

				} else if (event.getCode() == KeyCode.DELETE) {
					// Deletes only when the current tab has a selection and the user confirms. The
					// redraw then renumbers the lines and refreshes the event line.
					if (getCurrentListView().hasSelectedItems() == true) {
						if (MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
							getCurrentListView().deleteSelectedItems();
							updateVisuals();
						}
					}
				} else if (event.getCode() == KeyCode.ENTER) {
					System.out.println("Enter Pressed");

                    // Must not add if the search header is not even used. 
				    // Since then there is no 'top result' existing.
                    
                    if (actionCategoryControl != null) {
                        TextField searchField = actionCategoryControl.getSearchField();
                        if (searchField != null) {
                            
                            // A blank search has no top result. Enter therefore returns here,
                            // before the final consume, and the event keeps propagating.
                            if (searchField.getText().isBlank()) {
                                return;
                            }
                            
                        }
                    }
					// Reached when the search field holds text, or when no search field is
					// available.
					actionCategoryControl.addTopResult();
				} else {
					boolean isCtrlDown = event.isControlDown();
					// On macOS the Command key takes the role of Ctrl, so isMetaDown replaces
					// isControlDown there.
					if (OSUtils.isMacOs()) {
						isCtrlDown = event.isMetaDown();
					}

					if (isCtrlDown == true) {
						if (event.getCode() == KeyCode.C ) {
							getCurrentListView().copySelected(null);
						} else if (event.getCode() == KeyCode.V) {
							
							// If an earlier handler already consumed the event, the paste is
							// skipped, which keeps one key press from pasting twice. Consuming
							// before the paste marks the event as handled.
							if (event.isConsumed() == false) {
								
							    event.consume();
							    
							    getCurrentListView().initiatePaste(99999);
							    
							    // Redraws both lists and the event line so the pasted actions show
							    // up.
							    updateVisuals();
							}
                        } else if (event.getCode() == KeyCode.A) {
                            getCurrentListView().doSelectAll();
                        }
					} else {

	                    // Any other key is typed into the catalogue search, so searching works
	                    // without focusing the field. With search "ab", Backspace gives "a" and
	                    // pressing c gives "abc". Backspace on an empty search changes nothing,
	                    // and keys without text, such as Shift, append an empty string.
	                    if (actionCategoryControl != null) {
	                        TextField searchField = actionCategoryControl.getSearchField();
	                        if (searchField != null) {
	                            String old = searchField.getText();
	                            
	                            if (event.getCode() == KeyCode.BACK_SPACE) {
	                                if (old.length() > 0) {
	                                    actionCategoryControl.setSearch(old.substring(0, old.length() - 1));
	                                }
	                            } else {
		                            actionCategoryControl.setSearch(old + event.getText());
	                            }
	                        }
	                    }
						
					}
				}
				
                // Consuming here stops the key from travelling on past the scene.
                event.consume();

				
			}
		});

		// The width and height can shrink no lower than the defaults and have no upper limit.
		ResizeHelper.addResizeListener(this, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);
		
		// Rebuilds the left panel. This creates a new ActionCategoryControl and replaces the one
		// stored in actionCategoryControl during the first build.
		root.setLeft(getLeftControls());

		// Copies the stored model into the controls. Fields that are null in the current variant
		// are skipped through the null checks.
		if (model != null) {
			if (model instanceof GlobalEventModel) {
				flowTableView.setActions(((GlobalEventModel) model).getFlow());
				cooldownFlowView.setActions(((GlobalEventModel) model).getCooldownFlow());
				
				if (nameField != null) {
					nameField.setText(((GlobalEventModel) model).getName());
				}

				if (cooldownField != null) {
					cooldownField.setText("" + ((GlobalEventModel) model).getCooldownTime());
				}

				if (queueIndexCombobox != null) {
					int queueIndex = ((GlobalEventModel) model).getQueueIndex();
					// A queue index of -1 means the event is not queued.
					if (queueIndex == -1) {
						queueIndexCombobox.setValue("Not Queued");
					} else {
						queueIndexCombobox.setValue("" + queueIndex);
					}
				}

				// Matches the stored event by comparing toString with the saved event info string,
				// ignoring case. Selecting the match fires the combo box listener, which calls
				// setEvent and creates a fresh, unconfigured event action.
				for (ActionInfo aInfo : getEvents()) {
					if (aInfo.toString().equalsIgnoreCase(((GlobalEventModel) model).getEventInfoString())) {
						eventsComboBox.setValue(aInfo);
					}
				}
				
				// Assigned after the combo box selection, so the stored, configured event replaces
				// the fresh one that setEvent just created.
				chosenEvent = ((GlobalEventModel) model).getEvent();
			} else if (model instanceof FlowTemplate) {
				flowTableView.setActions(((FlowTemplate) model).getFlow());
				
				if (nameField != null) {
					nameField.setText(((FlowTemplate) model).getName());
				}
			}
		} else {

			if (model instanceof GlobalEventModel) {
				cooldownFlowView.setActions(new ArrayList<BaseAction>());
			}

			// A new entry starts with an empty action list, no queue lane and a cooldown of 0.
			flowTableView.setActions(new ArrayList<BaseAction>());

			if (queueIndexCombobox != null) {
				queueIndexCombobox.setValue("Not Queued");
			}

			if (cooldownField != null) {
				cooldownField.setText("0");
			}

		}
		
		// Deferred until after the constructor returns, so reloadEvent can draw the model's
		// chosenEvent into eventBox once the whole layout exists.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				reloadActionsAndEvents();				
			}
		});

		// The mouse-position timer runs only while the window is showing.
		setOnShowing(event -> {

			startTimer();
			
		});
		setOnHidden(event -> {
			stopTimer();
		});
		
		this.setTitle("Touch Portal Flow Editor");
	}

	/**
	 * Tab 0 is the on-trigger list and any other tab is the cooldown list. In FOR_FLOWS there is
	 * only one tab, so the index stays 0 and the null cooldownFlowView is never returned.
	 */
	protected ActionsTableView getCurrentListView() {
	    if (tabs.getSelectionModel().getSelectedIndex() == 0) {
	        return flowTableView;
	    }
	    return cooldownFlowView;
	}

    /**
     * Both buttons get a preferred width of 2500 and Hgrow ALWAYS, so they stretch across the bar
     * at the same size.
     */
    private HBox createBottomControls() {
		
		HBox pane = new HBox();
		pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_cancel")); 
		btnCancel.setPrefWidth(2500);
		// Cancel notifies the listener first, then stores the size, unregisters and hides. Unlike
		// Save, it ignores isStagedResized and always closes.
		btnCancel.setOnAction(event -> {

			if (listener != null) {
				listener.onCanceled();
			}
			saveWindowState();
			FlowEditorStage.this.cleanUp();
			FlowEditorStage.this.hide();
			isStagedResized.set(false);
		});
		
        btnCancel.setFocusTraversable(false);
		btnCancel.getStyleClass().add("tertiaryButton");

		Button btnAdd = new Button(Messages.getString("General_save"));
		btnAdd.setPrefWidth(2500);

		btnAdd.getStyleClass().add("primaryButton");
		btnAdd.setFocusTraversable(false);
		
		btnAdd.setOnAction(event -> {

			// While isStagedResized is set, a click saves nothing. It only clears the flag at the
			// end, so the next click works.
			if (isStagedResized.get() == false) {
				// If there is no name field or no text, the placeholder title is kept. The
				// placeholder passes the empty check below.
				String title = "No Title...";
				if (nameField != null && nameField.getText() != null) {
					title = nameField.getText().trim();
				}

				// The name is trimmed first, so a name of only spaces counts as empty and is
				// rejected.
				if (Tools.isNullOrEmpty(title) == true) {
					MessageUtil.showErrorMessage(Messages.getString("Editor.title_you_forgot_something"), "You did not specify a name. Please fill in a unique name.");
					return;
				}
				
				// Names must be unique only for flow templates. An edited flow is compared against
				// all other ids, and a new flow against every existing name. Exceptions here, such
				// as a model that is not a FlowTemplate, are swallowed and the save goes on
				// without the check.
				if (listVariant == ActionListVariant.FOR_FLOWS) {
					if (isNew == false) {
						try {
							FlowTemplate flow = (FlowTemplate) model;					
							if (TemplateManager.get().hasTemplateWithNameNotThisId(flow.getId(), title)) {
	
								MessageUtil.showErrorMessage(Messages.getString("Editor.title_this_name_is_already_taken"), Messages.getString("Editor.msg_flow_name_already_exists"));
								return;
							}
						} catch (Exception e2) {
						
						}
					} else {
						if (TemplateManager.get().hasTemplateWithName(title)) {
				
							MessageUtil.showErrorMessage(Messages.getString("Editor.title_this_name_is_already_taken"), Messages.getString("Editor.msg_flow_name_already_exists"));
							return;
						}
					}
				}
	
				// The cooldown is in milliseconds. "250" gives 250 and "abc" gives 0. Without a
				// cooldown field, as with flows, it stays 0.
				long cooldown = 0;
				if (cooldownField != null && cooldownField.getText() != null) {
					try {
						cooldown = Long.parseLong(cooldownField.getText());
					} catch (NumberFormatException e) {
						cooldown = 0;
					}
				}
	
				// Only an existing GlobalEventModel keeps its own id. Every other case, including
				// edited flow templates, gets a new random value from 0 to 99998.
				Random rnd = new Random();
				int id = rnd.nextInt(99999);
				if (model != null && model instanceof GlobalEventModel) {
					id = ((GlobalEventModel) model).getId();
				}
	
				ActionInfo aInfo = null;
				if (eventsComboBox != null) {
					aInfo = eventsComboBox.getValue();
				}
	
				int queue = -1;
				
				if (queueIndexCombobox != null) {
					String queueValue = queueIndexCombobox.getValue();
					// The selection is compared with the literal "Not Queued". Any other value
					// that fails to parse also yields -1, so "3" gives 3 and any other non-numeric
					// option gives -1.
					if (queueValue.equalsIgnoreCase("Not Queued") == false) {
						try {
							queue = Integer.parseInt(queueValue);
						} catch (Exception e) {
							queue = -1;
						}
					}
				}
				
				// Without a cooldown tab an empty list is passed, so the listener always receives
				// a non-null cooldown list.
				if (listener != null) {
					listener.onFlowSaved(id, title, chosenEvent, flowTableView.getActions(),
							cooldownFlowView != null ? cooldownFlowView.getActions() : new ArrayList<BaseAction>(),
							aInfo, cooldown, queue);
				}
				// The size is stored and the window unregisters only after the listener has taken
				// the data, and only for a save that passed all checks.
				saveWindowState();
				cleanUp();
				FlowEditorStage.this.hide();
			}

			isStagedResized.set(false);
		});

		pane.getChildren().add(btnCancel);
	    pane.getChildren().add(btnAdd);
	    
	    HBox.setHgrow(btnCancel, Priority.ALWAYS);
	    HBox.setHgrow(btnAdd, Priority.ALWAYS);
	    
	    HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));
	    HBox.setMargin(btnAdd, new Insets(0, 8, 8, 4));
		        	    	    
		return pane;
	}


	/**
	 * Builds the title bar: the title, a live mouse-position label, and the settings, maximize and
	 * exit buttons. On macOS the exit button sits left of the title and no maximize button is
	 * added.
	 */
	private BorderPane addTouchButtonTitleBar(FlowEditorStage parentStage, String title) {
		
		BorderPane pane = new BorderPane();
		pane.getStyleClass().add("generalTitleBar");
		
		Label titleLbl = new Label(title.toUpperCase());
		titleLbl.getStyleClass().add("generalTitleBarText");
		
		lblMouseInfo = new Label("");
		lblMouseInfo.setStyle("-fx-text-fill: #777777;");
		HBox.setMargin(lblMouseInfo, new Insets(10, 0, 0, 30));
				
		HBox buttonContainer = new HBox(10);

		
		Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
        if (OSUtils.isMacOs()) {
        	exitButton.getStyleClass().add("exitButtonMac");
        } else {
        	exitButton.getStyleClass().add("exitButtonWin");
        }
        
        exitButton.setFocusTraversable(false);
        exitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
	            
				if (parentStage instanceof FlowEditorStage) {

					// Stores the size first. If isStagedResized is set, the window stays open and
					// the flag stays set. This exit hides the stage and runs cleanUp, but does
					// not call the listener.
					parentStage.saveWindowState();
		            
					if (parentStage.isStagedResized.get()) {
						return;
					}

					parentStage.isStagedResized.set(false);
				}
				
				parentStage.hide();
				parentStage.cleanUp();
			}
		});

        
        Button maxButton = new Button();
		maxButton.getStyleClass().add("maxButton");
		maxButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
				// Toggles between maximized and normal size. saveWindowState ignores the maximized
				// size.
				if (parentStage.isMaximized()) {
					parentStage.setMaximized(false);	
				} else {
					parentStage.setMaximized(true);
				}
			}
		});
		maxButton.setFocusTraversable(false);

		Button settingsButton = new Button();
		settingsButton.getStyleClass().add("settingsButton");

		Tooltip tooltip = new Tooltip(Messages.getString("MainScreen.tooltip.quick_actions"));
		// A 1 ms show delay makes the tooltip appear almost at once.
		tooltip.setShowDelay(Duration.millis(1.0));
		tooltip.setStyle("-fx-font-size: 12px;");
		settingsButton.setTooltip(tooltip);
		
		
		settingsButton.setFocusTraversable(false);
		settingsButton.setOnAction(event -> {

			// A new popup and new menu items are built on every click.
			ContextMenu popup = new ContextMenu();

			MenuItem showProcessesItem = new MenuItem();
			showProcessesItem.setText(Messages.getString("Tools.label_show_current_processes"));
			showProcessesItem.setOnAction(helpEvent -> {
				// The static isShown flag keeps the process list to one window at a time.
				if (ProcInfoListStage.isShown.get() == false) {
					ProcInfoListStage stageProcesses = new ProcInfoListStage();
					stageProcesses.initOwner(parentStage);
					
					// A 700 by 400 window is placed relative to this stage's position and size.
					Point p = Tools.getStartLocation(700, 400, parentStage.getX(), parentStage.getY(), parentStage.getWidth(), parentStage.getHeight());
					stageProcesses.setX(p.x);
					stageProcesses.setY(p.y);
					
					stageProcesses.show();
				}
			});
			popup.getItems().add(showProcessesItem);

			// Add seperator
			popup.getItems().add(new SeparatorMenuItem());

			MenuItem helpFaqMenuItem = new MenuItem();
			helpFaqMenuItem.setText(Messages.getString("General_faq"));
			helpFaqMenuItem.setOnAction(helpEvent -> {
				Tools.openWebsite(MainJavaFXApp.touchPortalUrl + "/faq.php");
			});
			popup.getItems().add(helpFaqMenuItem);

			MenuItem helpGuidesMenuItem = new MenuItem();
			helpGuidesMenuItem.setText(Messages.getString("GuidesAndHelp.tab_label_guides"));
			helpGuidesMenuItem.setOnAction(helpEvent -> {
				Tools.openWebsite(MainJavaFXApp.touchPortalUrl + "/blog/post/tutorials/get_started_with_touch_portal.php");
			});
			popup.getItems().add(helpGuidesMenuItem);
			
			MenuItem helpActionDocsMenuItem = new MenuItem();
			helpActionDocsMenuItem.setText(Messages.getString("General.label_actions_documentation"));
			helpActionDocsMenuItem.setOnAction(helpEvent -> {
				Tools.openWebsite(MainJavaFXApp.touchPortalUrl + "/docs/");
			});
			popup.getItems().add(helpActionDocsMenuItem);
						
			// Converts the button's position to screen coordinates. It adds the button's x inside
			// its container, the container's x and the stage's x; y is the stage top plus the
			// button height, so the menu opens just below the bar.
			popup.show(settingsButton, settingsButton.getLayoutX() + parentStage.getX() + settingsButton.getParent().getLayoutX(), parentStage.getY() + settingsButton.getHeight());
			
		});

        if (OSUtils.isMacOs()) {
    		HBox leftContainer = new HBox(10);
    		leftContainer.getChildren().add(exitButton);
    		leftContainer.getChildren().add(titleLbl);
    		leftContainer.getChildren().add(lblMouseInfo);
            pane.setLeft(leftContainer);
            
        	buttonContainer.getChildren().add(settingsButton);
        	pane.setRight(buttonContainer);
        } else {
        	buttonContainer.getChildren().add(settingsButton);
        	buttonContainer.getChildren().add(maxButton);
        	buttonContainer.getChildren().add(exitButton);
        	pane.setRight(buttonContainer);
    		
    		HBox leftContainer = new HBox(10);
    		leftContainer.getChildren().add(titleLbl);
    		leftContainer.getChildren().add(lblMouseInfo);
            pane.setLeft(leftContainer);
        }
        
		return pane;
	}

	
	public void cleanUp() {
		PubSub.get().unregister(this);
		this.root = null;
		this.scene = null;
	}

	/**
	 * The maximized size is not stored, so the next editor opens at the last normal size. The keys
	 * written here are the ones the constructor reads.
	 */
	public void saveWindowState() {
		
        if (isMaximized()) {
            return;
        }
        
		double x = getWidth();
		double y = getHeight();

		SettingsUtil.getInstance().setSetting("FlowEditorWidth", x);
		SettingsUtil.getInstance().setSetting("FlowEditorHeight", y);
	}


	/**
	 * Each call creates a new ActionCategoryControl and stores it in actionCategoryControl. The
	 * key handler and the middle panel's height bindings use that field.
	 */
	private VBox getLeftControls() {

	    VBox leftPanelsContainer = new VBox(16);
	    leftPanelsContainer.prefHeight(Double.MAX_VALUE);
	    leftPanelsContainer.setPadding(new Insets(16, 0, 16, 16));

		actionCategoryControl = new ActionCategoryControl(listVariant.getKey(), 1, this, new ActionCategoryControl.ActionCategoryListListener() {
			@Override
			public void onSearchChanged(String newText) {
			}
				
			@Override
            public void onResized(int newSize) {
			}

			// Only item selection does anything; the search and resize callbacks are empty.
			@Override
			public void onItemSelected(ActionInfo actionInfo) {
                onSelectedActionInfo(actionInfo);
			}
		});

		leftPanelsContainer.getChildren().add(actionCategoryControl);

		return leftPanelsContainer;
	}
	
	
	/**
	 * A picked catalogue item goes to the list of the selected tab: on-trigger for tab 0, cooldown
	 * otherwise.
	 */
	protected void onSelectedActionInfo(ActionInfo actionInfo) {
		if (tabs.getSelectionModel().getSelectedIndex() == 0) {
			flowTableView.addAction(actionInfo);
		} else {
			cooldownFlowView.addAction(actionInfo);
		}
	}

	@SuppressWarnings("unchecked")
	private Pane getMiddelControls() {

	    VBox midPanelsContainer = new VBox(16);
	    midPanelsContainer.prefHeight(Double.MAX_VALUE);
	    midPanelsContainer.setPadding(new Insets(16, 16, 16, 16));
	    
		BorderPane box = new BorderPane();
		box.setStyle("-fx-background-color: #2a2a2a;-fx-background-radius: 10px;");

		VBox top = new VBox();

		HBox buttonActions = new HBox();
		
		String title = Messages.getString("FlowEditorStage.title_flow_template_settings");
		if (listVariant != ActionListVariant.FOR_FLOWS) {
			title = Messages.getString("FlowEditorStage.title_global_event_settings");
		}
		titleData = new Label(title);
		titleData.getStyleClass().add("MainScreenTitleText");
		buttonActions.getChildren().add(titleData);
        HBox.setMargin(titleData, new Insets(10, 0, 10, 0));
		top.getChildren().add(buttonActions);
		
		Button btnSnapShotClipboard = new Button("");
		btnSnapShotClipboard.getStyleClass().add("btnSnapshotToClipboard");
		btnSnapShotClipboard.setTooltip(new Tooltip(Messages.getString("Snapshot.to_clipboard")));
		btnSnapShotClipboard.setFocusTraversable(false);
		btnSnapShotClipboard.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {

				// The snapshot type follows the variant: event snapshots for anything but
				// FOR_FLOWS, flow snapshots otherwise.
				SnapshotProgressStage.SnapshotForType snapshotType = (listVariant != ActionListVariant.FOR_FLOWS) ? SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_EVENT : SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_FLOW; 
				
				Tools.runCodeWaitCursor(getScene(), new Runnable() {
					@Override
					public void run() {
						SnapshotProgressStage stage = new SnapshotProgressStage(FlowEditorStage.this, new SnapshotProgressStage.ProgressListener() {
							@Override
							public void onFailed(SnapshotProgressStage stage, int code) {
								
								// Clipboard and UI updates are wrapped in Platform.runLater so
								// they run on the JavaFX thread whichever thread makes the
								// callback. The failure code is shown to the user as "Ref".
								javafx.application.Platform.runLater(()-> {
										
									updateVisuals();
									MessageUtil.showErrorMessage("Could not create SnapShot. Ref = " + code);
								});

								MouseUtils.showDefaultPointer(stage);

							}
							@Override
							public void onDone(SnapshotProgressStage stage, WritableImage img) {
								
								javafx.application.Platform.runLater(()-> {
									
									ClipboardContent cc = new ClipboardContent();
									cc.putImage(img);
									Clipboard.getSystemClipboard().setContent(cc);

									updateVisuals();
									
								});
								
								// The wait pointer set before showing the progress stage is reset
								// on both success and failure.
								MouseUtils.showDefaultPointer(stage);

							}
						}, snapshotType);
						
						MouseUtils.showWaitingPointer(stage);
						
						// The progress stage opens 250 pixels left of and 16 pixels below the
						// mouse.
						stage.setX(MouseUtils.getPosXIncorrect() - 250);
						stage.setY(MouseUtils.getPosYIncorrect()  + 16);
						stage.show();
						
					}
				});
			}
		});
		buttonActions.getChildren().add(btnSnapShotClipboard);
		
		Button btnSnapShot = new Button("");
		btnSnapShot.getStyleClass().add("btnSnapshotToFile");
		btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));
		btnSnapShot.setFocusTraversable(false);
		btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent t) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser"));
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("Snapshot.file_snapshot_title"), "*.png"));
				// The default file name is the current epoch time in milliseconds followed by
				// .png, so each export gets a new name.
				fileChooser.setInitialFileName("" + new Date().getTime() + ".png");
				File exportPath = new File(Api.getExportedButtonsDir());
				// The export directory is only offered when it exists; otherwise the chooser keeps
				// its own starting folder.
				if (exportPath.exists()) {
					fileChooser.setInitialDirectory(exportPath);
				}
				File chosenFile = fileChooser.showSaveDialog(FlowEditorStage.this);
				// Null means the user cancelled the dialog.
				if (chosenFile == null) {
					return;
				}

				Tools.runCodeWaitCursor(getScene(), new Runnable() {
					@Override
					public void run() {

						try {
							 // An IOException is printed and shown to the user.
							 WritableImage snap = getSnapshotImage();
							 ImageIO.write(SwingFXUtils.fromFXImage(snap, null), "png", chosenFile);
						} catch (IOException e) {
							e.printStackTrace();
							MessageUtil.showErrorMessage("Could not save SnapShot. " + e.getLocalizedMessage());
						}
						
					}
				});
			}
		});
		
		buttonActions.getChildren().add(btnSnapShot);

		HBox.setMargin(btnSnapShotClipboard, new Insets(20, 0, 0, 40));
        HBox.setMargin(btnSnapShot, new Insets(20, 0, 0, 0));
		
		HBox nameBox = new HBox();
		nameBox.setStyle("-fx-padding: 10 10 10 10");

		Label lblName = new Label(Messages.getString("FlowEditorStage.label_name"));
		lblName.setStyle("-fx-text-fill: white;");
		// A fixed label width of 150 lines up every field in its settings row.
		JavaFXUtils.setNodeExactWidth(lblName, 150);
		HBox.setMargin(lblName, new Insets(4, 20, 0, 10));
		
		nameField = new TPTextField();
		
		JavaFXUtils.setNodeExactWidth(nameField, 300);
				
		nameBox.getChildren().addAll(lblName, nameField);
		nameField.setFocusTraversable(false);
		top.getChildren().add(nameBox);

		// The event, cooldown and queue rows, and eventBox, exist only for non-flow variants. In
		// FOR_FLOWS these fields stay null.
		if (listVariant != ActionListVariant.FOR_FLOWS) {
			HBox eventChoooseBox = new HBox();
			eventChoooseBox.setStyle("-fx-padding: 0 10 10 10");
			Label lblEvent = new Label(Messages.getString("FlowEditorStage.label_event"));
			lblEvent.setStyle("-fx-text-fill: white;");
			JavaFXUtils.setNodeExactWidth(lblEvent, 150);
			HBox.setMargin(lblEvent, new Insets(4, 20, 0, 10));

			eventsComboBox = new ComboBox<ActionInfo>();
			eventsComboBox.getStyleClass().add("StandardComboBox");
			
			for (ActionInfo aInfo : getEvents()) {
				if (aInfo.getCat() != 999) { 	// Events in category 999 are not offered in this list.
					eventsComboBox.getItems().add(aInfo);
				}
			}
			
			// Every selection change rebuilds chosenEvent through setEvent, which drops any
			// configuration made on the previous event.
			eventsComboBox.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
				setEvent(newValue);
			});
			eventChoooseBox.getChildren().addAll(lblEvent, eventsComboBox);
			top.getChildren().add(eventChoooseBox);

			HBox cooldownBox = new HBox();
			cooldownBox.setStyle("-fx-padding: 0 10 10 10");
			Label lblCooldown = new Label(Messages.getString("FlowEditorStage.label_cooldown_time"));
			lblCooldown.setStyle("-fx-text-fill: white;");
			JavaFXUtils.setNodeExactWidth(lblCooldown, 150);
			HBox.setMargin(lblCooldown, new Insets(4, 20, 0, 10));
			cooldownField = new TPTextField();
			
			Label lblMillis = new Label(Messages.getString("FlowEditorStage.label_cooldown_time_postfix_milliseconds"));
			lblMillis.setStyle("-fx-text-fill: white;");
			HBox.setMargin(lblMillis, new Insets(4, 0, 0, 10));
			cooldownBox.getChildren().addAll(lblCooldown, cooldownField, lblMillis);
			top.getChildren().add(cooldownBox);

			HBox queueBox = new HBox();
			queueBox.setStyle("-fx-padding: 0 10 10 10");

			Label lblQueue = new Label(Messages.getString("FlowEditorStage.label_queue_lane"));
			lblQueue.setStyle("-fx-text-fill: white;");
			JavaFXUtils.setNodeExactWidth(lblQueue, 150);
			HBox.setMargin(lblQueue, new Insets(4, 20, 0, 10));
			queueIndexCombobox = new ComboBox<String>();
			queueIndexCombobox.getStyleClass().add("StandardComboBox");
			queueIndexCombobox.getItems().add(Messages.getString("FlowEditorStage.option_not_queued")); // means not queued
			
			JavaFXUtils.setNodeExactWidth(queueIndexCombobox, 150);
			
			// The list offers the not-queued option plus lanes "0" to "11".
			for (int i = 0; i < 12; i++) {
				queueIndexCombobox.getItems().add("" + i);
			}
			queueBox.getChildren().addAll(lblQueue, queueIndexCombobox);

			// Repeats the constructor's queue selection, here with the localized not-queued text.
			// The cast requires the model to be a GlobalEventModel whenever the variant is not
			// FOR_FLOWS.
			if (model != null) {
				int queueIndex = ((GlobalEventModel) model).getQueueIndex();
				if (queueIndex == -1) {
					queueIndexCombobox.setValue(Messages.getString("FlowEditorStage.option_not_queued"));
				} else {
					queueIndexCombobox.setValue("" + queueIndex);
				}
			}

			top.getChildren().add(queueBox);

			eventBox = new VBox();
			top.getChildren().add(eventBox);
		}

		box.setTop(top);

		VBox bottom = new VBox(10);
		// Large preferred heights make this box and the tab pane take all the remaining vertical
		// space.
		bottom.setPrefHeight(9999);
		bottom.setPadding(new Insets(30, 10, 10, 10)); // We add padding top to make space for titles.

		tabs = new TabPane();

		final Tab tabEvents = new Tab(Messages.getString("General.on_trigger"));
		tabEvents.setClosable(false);
		tabEvents.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event t) {
				tabEvents.isSelected();
			} 
		});

		flowTableView = new ActionsTableView(listVariant);

		tabEvents.setContent(flowTableView);
		tabs.getTabs().add(tabEvents);

		if (listVariant != ActionListVariant.FOR_FLOWS) {
			final Tab tabCooldown = new Tab(Messages.getString("Events.on_cooldown"));
			tabCooldown.setClosable(false);
			tabCooldown.setOnSelectionChanged(new EventHandler<Event>() {
				@Override
				public void handle(Event t) {
					tabCooldown.isSelected();
				}
			});
			
			// The cooldown list shares the variant of the on-trigger list, so both offer the same
			// actions.
			cooldownFlowView = new ActionsTableView(listVariant);
			
			tabCooldown.setContent(cooldownFlowView);
			tabs.getTabs().add(tabCooldown);
		}

		tabs.setPrefHeight(8000);
		tabs.getStyleClass().add("FlowEditTabPane");
		tabs.setStyle(AppThemeManager.get().getCurrentColorScheme());

		bottom.getChildren().add(tabs);
		VBox.setVgrow(tabs, Priority.ALWAYS);

		box.setCenter(bottom);

        // Binding makes the middle panel's height follow the left catalogue's.
        box.prefHeightProperty().bind(actionCategoryControl.prefHeightProperty());
        box.maxHeightProperty().bind(actionCategoryControl.maxHeightProperty());
        box.minHeightProperty().bind(actionCategoryControl.minHeightProperty());

        midPanelsContainer.getChildren().add(box);

		return midPanelsContainer;
	}

	/**
	 * Requires a non-null eventInfo. It creates the action through createAction from the entry's
	 * class, args and params, then draws it as a single line at index 0 with the on-trigger view's
	 * renderer.
	 */
	private void setEvent(ActionInfo eventInfo) {
		eventBox.getChildren().clear();
		
		chosenEvent = createAction(eventInfo.getActionWindowClass(), eventInfo.getArgs(), eventInfo.getParams());
		
		eventContainer = new VBox();
		
		eventContainer.getChildren().add(flowTableView.createActionLine(chosenEvent, 0, null, null, null, false));
		
		eventBox.getChildren().add(eventContainer);
		
		VBox.setMargin(eventContainer, new Insets(10, 0, 0, 20));
	}

	/**
	 * Redraws chosenEvent into the current eventContainer. It returns at once in FOR_FLOWS, where
	 * eventBox is never created, and shows an empty box while no event is chosen.
	 */
	private void reloadEvent() {

		if (eventBox == null) {
			return;
		}

		eventBox.getChildren().clear();
		
		eventContainer.getChildren().clear();
		
		if (chosenEvent != null) {
			eventContainer.getChildren().add(flowTableView.createActionLine(chosenEvent, 0, null, null, null, false));
		}
		
		eventBox.getChildren().add(eventContainer);
		
		VBox.setMargin(eventContainer, new Insets(10, 0, 0, 20));

	}

	/**
	 * Assembles the exported image from top to bottom: header banner, name and settings rows,
	 * closing banner, event image, the flow, then each referenced flow template under its name.
	 * The flow and event images use a dark fill so the exported image keeps the editor's
	 * background.
	 */
	private WritableImage getSnapshotImage() {

		SnapshotParameters sp = new SnapshotParameters();
		sp.setFill(Color.web("#2a2a2a"));

		Image snapshotBanner = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
		Image snapshotBannerClose = new Image(getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));

		WritableImage flowImage = flowTableView.createSnapshot(true);
		SnapShotBuilder builder = new SnapShotBuilder().addHeader(snapshotBanner);
		
		builder.addDescriptor("Name:", nameField.getText());
		
		// Event, cooldown and queue rows are only added for non-flow variants, where their
		// controls exist.
		if (listVariant != ActionListVariant.FOR_FLOWS) {
			
			String eventName = "";
			if (eventsComboBox.getValue() != null) {
				eventName = eventsComboBox.getValue().toString();
			}
			
			builder.addDescriptor("Event:", eventName);
			builder.addDescriptor("Cooldown time:", cooldownField.getText() + "ms");
			builder.addDescriptor("Queue Lane:", queueIndexCombobox.getValue());
		}
		
		builder.addImage(snapshotBannerClose, false);
		
		if (eventBox != null) {
			WritableImage eventImage = eventBox.snapshot(sp, null);
			builder.addTitle("Event setup");
			builder.addImage(eventImage);

			builder.addSpace(35);

		}

		builder.addTitle("Flow");
		builder.addImage(flowImage, 10, 0);


		ArrayList<FlowTemplate> flows = new ArrayList<>();
		
		// Collects each template run by an ExecuteFlowTemplateAction, plus the sub flows that
		// template reaches through getAllSubFlows.
		for (BaseAction action : flowTableView.getActions()) {
			if (action instanceof ExecuteFlowTemplateAction) { 
				FlowTemplate newFlow = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction) action).getFlowId());
				if (newFlow == null)
					continue;
				flows.add(newFlow);
				// Gather any other sub flows
				newFlow.getAllSubFlows(flows);
			}
        }

		if (flows.size() > 0) {
			builder.addTitle("Flows");
		}

		// Ids already drawn are skipped. For example, if flow A runs flow B twice and B also
		// appears as a sub flow, B gets a single section.
		ArrayList<Integer> flowsRendered = new ArrayList<>();

		for (FlowTemplate flow : flows) {
			
			if (flowsRendered.contains(flow.getId())) {
				continue;
			}
			flowsRendered.add(flow.getId());

			builder.addSubTitle(flow.getName());

			ArrayList<ActionListItemInfo> levels = calculateActionsInformation(flow.getFlow(), -1);
			for (int i = 0; i < flow.getFlow().size(); i++) {
				VBox line = new VBox();
				line.getChildren().add(flowTableView.createActionLine(flow.getFlow().get(i), i, null, null, levels, false));
				WritableImage actions = SnapShotBuilder.renderPaneInMemory(line);
				builder.addImage(actions, 20, 0);
			}

		}
		
		return builder.getSnapShotImage();
	}

	/**
	 * Single refresh point after edits; it redraws the event line and both action lists.
	 */
	private void updateVisuals() {
		reloadActionsAndEvents();
	}

	/**
	 * Public so outside code can trigger a full redraw. The cooldown list is skipped when it does
	 * not exist.
	 */
	public void reloadActionsAndEvents() {
		reloadEvent();
		flowTableView.redraw();
		if (cooldownFlowView != null) {
			cooldownFlowView.redraw();
		}
	}

    /**
     * Computes one ActionListItemInfo per action, in list order. Each holds the nesting level, a
     * copy of the stack of level types and an error code. Openers record the current level and
     * then step in; closers step out and then record. For example, [If, Comment, EndIf] gives
     * levels 0, 1, 0 and type stacks [], [0], [].
     */
    private ArrayList<ActionListItemInfo> calculateActionsInformation(ArrayList<BaseAction> actions, int typeOfActionList) {
		
		ArrayList<ActionListItemInfo> info = new ArrayList<>();
		
		for (@SuppressWarnings("unused") BaseAction action : actions) {
			info.add(new ActionListItemInfo());
		}

		int currentLevel = 0;
		ArrayList<Integer> levelType = new ArrayList<>();

		for (int i = 0; i < actions.size(); i++) {
			int nextIndex = i + 1;
			// Openers such as If, extended If and Repeat record their own level, then push a type
			// so the lines after them are one level deeper.
			if (actions.get(i) instanceof LogicIfAction) {
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);

				currentLevel++;
				levelType.add(0);
				info.get(i).setStickToTop(false);
			} else if (actions.get(i) instanceof LogicExtendedIfAction) {
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);

				currentLevel++;
				levelType.add(0);
				info.get(i).setStickToTop(false);
			} else if (actions.get(i) instanceof IfFileAction) {
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);

				currentLevel++;
				// File checks push 6 instead of 0 as their level type.
				levelType.add(6);
				info.get(i).setStickToTop(false);
			} else if (actions.get(i) instanceof LogicEndIfAction) {

				// Closers step out before recording, so an End line has the same level as its
				// opener.
				currentLevel--;
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);

				// Go back 1 level type and remove that
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);

			} else if (actions.get(i) instanceof EndIfFileAction) {

				currentLevel--;
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);

				// Go back 1 level type and remove that
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);

			} else if (actions.get(i) instanceof LogicElseAction) {

				// An Else at level 0 has no enclosing If and gets error 10. It is still processed,
				// so the level can drop below 0.
				if (currentLevel == 0) {
					info.get(i).setErrorCode(10);
				}

				// Else steps out to record itself at the If's level, swaps the top type for a new
				// 0, and steps back in for the lines that follow.
				currentLevel--;
				info.get(i).setLevel(currentLevel);

				// Go back 1 level type and remove that
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);

				// Insert new one
				levelType.add(0);

				currentLevel++;

				info.get(i).setStickToTop(false);

			} else if (actions.get(i) instanceof LogicRepeatAmountAction) {
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);

				currentLevel++;
				levelType.add(0);
				info.get(i).setStickToTop(false);

			} else if (actions.get(i) instanceof IterateFilesFromFolderEndAction) {

				currentLevel--;
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);

				// Go back 1 level type and remove that
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);

			} else if (actions.get(i) instanceof IterateFilesFromFolderAction) {
				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);

				currentLevel++;
				// Folder iteration pushes the kColorIndex value stored on the action, which must
				// be an Integer.
				levelType.add((Integer) actions.get(i).getInfo("kColorIndex"));
				info.get(i).setStickToTop(false);

			} else if (actions.get(i) instanceof LogicRepeatAmountEndAction) {

				currentLevel--;
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);

				// Go back 1 level type and remove that
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);

			} else if (actions.get(i) instanceof HoldKeyPressAction) {

				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);

				currentLevel++;
				// A hold-key block pushes type 4.
				levelType.add(4);
				info.get(i).setStickToTop(false);

				// A hold-key press without a HoldKeyPressEndAction of the same id anywhere in the
				// list gets error 30; otherwise its error is reset to 0.
				if (analyseHoldKeyHasEnd(((HoldKeyPressAction) actions.get(i)).getId(), actions) == false) {
					info.get(i).setErrorCode(30);
				} else {
					info.get(i).setErrorCode(0);
				}

			} else if (actions.get(i) instanceof HoldKeyPressMacOsAction) {

				info.get(i).setLevel(currentLevel);
				info.get(i).copyLevelTypes(levelType);

				currentLevel++;
				levelType.add(4);
				info.get(i).setStickToTop(false);

				if (analyseHoldKeyHasEnd(((HoldKeyPressMacOsAction) actions.get(i)).getId(), actions) == false) {
					info.get(i).setErrorCode(30);
				} else {
					info.get(i).setErrorCode(0);
				}

			} else if (actions.get(i) instanceof HoldKeyPressEndAction) {

				currentLevel--;
				info.get(i).setLevel(currentLevel);
				info.get(i).setStickToTop(false);

				// Go back 1 level type and remove that
				decrementLevelType(levelType);
				info.get(i).copyLevelTypes(levelType);

			} else if ((actions.get(i) instanceof CommentAction) && actions.size() > nextIndex && actions.get(nextIndex).isEvent()) {

				currentLevel--;
				info.get(i).setLevel(0);
				info.get(i).setStickToTop(false);
				
				// Go back 1 level type and remove that
				decrementLevelType(levelType);
				
			} else {

				// Check if it is an event, if so, do do something else we
				// default handle this as a block.
				if (actions.get(i).isEvent()) {

					// An event starts a new block. It resets the level to 0 and drops one level
					// type.
					decrementLevelType(levelType);
					
					currentLevel = 0;
					info.get(i).setLevel(currentLevel);

					// These events stay at level 0 and push no type, so the actions after them are
					// not indented.
					if ((actions.get(i) instanceof AutoUpdaterEvent) ||
							(actions.get(i) instanceof OnObsCPUToTextEvent) ||
							(actions.get(i) instanceof KeepButtonImageLinkedToExternalFileEvent) ||
							(actions.get(i) instanceof OnSourceOutputToIconEvent) 
							) {
						// This event does not work the same and should not
						// affect the current indent
					} else {
						// Other events indent the actions that follow to level 1.
						currentLevel = 1;
						info.get(i).setStickToTop(false);
						// Add 1 level Type
						levelType.add(0);
					}

				} else {
					// All other actions (e.g. comments , pages)
					info.get(i).setLevel(currentLevel);
					// Only plain actions, not block markers or events, are flagged to stick to the
					// top.
					info.get(i).setStickToTop(true);
					
					info.get(i).copyLevelTypes(levelType);
				}
			}
		}

		// If blocks are still open at the end, the first LogicIfActions in the list, one per open
		// level, get error 11. Example: two unclosed Ifs leave the level at 2, so the first two If
		// lines are flagged.
		if (currentLevel > 0) {
			for (int i = 0; i < info.size(); i++) {
				if (actions.get(i) instanceof LogicIfAction) {
					info.get(i).setErrorCode(11);
					currentLevel--;
					if (currentLevel == 0) {
						break;
					}
				}
			}
		}
		
		return info;
	}

	/**
	 * Checks the whole list, before and after the press, and compares ids ignoring case.
	 */
	private boolean analyseHoldKeyHasEnd(String id, ArrayList<BaseAction> actions) {
		for (BaseAction action : actions) {
			if (action instanceof HoldKeyPressEndAction) {
				if (((HoldKeyPressEndAction) action).getId().equalsIgnoreCase(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removing from an empty stack does nothing, so unbalanced closers do not throw.
	 */
	private void decrementLevelType(ArrayList<Integer> levelType) {
		if (levelType.size() > 0) {
			levelType.remove(levelType.size() - 1);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private BaseAction createAction(Class<?> actionClass, Object[] args, ArrayList<Pair<String, Object>> params) {
		try {
			// A LogicIfAndElseAction entry is always created as a LogicExtendedIfAction.
			if (actionClass == LogicIfAndElseAction.class) {
				actionClass = LogicExtendedIfAction.class;
			}

			Constructor<?> cons = actionClass.getConstructor();
			BaseAction action = (BaseAction) cons.newInstance();

			if (args != null && args.length > 0) {

				if (action instanceof OnStateChangeEvent) {
					((OnStateChangeEvent) action).setStateId((String) args[0]);
				} else if (action instanceof OnStateAwarenessChangedEvent) {
					
					// Set State information
					if (((String)args[0]).equalsIgnoreCase("-1")){
						((OnStateAwarenessChangedEvent) action).setIsCustomStateMode();
					} else if (((String)args[0]).equalsIgnoreCase("-2")){
						((OnStateAwarenessChangedEvent) action).setIsPluginStateMode();
					} else {
						((OnStateAwarenessChangedEvent) action).setStateId((String) args[0]);
					}
					
				} else if (action instanceof PluginAction) {

					((PluginAction) action).setId((String) args[0]);
					((PluginAction) action).setPluginId((String) args[1]);
					((PluginAction) action).setName((String) args[2]);
					((PluginAction) action).setPrefix((String) args[3]);
					((PluginAction) action).setType((Integer) args[4]);
					((PluginAction) action).setCmd((String) args[5]);
					((PluginAction) action).setColorLight((java.awt.Color) args[6]);
					((PluginAction) action).setColorDark((java.awt.Color) args[7]);
					((PluginAction) action).setExecutionType((Integer) args[8]);

					// For plugin actions, args 0 to 8 are required; 9 to 14 are optional and apply
					// only when present and non-null. Hold functionality defaults to false.
					if (args.length > 9 && args[9] != null) {
						((PluginAction) action).setHoldFunctionality((Boolean) args[9]);
					} else {
						((PluginAction) action).setHoldFunctionality(false);
					}

					if (args.length > 10 && args[10] != null) {
						((PluginAction) action).setInlineFormat((String) args[10]);
					}

					if (args.length > 11 && args[11] != null) {
						((PluginAction) action).setData((ArrayList) args[11]);
					}

					if (args.length > 12 && args[12] != null) {
						((PluginAction) action).setValues((ArrayList) args[12]);
					}

					if (args.length > 13 && args[13] != null) {
						((PluginAction) action).setDescription((String) args[13]);
					}

					if (args.length > 14 && args[14] != null) {
						((PluginAction) action).setSupportedTypes((String) args[14]);
					}

				} else if (action instanceof PluginEvent) {
					((PluginEvent) action).setId((String) args[0]);
					((PluginEvent) action).setName((String) args[1]);
					((PluginEvent) action).setType((Integer) args[2]);
					((PluginEvent) action).setFormat((String) args[3]);
					((PluginEvent) action).setValueType((String) args[4]);
					((PluginEvent) action).setChoices((ArrayList) args[5]);
					((PluginEvent) action).setValueStateId((String) args[6]);

					// For plugin events, args 0 to 6 are required; local states and compare
					// options at 7 and 8 are optional.
					if (args.length > 7 && args[7] != null) {
						((PluginEvent) action).setLocalStates((JSONArray) args[7]);
					}

					if (args.length > 8 && args[8] != null) {
						((PluginEvent) action).setCompareOptions((String) args[8]);
					}
				} else if (action instanceof StartApplicationAction) {
					((StartApplicationAction) action).setRunType((Integer) args[0]);
				}
			}

			return action;

		} catch (Exception e) {
			// Callers get null after this log entry and must handle it.
			Logger.get().logError("Actions", "Could not add action: " + e.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Appends to the list of the selected tab and redraws. In the global-event variant, the action
	 * is first marked as not used in an event.
	 */
	public void addAction(BaseAction action) {
		
	    // Actions added to a global event list are not marked as used in an event.
        if (listVariant == ActionListVariant.FOR_GLOBAL_EVENT_RUNS) {
            action.setIsUsedInEvent(false);
        }
	    
        getCurrentListView().getActions().add(action);
		
		updateVisuals();
	}

	/**
	 * Rebuilds the catalogue, which replaces actionCategoryControl and drops any search text typed
	 * so far.
	 */
	public void updateCategoryList() {
		root.setLeft(getLeftControls());
	}
	
	public ArrayList<ActionInfo> getEvents() {
		// Fetches the event catalogue: category 3 with an empty search filter. It is used both to
		// fill the combo box and to match a stored event.
		CategoryActionListData listData = ActionManager.getFilteredCategoryActionsList(3,"");
		return listData.getActions();
	}

	public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> buttons) {
		for(BaseAction action : getCurrentListView().getActions()) {
			if(action instanceof HoldKeyPressEndAction) {
				HoldKeyPressEndAction endaction = (HoldKeyPressEndAction) action;
				if(endaction.getId().equalsIgnoreCase(id)) {
					endaction.getKeysToPress().clear();
					for(RawKeyInfo key : buttons) {
						endaction.addKeyValue(key);
					}
					endaction.resetActionLineViews();
				}
			}
		}
	}


	public ActionListVariant getVariant() {
		return listVariant;
	}

	/**
	 * Returns an empty string when there is no name field.
	 */
	public String getCurrentName() {
		if (nameField != null) {
			return nameField.getText();
		}
		return "";
	}

	public ActionsTableView getOnTriggerListview() {
		return flowTableView;
	}

	public String getEventName() {
		// Expects eventsComboBox to exist, which is only the case for non-flow variants.
		if (eventsComboBox.getValue() != null) {
			return eventsComboBox.getValue().toString();
		}
		return "";
	}

	public String getCooldownTimeString() {
		if (cooldownField != null && cooldownField.getText() != null) {
			// Returns the cooldown text with an "ms" suffix, or "?ms" when the field or its text
			// is missing.
			return cooldownField.getText() + "ms";
		}
		return "?ms";
	}

	public String getQueueLane() {
		// Returns "-" when no lane is selected.
		if (queueIndexCombobox.getValue() != null) {
			return queueIndexCombobox.getValue();
		}
		return "-";
	}

	public ActionsTableView getOnCooldownListview() {
		return cooldownFlowView;
	}

	public Node getEventBox() {
		return eventBox;
	}

	/**
	 * Called through PubSub's event bus while this stage is registered. It acts only on the list
	 * of the selected tab.
	 */
	@Subscribe
	public void onActionEnabledChanged(ActionEnabledChanged msg) {
	    if (getCurrentListView() != null) {
	        getCurrentListView().ensureProperDisabledActionStructure();
	    }
	}

	@Subscribe
	public void onRedrawActionsLists(RedrawActionsLists msg) {
	    if (getCurrentListView() != null) {
	        getCurrentListView().redraw();
	    }
	}

    public BaseAction getSelectedEvent() {
        return chosenEvent;
    }
    
    /**
     * Shows the current pointer position from Mouse.debug next to the window title.
     */
    public void updateMouseLocation() {

    	lblMouseInfo.setText(Messages.getString("General.current_mouse_position") + " - " +  Mouse.debug());
    }

	/**
	 * The null check keeps a second timer from starting if the stage is shown again before it is
	 * hidden.
	 */
	private void startTimer() {
		if (mouseLocationTimer == null) {
        	mouseLocationTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {

					// TimerTask runs on the timer's own thread, so the label update is handed to
					// the JavaFX thread.
					Platform.runLater(() -> {
						updateMouseLocation();
					});

				}
			};
			// Starts at once and repeats every 100 ms.
			mouseLocationTimer.schedule(task, 0 , 100);
		}
	}

	
	/**
	 * A cancelled java.util.Timer cannot be reused, so the field is set to null and the next
	 * showing creates a new one.
	 */
	private void stopTimer() {
		if (mouseLocationTimer != null) {
			mouseLocationTimer.cancel();
			mouseLocationTimer = null;
		}
	}

	
	/**
	 * Receives the outcome of the editor. onFlowSaved gets the id, trimmed name, chosen event,
	 * both action lists, the selected catalogue event, the cooldown in milliseconds, and the queue
	 * lane (-1 when not queued). Cancel calls onCanceled; the title-bar exit calls neither method.
	 */
	public interface OnFlowEditListener {

		void onFlowSaved(int id, String nameField, BaseAction event, ArrayList<BaseAction> flowTableView, ArrayList<BaseAction> cooldownTableView,
						 ActionInfo eventsComboBox, long cooldownField, int queueIndex);

		void onCanceled();
	}
	
}
