/*
 * Runs the editor window for one grid cell's touch object. The grid's object is kept untouched
 * while a working copy is edited. A control chosen from the combo box (button, slider, web view or
 * dial) supplies the left, center and right panels and receives every key command the scene does
 * not route into the action search field. Saving copies the working copy back and hands it to the
 * main stage. Each close path saves the window size and action panel state, sets parent to null,
 * hides, clears rendering visuals, and finally calls cleanUp. cleanUp goes last because it nulls
 * the control that the earlier steps use. Event-bus subscriptions keep the action lists in step
 * with changes made elsewhere in the app.
 */
package app.frames;

import app.categories.input.RawKeyInfo;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.ActionCategoryControl;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.api.actions.msg.ActionEnabledChanged;
import app.core.api.actions.msg.RedrawActionsLists;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.localevents.ActionColorSchemaHasChangedMsg;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TouchObject;
import app.core.themes.AppThemeManager;
import app.core.tpcontrols.base.BaseControl;
import app.core.tpcontrols.base.ControlEditTitleBar;
import app.core.tpcontrols.dial.DialControl;
import app.core.tpcontrols.slider.SliderControl;
import app.core.tpcontrols.touchbutton.TouchButtonControl;
import app.core.tpcontrols.webview.WebViewControl;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.integrations.obs.msg.UpdateActionsListsWithObsSceneRenameMsg;
import app.mainscreen.MainStage;
import app.sdk.Sdk;
import app.utils.FileUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.ResizeHelper;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONObject;

/**
 * Holds two touch objects: the one from the grid and the working copy that all controls edit; only
 * saveTouchObject copies the working copy back, so cancelling simply drops it.
 */
public class TouchButtonStage extends TPStage  {

    /**
     * These defaults also act as the minimum size: a restored size is raised to them and the
     * resize listener uses them as its lower bound.
     */
    private static final double DEFAULT_WIDTH = 1182;
    private static final double DEFAULT_HEIGHT = 667;

    private MainStage parent;
    /**
     * The last saved state, used as the baseline in the unsaved-change checks; saveTouchObject
     * replaces it with a fresh copy of the working object.
     */
    private TouchObject currentTouchObject;
    /**
     * The working copy every control edits; changeControlType writes the new control type code
     * into it.
     */
    private TouchObject currentTemporaryTouchObject;
    /**
     * Grid cell of the edited object, passed to the main stage on save and to every connection
     * when images are resent.
     */
    private GridLocation currentTouchObjectIndex;

    /**
     * The real button size is only passed through to the control's setTouchObject; it is stored so
     * a control switch can pass it again.
     */
    private double currentRealButtonWidth;
    private double currentRealButtonHeight;

    private Scene scene;

    private BorderPane root;

    /**
     * While true, the Esc close and all three bottom buttons skip their action, and each of them
     * resets the flag to false afterwards, so only one command is ignored.
     */
    public AtomicBoolean isStagedResized = new AtomicBoolean(false);
    public AtomicBoolean isLoading = new AtomicBoolean(false);
    public boolean shouldNotEndEvent = false;

    private ControlEditTitleBar titleBar = new ControlEditTitleBar(this, Messages.getString("TouchObjectFrame.Title"));
    private BaseControl currentControl = null;
    
    private VBox leftContainer = new VBox();
    private ComboBox<String> controlOptions = null;
    /**
     * Control type code the object had when loaded; saveTouchObject compares it with the working
     * copy to detect a control switch.
     */
    private int loadedAsControl = 1;
    
    public long timeOpened = 0;
    
    public boolean hasUnsavedChanges = false;

	/**
	 * Created only while a touch button control's window is showing, and cancelled when the window
	 * is hidden.
	 */
	private Timer mouseLocationTimer;

	/**
	 * Height picked at open time after clamping, kept apart from the live window height.
	 */
	private double intentionalHeight = 1;
    
    /**
     * Builds the window around a working copy of the object at cell (x, y). getLeftControls must
     * run before the center and right panels are set, because it is what creates currentControl.
     */
    @SuppressWarnings("restriction")
	public TouchButtonStage(MainStage mainStage, int x, int y, TouchObject touchObject, double buttonWidth, double buttonHeight) {
    	this.hasUnsavedChanges = false;
    	
    	this.currentTouchObject = touchObject;
    	// Every control receives this copy and never the grid's object, so nothing reaches the
    	// grid until saveTouchObject runs.
    	this.currentTemporaryTouchObject = touchObject.copy(false);
    	this.loadedAsControl = this.currentTemporaryTouchObject.getControlType();
    	this.currentTouchObjectIndex = new GridLocation(x, y);
    	
    	this.currentRealButtonWidth = buttonWidth;
    	this.currentRealButtonHeight = buttonHeight;
    	
    	setDefaultBounds(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    	
    	this.parent = mainStage;
    	
    	// Registration is paired with the unregister in cleanUp; without that call the bus would
    	// keep delivering messages to a closed editor.
    	PubSub.get().register(this);
    	
    	// The editor starts with no actions selected in the multi-select manager.
    	MultiActionSelectManager.getInstance().clearSelected();
    	
    	this.initStyle(StageStyle.UNDECORATED);
    	StackPane stageContainer = new StackPane();
    	JavaFXUtils.applyBaseStyling(stageContainer, this);
        stageContainer.getStylesheets().add("frames.css");
        stageContainer.getStyleClass().add("baseStageV2");
        stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
        stageContainer.getStylesheets().add("/resources/colorpicker.css");
        root = new BorderPane();
        root.setBottom(addActionBottomControls());

        setDraggable(titleBar);
        root.setTop(titleBar);
        
        // Besides building the left column, this creates currentControl from the object's control
        // type; the lines from 290 on dereference it.
        root.setLeft(this.getLeftControls());
        this.timeOpened = System.currentTimeMillis();
    	
        // AWT maximum window bounds exclude task bars. The saved height is first capped to that
        // height and then raised to the default. For example, saved 900 on an 800 high area gives
        // 800, and saved 500 gives 667. On an area shorter than 667 the window still opens at 667,
        // because the raise comes last.
        double maxHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();
        
        // restore last size
        double width = Pref.get().getCustom("TouchButtonWidth", DEFAULT_WIDTH);
        double height = Pref.get().getCustom("TouchButtonHeight", DEFAULT_HEIGHT);
        height = Math.min(height, maxHeight);

        if (width < DEFAULT_WIDTH)
            width = DEFAULT_WIDTH;
        if (height < DEFAULT_HEIGHT)
            height = DEFAULT_HEIGHT;
        
        this.intentionalHeight = height;
        
        stageContainer.getChildren().add(root);

        scene = new Scene(stageContainer, width, height);
        scene.setFill(Color.valueOf("#1e1e1e"));
        setScene(scene);

        Point pos = Tools.getStartLocation(parent, width, height);
        setX(pos.x);
        setY(pos.y);
        
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
        	if (event.getCode() == KeyCode.SPACE) {
        		if (!event.isConsumed()) {
        			System.out.println(event.getTarget());
        		}
        	}
        });
        
        // Key presses reach this handler only if nothing deeper consumed them. On macOS, Command
        // plays the role of Ctrl.
        scene.setOnKeyPressed(new EventHandler<>() {
        	
			@Override
			public void handle(KeyEvent event) {
				
				boolean isCtrlDown = event.isControlDown();
				if (OSUtils.isMacOs()) {
					isCtrlDown = event.isMetaDown();
				}
				
				// Esc is handled in three steps, stopping at the first that applies. First the
				// control may handle Esc itself. Otherwise a non-blank search query is cleared.
				// Otherwise the editor closes, if the preference allows it.
				if (event.getCode() == KeyCode.ESCAPE) {
					
					// the part below, should only run if the currentControl doesn't have success clearing its own keyEsc functionality by our request
					if (!currentControl.handleKeyEsc()) {
    					
    					// TODO refactor!
    					String searchToken = "";
    					ActionCategoryControl actionCategoryControl = currentControl.getActionCategoryControl();
    					if (actionCategoryControl != null) {
    						TextField searchField = actionCategoryControl.getSearchField();
    						if (searchField != null) {
    							searchToken = searchField.getText();
    						}
    					}
        				if (!searchToken.isBlank()) {

        					actionCategoryControl.setSearch("");
            				
            				// make sure the event is consumed so it doesn't reach deeper
            				event.consume();
            				return;
        				}
    					
						// A No answer to the prompt still closes the window and discards the
						// edits. saveTouchObject must run before parent is set to null, and
						// cleanUp must run last because it nulls currentControl, which
						// saveActionsState needs.
						if (!isStagedResized.get() && Pref.get().shouldEditorsCloseWithEsc()) {
							if (hasUnsavedChanges() && MessageUtil.showYesNoMessage(Messages.getString("ButtonEditor.message.you_have_unsaved_changes_do_you_want_to_save"))) {
								saveTouchObject();
							}

							currentControl.getActionCategoryControl().setSearch("");
							
							saveWindowState();
							saveActionsState();
							parent = null;
							hide();
							clearActionVisuals();
							cleanUp();
						}
						
						if (TouchButtonStage.this != null) {
							// The resize flag is reset after every Esc, whether or not the window
							// closed.
							TouchButtonStage.this.isStagedResized.set(false);
						}
					}
				}
				else if (event.getCode() == KeyCode.DELETE || (event.getCode() == KeyCode.BACK_SPACE && OSUtils.isMacOs())) {
					currentControl.handleKeyDelete();
				}
				else if (event.getCode() == KeyCode.ENTER) {
					
					// TODO refactor
					// add the top search result, unless the search is empty
					
					TextField searchField = null;
					ActionCategoryControl actionCategoryControl = currentControl.getActionCategoryControl();
					if (actionCategoryControl != null) {
						searchField = actionCategoryControl.getSearchField();
						if (searchField != null && searchField.getText().isBlank()) {
							return;
						}
					}
					actionCategoryControl.addTopResult();
				}
				else if (isCtrlDown){
					if (event.getCode() == KeyCode.C) {
						currentControl.handleKeyCtrlC();
					}
					else if (event.getCode() == KeyCode.V) {
						if (!event.isConsumed()) {
							// only paste for events that were not consumed yet
							currentControl.handleKeyCtrlV();
						}
					}
					else if (event.getCode() == KeyCode.A) {
						currentControl.handleKeyCtrlA();
					}
				}
				else {
					
					System.err.println("UNKNOWN KEY: " + event.getCode().getCode());
					
					// TODO refactor
					ActionCategoryControl actionCategoryControl = currentControl.getActionCategoryControl();
					if (actionCategoryControl != null) {
						TextField searchField = actionCategoryControl.getSearchField();
						if (searchField != null) {
							String old = searchField.getText();
							if (event.getCode() == KeyCode.BACK_SPACE) {
								if (old.length() > 0) {
									actionCategoryControl.setSearch(old.substring(0, old.length() - 1));		
								}
							}
							else if (event.getCode() == KeyCode.SPACE) {
								actionCategoryControl.setSearch(old + " ");
							}
							else {
								actionCategoryControl.setSearch(old + event.getText());
							}
						}
					}
				}
				
				// Every key that reaches this handler is consumed, so it cannot trigger other
				// scene-level handling.
				event.consume();
			}
        	
        });
        
        // Resizing is bounded below by the default size and has no upper bound.
        ResizeHelper.addResizeListener(this, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);
        
        root.setCenter(currentControl.getMainSection());
        root.setRight(currentControl.getRightSection());
        
        // The control gets the working copy with the cell coordinates and real button size before
        // it builds its action lists.
        currentControl.setTouchObject(x, y, currentTemporaryTouchObject, currentRealButtonWidth, currentRealButtonHeight);
        currentControl.updateActionLists();
        
        setTitle("Touch Portal Control Edit");
        
        if (Sdk.get().hasDirtyPlugin()) {
            Sdk.get().updateDynamicVars();
        }
        
        currentControl.onFinishedLoading();

        // timers
        if (currentControl instanceof TouchButtonControl) {
        	// The mouse-location timer runs only for the touch button control, between showing and
        	// hiding.
        	this.setOnShowing(event -> startTimer());
        	this.setOnHidden(event -> stopTimer());
        }
    }
    
    /**
     * Releases the control, the title bar, the bus registration and the scene graph. Afterwards
     * currentControl, root and parent are null, so every method that uses them must run before
     * this.
     */
    public void cleanUp() {
    	if (currentControl != null) {
        	currentControl.cleanUp();
        	currentControl = null;
    	}
    	
    	titleBar.cleanUp();
    	
    	PubSub.get().unregister(this);
    	
    	this.parent = null;
    	Tools.fullyCleanUpNodeFromMemory(this.root);
    	this.root = null;
    	
    	this.scene = null;
    	this.setScene(null);
    }
    
    public void clearActionVisuals() {
    	// Both objects are cleared because either may have rendered action visuals while the
    	// editor was open.
    	if (this.currentTemporaryTouchObject != null) {
    		this.currentTemporaryTouchObject.clearActionRenderingVisuals();
    	}
    	if (this.currentTouchObject != null) {
    		this.currentTouchObject.clearActionRenderingVisuals();
    	}
    }
    
    /**
     * saves the current window size
     */
    public void saveWindowState() {
    	// On systems other than macOS, a maximized window's size is never stored, so the next open
    	// falls back to the last unmaximized size. The keys match those read in the constructor.
    	if (!OSUtils.isMacOs() && isMaximized()) {
    		return;
    	}
    	
        double x = getWidth();
        double y = getHeight();
        Pref.get().setCustom("TouchButtonWidth", x);
        Pref.get().setCustom("TouchButtonHeight", y);
    }
    
    public void saveActionsState() {
    	// Requires currentControl, so every close path calls this before cleanUp.
    	currentControl.getActionCategoryControl().save();
    }
    
    /**
     * The left side controls are different for each control type
     * 
     * @return VBox the configured vbox with controls
     */
    private VBox getLeftControls() {
        // Maps the type code to a control: 2 is the slider, 3 the dial, 6 the web view, and any
        // other code the touch button. A control is created only if none exists yet, so rebuilding
        // the column keeps the current control. The value is set before the listener is attached,
        // so the initial selection does not trigger changeControlType.
        VBox leftPanelsContainer = new VBox(16.0);
        leftPanelsContainer.prefHeight(Double.MAX_VALUE);
        leftPanelsContainer.setPadding(new Insets(16, 0, 16, 16));
        
        controlOptions = new ComboBox<String>();
        controlOptions.getStyleClass().add("ControlSelectComboBox");
        controlOptions.setStyle(AppThemeManager.get().getCurrentColorScheme());
        controlOptions.getItems().add(TouchButtonControl.NAME);
        controlOptions.getItems().add(SliderControl.NAME);
        controlOptions.getItems().add(WebViewControl.NAME);
        controlOptions.getItems().add(DialControl.NAME);
        controlOptions.setFocusTraversable(false);
        
        if (currentTemporaryTouchObject != null && currentTemporaryTouchObject.getControlType() == BaseControl.TYPE_SLIDER) {
        	if (currentControl == null) {
        		currentControl = new SliderControl(this);
        	}
        	controlOptions.setValue(SliderControl.NAME);
        }
        else if (currentTemporaryTouchObject != null && currentTemporaryTouchObject.getControlType() == BaseControl.TYPE_DIAL) {
        	if (currentControl == null) {
        		currentControl = new DialControl(this);
        	}
        	controlOptions.setValue(DialControl.NAME);
        }
        else if (currentTemporaryTouchObject != null && currentTemporaryTouchObject.getControlType() == BaseControl.TYPE_WEBVIEW) {
	    	if (currentControl == null) {
	    		currentControl = new WebViewControl(this);
	    	}
	    	controlOptions.setValue(WebViewControl.NAME);
        }
        else {
        	if (currentControl == null) {
        		currentControl = new TouchButtonControl(this);
        	}
        	controlOptions.setValue(TouchButtonControl.NAME);
        }
        
        if (currentControl != null) {
        	// The combo's starting size is the control's left-section width by 50; the bindings
        	// below then make it follow the left pane's widths.
        	JavaFXUtils.setControlSize(controlOptions, currentControl.getCurrentWidthLeftSection(), 50);
        }
        else {
        	JavaFXUtils.setControlSize(controlOptions, 250, 50);
        }
        
        // Only a real change to a non-null name switches the control.
        controlOptions.getSelectionModel().selectedItemProperty().addListener(
            (observable, oldValue, newValue) -> {
                if (oldValue != newValue) {
                	if (newValue != null) {
                		changeControlType(newValue);
                	}
                }
            });
        
        leftPanelsContainer.getChildren().add(controlOptions);

        // The left column keeps one child, which is cleared before adding. The combo's three width
        // properties are bound to the new pane so both always have the same width.
        leftContainer.getChildren().clear();
        Pane left = currentControl.getLeftSection(currentControl.getActionListType());
        this.controlOptions.prefWidthProperty().bind(left.prefWidthProperty());
    	this.controlOptions.maxWidthProperty().bind(left.maxWidthProperty());
    	this.controlOptions.minWidthProperty().bind(left.minWidthProperty());
        this.leftContainer.getChildren().add(left);

        leftPanelsContainer.getChildren().add(leftContainer);

        // Restores the control's stored search query into a freshly built category pane.
        if (left instanceof ActionCategoryControl) {
    		((ActionCategoryControl) left).setSearch(currentControl.getCurrentSearchQuery());
    	}

        return leftPanelsContainer;
    }
    
    /**
     * This is triggered from the dropdown menu in the top left, when a different control is selected
     * @param newValue what the new control name is
     */
    private void changeControlType(String newValue) {
    	// Disposes of the old control, creates the new one and writes its type code into the
    	// working copy (slider 2, dial 3, web view 6, otherwise 1). The three panels are then
    	// rebuilt and the working copy handed over. For example, an object loaded as 1 and
    	// switched to the slider saves with type 2, so saveTouchObject sees 1 != 2 and requests a
    	// full page update.
    	System.out.println("Switch control to: " + newValue);
    	
    	if (currentControl != null) {
    		currentControl.cleanUp();
    	}
    	
    	if (newValue.equalsIgnoreCase(SliderControl.NAME)) {
    		this.currentControl = new SliderControl(this);
    		this.currentTemporaryTouchObject.setControlType(BaseControl.TYPE_SLIDER);
    	}
    	else if (newValue.equalsIgnoreCase(DialControl.NAME)) {
    		this.currentControl = new DialControl(this);
    		this.currentTemporaryTouchObject.setControlType(BaseControl.TYPE_DIAL);
    	}
    	else if (newValue.equalsIgnoreCase(WebViewControl.NAME)) {
	    	this.currentControl = new WebViewControl(this);
	    	this.currentTemporaryTouchObject.setControlType(BaseControl.TYPE_WEBVIEW);
        }
    	else {
    		this.currentControl = new TouchButtonControl(this);
    		this.currentTemporaryTouchObject.setControlType(BaseControl.TYPE_TOUCHBUTTON);
    	}
    	
    	leftContainer.getChildren().clear();
        Pane left = currentControl.getLeftSection(currentControl.getActionListType());
    	this.controlOptions.prefWidthProperty().bind(left.prefWidthProperty());
    	this.controlOptions.maxWidthProperty().bind(left.maxWidthProperty());
    	this.controlOptions.minWidthProperty().bind(left.minWidthProperty());
        this.leftContainer.getChildren().add(left);
    	
    	root.setCenter(currentControl.getMainSection());
    	root.setRight(currentControl.getRightSection());
    	
    	currentControl.setTouchObject(this.currentTouchObjectIndex.x, this.currentTouchObjectIndex.y, this.currentTemporaryTouchObject, this.currentRealButtonWidth, this.currentRealButtonHeight);
    	currentControl.onFinishedLoading();
    }
    
    public void setTouchObject(int x, int y, TouchObject touchObject, double realButtonWidth, double realButtonHeight) {
    	
        // Replaces both objects and resets loadedAsControl, so later change detection compares
        // against the newly loaded object.
        this.currentTouchObject = touchObject;
        this.currentTemporaryTouchObject = touchObject.copy(false);
        this.loadedAsControl = this.currentTemporaryTouchObject.getControlType();
        this.currentTouchObjectIndex = new GridLocation(x, y);

    	this.currentRealButtonWidth = realButtonWidth;
    	this.currentRealButtonHeight = realButtonHeight;
    	
        updateVisualsV2(false);
        
        // Setting the combo value triggers changeControlType only when the shown name changes. When
        // it does not change, or in the button branch, the new working copy is passed to the
        // current control directly.
        String shownName = controlOptions.getValue();
        if (this.currentTemporaryTouchObject.getControlType() == BaseControl.TYPE_SLIDER) {
        	controlOptions.setValue(SliderControl.NAME);
        	if (SliderControl.NAME.equals(shownName)) {
        		currentControl.setTouchObject(x, y, this.currentTemporaryTouchObject, this.currentRealButtonWidth, this.currentRealButtonHeight);
        	}
        }
        else if (this.currentTemporaryTouchObject.getControlType() == BaseControl.TYPE_WEBVIEW) {
        	controlOptions.setValue(WebViewControl.NAME);
        	if (WebViewControl.NAME.equals(shownName)) {
        		currentControl.setTouchObject(x, y, this.currentTemporaryTouchObject, this.currentRealButtonWidth, this.currentRealButtonHeight);
        	}
        }
        else if (this.currentTemporaryTouchObject.getControlType() == BaseControl.TYPE_DIAL) {
        	controlOptions.setValue(DialControl.NAME);
        	if (DialControl.NAME.equals(shownName)) {
        		currentControl.setTouchObject(x, y, this.currentTemporaryTouchObject, this.currentRealButtonWidth, this.currentRealButtonHeight);
        	}
        }
        else {
        	controlOptions.setValue(TouchButtonControl.NAME);
        	
        	currentControl.setTouchObject(x, y, this.currentTemporaryTouchObject, this.currentRealButtonWidth, this.currentRealButtonHeight);
        }
    }

    public void updateVisualsV2(boolean shouldRecreateLeftControls) {
    	// With true, the whole left column is rebuilt, including a new combo box; root is null
    	// after cleanUp, hence the guard.
    	if (shouldRecreateLeftControls) {
    		if (root != null) {
    			root.setLeft(getLeftControls());
    		}
    	}
        
        if (currentControl != null) {
        	currentControl.updateVisuals();
        }
    }

    public void updatePreview() {
    	// Only the touch button control has these features; for other controls the call does
    	// nothing.
    	if (currentControl != null && currentControl instanceof TouchButtonControl) {
    		((TouchButtonControl) currentControl).updatePreview();
    	}
    }
    
    public void reloadActionsAndEvents() {
    	if (currentControl instanceof TouchButtonControl) {
            ((TouchButtonControl) currentControl).reloadActionsAndEvents();
    	}
    }

    public void addAction(BaseAction action, int index) {
    	// On a touch button, when the on-hold view is active the action becomes the hold action
    	// and the index is ignored; otherwise it is inserted at the index in the current list.
    	if (currentControl instanceof TouchButtonControl) {
    		if (((TouchButtonControl) currentControl).isOnHoldViewActive()) {
    			((TouchButtonControl) currentControl).setOnHoldAction(action);
    		}
    		else {
    			
    			ActionsTableView list = currentControl.getCurrentActionsListView();
    			if (list != null) {
    				list.insertAction(action, index);
    			}
    		}
    	}
    }
    
    /**
     * Events exist only on the touch button control here; other controls ignore the call.
     */
    public void addEvent(BaseAction event, int index) {
    	if (currentControl instanceof TouchButtonControl) {
            ((TouchButtonControl) currentControl).getEventsTableView().insertAction(event, index);
    	}
    }

    /**
     * prepareForSaving lets the control write its pending UI state into the working copy before
     * anything is compared or copied. The grid object then becomes a fresh copy, so later edits to
     * the working copy do not touch it. The main stage must still be set, so this runs before any
     * close path nulls parent. Every path that does not throw returns true.
     */
    public boolean saveTouchObject() {
    	if (this.currentTouchObject == null) {
    		this.currentTouchObject = new TouchObject();
    	}
    	
    	boolean controlTypeChanged = (this.loadedAsControl != this.currentTemporaryTouchObject.getControlType());
    	
    	this.currentControl.prepareForSaving();

    	// Names are compared ignoring case; when they differ, the previous icon file is deleted
    	// from disk before the new object replaces it.
    	boolean hasSameIcon = this.currentTouchObject.getImageName().equalsIgnoreCase(this.currentTemporaryTouchObject.getImageName());
    	
    	// delete previous icon
    	if (!hasSameIcon) {
    		File iconFile = new File(this.currentTouchObject.getImagePath()); 
	    	if (iconFile.exists()) {
	    		iconFile.delete();
	    	}
    	}
    	
    	this.currentTouchObject = this.currentTemporaryTouchObject.copy(false);
    	this.parent.setAndSaveTouchObject(this.currentTouchObjectIndex.x, this.currentTouchObjectIndex.y, this.currentTouchObject);

        if (controlTypeChanged) {
        	// A control switch triggers a full page update for connected devices; otherwise the
        	// main stage's save is the only notification.
        	MultiConnectionManager.get().notifyPageNeedsFullUpdate(this.parent.currentSelectedPageToEdit);
        }
    	
    	this.hasUnsavedChanges = false;    	
    	return true;
    }

	/**
	 * See if anything has been changed, and return a boolean.
	 */
	public boolean hasUnsavedChanges() {
		
		// Cheap checks come first: a list whose size differs from the working copy's matching list
		// means unsaved edits. For example, 3 actions shown against 2 stored returns true without
		// building JSON. A null list skips its check. Unlike isNotSaved, this does not call
		// prepareForSaving first.
		if (getOnPressedListview() != null && getOnPressedListview().getActions().size() != this.currentTemporaryTouchObject.getActions().size()) {
        	return true;
        }

		if (getOnEventListview() != null && getOnEventListview().getActions().size() != this.currentTemporaryTouchObject.getEvents().size()) {
        	return true;
        }

        if (getOnConnectorListview() != null && getOnConnectorListview().getActions().size() != this.currentTemporaryTouchObject.getConnectors().size()) {
        	return true;
        }
        
        return !this.currentTouchObject.toJsonString(false).equalsIgnoreCase(this.currentTemporaryTouchObject.toJsonString(false));
	}
	
	/**
	 * The web view control gets the icon but no preview refresh.
	 */
	public void setIconFile(File newIconFile) {
		this.currentControl.setIconFile(newIconFile);

		if (this.currentControl instanceof TouchButtonControl) {
			((TouchButtonControl) this.currentControl).updatePreview();
		}
		else if (this.currentControl instanceof SliderControl) {
			((SliderControl) this.currentControl).updatePreview();
		}
		else if (this.currentControl instanceof DialControl) {
			((DialControl) this.currentControl).updatePreview();
		}
	}
	
	/**
	 * Rebuilds only the left section for the current control, with the same width bindings as a
	 * control switch, and keeps the control itself.
	 */
	public void updateCategoryList() {
    	Tools.debug(false);
    	
        leftContainer.getChildren().clear();
        Pane left = currentControl.getLeftSection(currentControl.getActionListType());
    	this.controlOptions.prefWidthProperty().bind(left.prefWidthProperty());
    	this.controlOptions.maxWidthProperty().bind(left.maxWidthProperty());
    	this.controlOptions.minWidthProperty().bind(left.minWidthProperty());
        leftContainer.getChildren().add(left);
	}

	public boolean shouldShowCategory(String categoryName) {
    	if (currentControl instanceof TouchButtonControl) {
    		return ((TouchButtonControl) currentControl).shouldShowCategory(categoryName);
    	}
    	
    	// For all other control types, we should return true
    	return true;
	}
	
	public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> button) {
		if (currentControl instanceof TouchButtonControl) {
			((TouchButtonControl) currentControl).updateHoldPressEndWithId(id, button);
		}
	}
	
	/**
	 * Reads parent, so it is valid only while the editor is open; every close path sets parent to
	 * null.
	 */
	public String getEditPageId() {
		return parent.currentSelectedPageToEdit;
	}
	
	public GridLocation getEditButtonLocation() {
		return this.currentTouchObjectIndex;
	}
	
	public void resendImage() {
		// Sends the working copy's icon from the icons directory to every mobile connection for
		// the edited page and cell, logging an error if the file is missing. The altered icon is
		// sent afterwards in every case, even when there is no main icon name.
		String filename = this.currentTemporaryTouchObject.getImageName();
	    if (filename != null && !filename.isBlank()) {
			String path = Api.getIconsDir() + File.separator + this.currentTemporaryTouchObject.getImageName();
			File imageFile = new File(path);
			if (!imageFile.exists()) {
				Logger.get().logError("Connection", "Could not send image to mobile because it does not exist: " + imageFile.getAbsolutePath());
			}
			else if (!imageFile.isDirectory()) {
		    	String base64Image = FileUtil.fileToBase64String(imageFile);
				
		    	// TODO change this to have the x/y location, straight on the root
				JSONObject resultObject = new JSONObject();
				resultObject.put("COMMUNICATION_RESULT_IMAGE_NAME", this.currentTemporaryTouchObject.getImageName());
				resultObject.put("COMMUNICATION_RESULT_IMAGE", base64Image);
				resultObject.put("x", currentTouchObjectIndex.x);
				resultObject.put("y", currentTouchObjectIndex.y);
				
				for (MobileConnection mc : MultiConnectionManager.get().getConnections()) {
					mc.sendImage(MainStage.ref.currentSelectedPageToEdit, currentTouchObjectIndex.x, currentTouchObjectIndex.y, imageFile, this.currentTemporaryTouchObject.getImageName(), false);
				}
			}
		}
	    
	    // Send altered icon
	    sendAlteredImage();
	}
	
	/**
	 * Uses the object's alternative icon name, or else "ia_" plus the image name; for example,
	 * image "play.png" with no alternative name gives "ia_play.png". A missing file or a directory
	 * is silently skipped. Unlike resendImage, the last argument to sendImage here is true.
	 */
	public void sendAlteredImage() {
    	// Send the altered image to all connections, if present
    	File imageFile = null;
    	String path = "";
    	String name = this.currentTemporaryTouchObject.getAltIconname();
    	if (name == null || name.isBlank()) {
    		name = "ia_" + this.currentTemporaryTouchObject.getImageName();
    	}
    	
    	path = Api.getIconsDir() + File.separator + name;
    	imageFile = new File(path);
    	
    	// If file could not be found, or it is actually a directory, don't send it
    	if (!imageFile.exists() || imageFile.isDirectory()) {
    		return;
    	}
    	
    	String base64Image = FileUtil.fileToBase64String(imageFile);
		
		JSONObject resultObject = new JSONObject();
		resultObject.put("COMMUNICATION_RESULT_IMAGE_NAME", name);
		resultObject.put("COMMUNICATION_RESULT_IMAGE", base64Image);
		resultObject.put("x", currentTouchObjectIndex.x);
		resultObject.put("y", currentTouchObjectIndex.y);
		
		for (MobileConnection mc : MultiConnectionManager.get().getConnections()) {
			mc.sendImage(MainStage.ref.currentSelectedPageToEdit, currentTouchObjectIndex.x, currentTouchObjectIndex.y, imageFile, name, true);
		}
	}
	
    /**
     * Builds Cancel, Apply and Save & Close. All three grow to share the row. Outer margins are 8
     * and inner ones 4, so neighbouring buttons sit 8 apart.
     */
    private HBox addActionBottomControls() {

    	HBox pane = new HBox();

        pane.setAlignment(Pos.BOTTOM_RIGHT);

        Button btnCancel = new Button(Messages.getString("General_cancel"));
        btnCancel.setPrefWidth(2500.0);
        btnCancel.getStyleClass().add("tertiaryButton");
        btnCancel.setStyle("-fx-background-radius: 8px;");

        btnCancel.setOnAction(t -> {
        	if (!isStagedResized.get()) {
    			doCancel();
        	}
        	
        	if (TouchButtonStage.this != null) {
        		TouchButtonStage.this.isStagedResized.set(false);
        	}
        });
        btnCancel.setFocusTraversable(false);
        
        Button btnApply = new Button(Messages.getString("General.apply"));
        btnApply.setPrefWidth(2500.0);
        btnApply.getStyleClass().add("secundaryButton");
        btnApply.setStyle("-fx-background-radius: 8px;");

        btnApply.setOnAction(t -> {
        	// Apply saves the object, window size and action panel state but leaves the editor
        	// open.
        	if (!isStagedResized.get()) {
	        	saveTouchObject();

	        	saveWindowState();
	        	saveActionsState();
        	}
        	
        	if (TouchButtonStage.this != null) {
        		TouchButtonStage.this.isStagedResized.set(false);
        	}
        });
        btnApply.setFocusTraversable(false);

        Button btnAdd = new Button(Messages.getString("General_save") + " & " + Messages.getString("General.close"));
        btnAdd.setPrefWidth(2500.0);
        btnAdd.getStyleClass().add("primaryButton");
        btnAdd.setStyle("-fx-background-radius: 8px;");

        btnAdd.setOnAction(t -> {
        	// Save & Close runs the same steps as Apply, then closes only when the save reports
        	// success.
        	if (!isStagedResized.get()) {
	        	boolean saveResult = saveTouchObject();
	        	
	        	saveWindowState();
	        	saveActionsState();
	        	
	        	if (saveResult) {
	        		this.parent = null;
	        		hide();
		            clearActionVisuals();
		            cleanUp();
	        	}
        	}
        	
        	if (TouchButtonStage.this != null) {
        		TouchButtonStage.this.isStagedResized.set(false);
        	}
        });
        btnAdd.setFocusTraversable(false);

        pane.getChildren().add(btnCancel);
        pane.getChildren().add(btnApply);
        pane.getChildren().add(btnAdd);

        HBox.setHgrow(btnCancel, Priority.ALWAYS);
        HBox.setHgrow(btnApply, Priority.ALWAYS);
        HBox.setHgrow(btnAdd, Priority.ALWAYS);

        HBox.setMargin(btnAdd, new Insets(0, 8, 8, 4));
        HBox.setMargin(btnApply, new Insets(0, 4, 8, 4));
        HBox.setMargin(btnCancel, new Insets(0, 4, 8, 8));

        return pane;
    }
    
    /**
     * Stores the window size and action panel state but never calls saveTouchObject, so the
     * working copy is dropped. The close order matches the other close paths.
     */
    private void doCancel() {
    	saveWindowState();
    	saveActionsState();

    	this.parent = null;
    	hide();
        clearActionVisuals();
        cleanUp();
    }
    
	@SuppressWarnings("unused")
	@Subscribe
	public void onActionColorSchemaHasChangedMsg(ActionColorSchemaHasChangedMsg msg) {
		// A color scheme change rebuilds the left column as well, so the category pane is
		// recreated with the new colors.
		updateVisualsV2(true);
	}
	
	@Subscribe
    public void onRedrawActionsLists(RedrawActionsLists msg) {
		// The list-based messages only touch the current control's action list, and do nothing
		// when there is none.
		if (currentControl != null && currentControl.getCurrentActionsListView() != null) {
			currentControl.getCurrentActionsListView().redraw();
		}
    }
	
    @Subscribe
    public void onUpdateActionsListsWithObsSceneRenameMsg(UpdateActionsListsWithObsSceneRenameMsg msg) {
    	if (currentControl != null && currentControl.getCurrentActionsListView() != null) {
    		currentControl.getCurrentActionsListView().updateShadowObsSceneName(msg.getOldName(), msg.getNewName());
    	}
    }
    
    @Subscribe
    public void onActionEnabledChanged(ActionEnabledChanged msg) {
    	if (currentControl != null && currentControl.getCurrentActionsListView() != null) {
    		currentControl.getCurrentActionsListView().ensureProperDisabledActionStructure();
    	}
    }

	public TouchObject getCurrentTemporaryTouchObject() {
		return this.currentTemporaryTouchObject;
	}

	public Node getPreview() {
		// The four control types are each checked in turn; the final cast assumes the slider.
		if (currentControl instanceof TouchButtonControl) {
			return ((TouchButtonControl) currentControl).getPreview();
		}
		if (currentControl instanceof WebViewControl) {
			return ((WebViewControl) currentControl).getPreview();
		}
		if (currentControl instanceof DialControl) {
			return ((DialControl) currentControl).getPreview();
		}
		return ((SliderControl) currentControl).getPreview();
	}
	
	/**
	 * These getters return null for controls without that list, and hasUnsavedChanges relies on
	 * the null to skip the size check.
	 */
	public ActionsTableView getOnPressedListview() {
    	if (this.currentControl instanceof TouchButtonControl) {
    		return ((TouchButtonControl) this.currentControl).getActionsTableView();
    	}
		return null;
	}
	
	public ActionsTableView getOnEventListview() {
    	if (this.currentControl instanceof TouchButtonControl) {
    		return ((TouchButtonControl) this.currentControl).getEventsTableView();
    	}
    	else if (this.currentControl instanceof DialControl) {
    		return ((DialControl) this.currentControl).getEventsTableView();
    	}
		return null;
	}

	public ActionsTableView getOnConnectorListview() {
    	if (this.currentControl instanceof SliderControl) {
    		return ((SliderControl) this.currentControl).getConnectorsListView();
    	}
    	else if (this.currentControl instanceof DialControl) {
    		return ((DialControl) this.currentControl).getConnectorsTableView();
    	}
		return null;
	}
	
	public VBox getOnHoldView() {
    	if (this.currentControl instanceof TouchButtonControl) {
    		return ((TouchButtonControl) this.currentControl).getOnHoldView();
    	}
		return null;
	}
	
	/**
     * Has this object in the editor had any changes?
     */
    public boolean isNotSaved() {
    	// Flushes the control's UI state first, then compares only the two JSON forms ignoring
    	// case, without the list size checks in hasUnsavedChanges.
    	this.currentControl.prepareForSaving();
        boolean hasChangesInDescriptions = !currentTouchObject.toJsonString(false).equalsIgnoreCase(currentTemporaryTouchObject.toJsonString(false));
        if (hasChangesInDescriptions) {
            return true;
        }

        return false;
    }
    
	public void discardAndClose() {
		// TODO This should do a save on the original in case of a control switch
		Platform.runLater(() -> this.doCancel());
	}

	public BaseControl getCurrentControl() {
		return this.currentControl;
	}
	
	private void startTimer() {
        // java.util.Timer runs its task on its own thread, so the title bar update is passed to
        // the FX thread every 100 ms. The null check stops a second timer starting if the window
        // is shown again.
        if (this.mouseLocationTimer == null) {
	        this.mouseLocationTimer = new Timer();
	        TimerTask task = new TimerTask() {
	            public void run() {
	                Platform.runLater(() -> titleBar.updateMouseLocation());
	            }
	        };
	        this.mouseLocationTimer.schedule(task, 0, 100); // update every 100ms
        }
    }
	
    private void stopTimer() {
        // A cancelled Timer cannot schedule again, so the field is cleared and the next showing
        // creates a new one.
        if (this.mouseLocationTimer != null) {
	        this.mouseLocationTimer.cancel();
	        this.mouseLocationTimer = null;
        }
    }
	
	/**
	 * Returns the height chosen at open time, not the current window height.
	 */
	public double getIntentionalHeight() {
		return this.intentionalHeight;
	}
}
