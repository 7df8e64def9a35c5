/*
 * Shared base for the editors of touch controls: it builds the action category picker, loads the
 * category icons, tracks which categories are hidden, and handles choosing and storing icon images
 * for the touch object being edited. A subclass is constructed with its owning Stage.
 * setTouchObject then hands it the object, which triggers onTouchObjectSet and updateVisuals.
 * Category visibility is read from and written to Pref as comma-separated lists of hidden names,
 * and the control type selects which stored list is used. Picked images are written into the icons
 * directory under a name built from the current time, and that name is set on the current touch
 * object.
 */
package app.core.tpcontrols.base;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.ActionCategoryControl;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.ActionsTableView;
import app.core.objects.CategoryVisibilityState;
import app.core.objects.TouchObject;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.frames.SelectingCategoriesStage;
import app.frames.TouchButtonStage;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.ImagePool;
import app.utils.StringResultListener;

import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

public abstract class BaseControl {

	/**
	 * Numeric type codes for the control kinds, each distinct, running from 1 to 6.
	 */
	public static final int TYPE_TOUCHBUTTON = 1;
	public static final int TYPE_SLIDER = 2;
	public static final int TYPE_DIAL = 3;
        public static final int TYPE_SWIPEPAD = 4;
        public static final int TYPE_XYPAD = 5;
        public static final int TYPE_WEBVIEW = 6;
	
	protected static final int DEFAULT_LEFT_SECTION_WIDTH = 250;
	protected static final int WIDENED_LEFT_SECTION_WIDTH = 350;
	protected static final int MAX_RIGHT_SECTION_SIZE = 290;
	protected static final int RIGHT_SECTION_SIZE_INNER = 280;
	protected static final int RIGHT_SECTION_SIZE_INNER_WITH_SCROLLBARS = 275;
	
	public static final int DEFAULT_CONTROL_SIZE = 104;
	
	/**
	 * Owner of every dialog and file chooser this class opens; showCategorySelectionStage also
	 * casts it to TouchButtonStage.
	 */
	public Stage parentStage;
	
	public abstract void cleanUp();
	public abstract void prepareForSaving();
	
	protected TextField searchField;
	protected TreeItem<ActionInfo> rootNode;
	protected TreeView<ActionInfo> treeView;
	
	protected VBox leftSection;
	protected Button btnWidenLeftArea;
	
	protected ImageView iconNav;
	protected ImageView iconInput;
	protected ImageView iconUtility;
	protected ImageView iconMedia;
	protected ImageView iconObs;
	protected ImageView iconxsplit;
	protected ImageView iconSlobs;
	protected ImageView iconTwitter;
	protected ImageView iconTwitch;
	protected ImageView iconVisuals;
	protected ImageView iconLogic;
	protected ImageView iconHttp;
	protected ImageView iconHue;
	protected ImageView iconFile;
	protected ImageView iconSearch;
	protected ImageView iconStates;
	protected ImageView iconPhotoshop;
	protected ImageView iconLightroom;
	protected ImageView iconTimers;
	protected ImageView iconStreamElements;
	protected ImageView iconFavorite;
	
	/**
	 * Starts at the default, but init, run from the constructor, replaces it with the stored
	 * preference.
	 */
	protected int currentLeftSectionWidth = DEFAULT_LEFT_SECTION_WIDTH;
	
	/**
	 * Set by setTouchObject and written by setNewImage, so the image methods need setTouchObject
	 * to have run first.
	 */
	protected TouchObject currentTemporaryTouchObject;
	protected double currentRealButtonWidth, currentRealButtonHeight;
	
	/**
	 * Span of the touch object at the moment it was handed to setTouchObject; 1 until then.
	 */
	protected int startSpanX = 1;
	protected int startSpanY = 1;
	
	/**
	 * Filled by updateCategoryVisibility and read by shouldShowCategory; while empty, every
	 * category shows.
	 */
	protected ArrayList<CategoryVisibilityState> catVisibilities = new ArrayList<CategoryVisibilityState>();
	
	/**
	 * After setNewImage, the full path of the stored copy, or the touch object's current image
	 * path if writing it failed.
	 */
	protected String currentIconPath = "";
	
	/**
	 * Depth used by updateCategoriesExpansion: 0 collapses everything, 1 opens top-level
	 * categories only, and 2 or more also opens their children.
	 */
	protected int currentCategoryLevel = 1;
	
	protected ActionInfo delayedAddActionInfo;
	public abstract boolean handleEnter();
	public abstract int getActionListType();
	public abstract void onSelectedActionInfo(ActionInfo actionInfo);
	protected abstract void onTouchObjectSet(TouchObject touchObject);
	protected abstract void clearAltIcon();
	public abstract void onFinishedLoading();
	
        
    protected ActionCategoryControl actionCategoryControl;
    
    protected String currentSearchQuery = "";
    
	/**
	 * init runs inside this constructor, so it completes before any subclass field initializer or
	 * constructor body runs.
	 */
	public BaseControl(Stage parentStage) {
		this.parentStage = parentStage;
		init();
	}
    
    
    /**
     * Creates a new category control on each call and keeps it as actionCategoryControl, replacing
     * any earlier one. Selection and search events from it are routed to onSelectedActionInfo and
     * onSearchChanged.
     */
    public Pane getLeftSection(int type) {
       actionCategoryControl = new ActionCategoryControl(type, 1, parentStage, new ActionCategoryControl.ActionCategoryListListener() {

            @Override
            public void onItemSelected(ActionInfo actionInfo) {
                onSelectedActionInfo(actionInfo);
            }

            @Override
            public void onResized(int newWidth) {
                
            }
                

            @Override
            public void onSearchChanged(String search) {
                BaseControl.this.onSearchChanged(search);
            }

        });
       
       return actionCategoryControl;
    }
        
    /**
     * A subclass that overrides this must call super to keep getCurrentSearchQuery in step with
     * the search field.
     */
    public void onSearchChanged(String search) {
        currentSearchQuery = search;
    }
    
    public String getCurrentSearchQuery() {
        return currentSearchQuery;
    }

    /**
     * Needs treeView and its root to be set. Example: with currentCategoryLevel 1, the top-level
     * categories open and their children stay closed.
     */
    protected void updateCategoriesExpansion() {
            for (TreeItem<?> t : treeView.getRoot().getChildren()) {
               t.setExpanded(currentCategoryLevel > 0);
               for (TreeItem<?> t1 : t.getChildren()) {
                   t1.setExpanded(currentCategoryLevel > 1);
               }
            }
    }
    
    protected void showCategorySelectionStage(int controlType) {
        // The stored setting is a comma-separated list of hidden category names. Each name that
        // matches an entry, ignoring case, marks that entry invisible. For example, "A,b" hides
        // the entries named "a" and "B".
        ArrayList<CategoryVisibilityState> list = ActionManager.getCategoriesAvailableForControlType(controlType);
        String storedCatSettings = "";
       
        // 6 keeps the slider settings, 8 the dial settings
        switch (controlType) {
            case ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS:
                storedCatSettings = Pref.get().getCategoryVisibilitiesSliders();
                break;
            case ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS:
                storedCatSettings = Pref.get().getCategoryVisibilitiesDials();
                break;
            default:
                storedCatSettings = Pref.get().getCategoryVisibilities();
        }
        
        // An empty setting leaves every entry visible.
        if (!storedCatSettings.isEmpty()) {
            String[] ids = storedCatSettings.split(",");
            for (String id : ids) {
                for (CategoryVisibilityState state : list) {
                    if (id.equalsIgnoreCase(state.getName())) {
                        state.setVisible(false);
                    }
                }
            }

        }
        
        // The callback saves the result under the same control-type key it was read from, then
        // asks the parent to rebuild its category list. The cast requires parentStage to be a
        // TouchButtonStage, or it throws ClassCastException.
        SelectingCategoriesStage stage = new SelectingCategoriesStage(list, categories -> {
            switch (controlType) {
                case ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS:
                    Pref.get().setCategoryVisibilitiesSliders(categories);
                    break;
                case ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS:
                    Pref.get().setCategoryVisibilitiesDials(categories);
                    break;
                default:
                    Pref.get().setCategoryVisibilities(categories);
            }
            

            ((TouchButtonStage)parentStage).updateCategoryList();
        });
        
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        // Puts the dialog's top-left corner at the mouse pointer, in AWT screen coordinates.
        stage.setX(MouseInfo.getPointerInfo().getLocation().x);
        stage.setY(MouseInfo.getPointerInfo().getLocation().y);
        stage.show();
    }
    
    /**
     * Does nothing here; subclasses may override it.
     */
    public void updateCategoryList() {
        
    }

	/**
	 * Always returns the constant 250, whatever currentLeftSectionWidth holds.
	 */
	public int getCurrentWidthLeftSection() {
		return DEFAULT_LEFT_SECTION_WIDTH;
	}

	/**
	 * Loads one icon per category from ImagePool, then reads the stored left pane width.
	 */
	private void init() {
		
        iconNav = new ImageView(ImagePool.get().getImage("cat_nav.png"));
        iconInput = new ImageView(ImagePool.get().getImage("cat_input_v2.png"));
        iconUtility = new ImageView(ImagePool.get().getImage("cat_utility.png"));
        iconMedia = new ImageView(ImagePool.get().getImage("cat_media.png"));
        iconObs = new ImageView(ImagePool.get().getImage("cat_obs.png"));
        iconxsplit = new ImageView(ImagePool.get().getImage("cat_xsplit.png"));
        iconSlobs = new ImageView(ImagePool.get().getImage("cat_slobs.png"));
        iconStreamElements = new ImageView(ImagePool.get().getImage("cat_streamelements.png"));
        iconTwitch = new ImageView(ImagePool.get().getImage("cat_twitch.png"));
        iconVisuals = new ImageView(ImagePool.get().getImage("cat_visuals.png"));
        iconLogic = new ImageView(ImagePool.get().getImage("cat_logic.png"));
        iconHttp = new ImageView(ImagePool.get().getImage("cat_http.png"));
        iconHue = new ImageView(ImagePool.get().getImage("cat_hue.png"));
        iconFile = new ImageView(ImagePool.get().getImage("cat_file.png"));
        iconSearch = new ImageView(ImagePool.get().getImage("bckup_view.png"));
        iconStates = new ImageView(ImagePool.get().getImage("cat_states.png"));
        iconPhotoshop = new ImageView(ImagePool.get().getImage("cat_photoshop.png"));
        iconLightroom = new ImageView(ImagePool.get().getImage("cat_lightroom.png"));
        iconTimers = new ImageView(ImagePool.get().getImage("cat_timers.png"));
        iconFavorite = new ImageView(ImagePool.get().getImage("cat_favorites.png"));
		
		currentLeftSectionWidth = Pref.get().getTouchButtonEditScreenLeftSectionWidth();
		
	}
	
	public abstract Pane getRightSection();
	public abstract Pane getMainSection();
	
	public abstract void updateVisuals();
	
	public abstract void handleKeyDelete();

	public abstract void handleKeyCtrlC();

	public abstract void handleKeyCtrlV();

	public abstract boolean handleKeyEsc();

	public abstract void handleKeyCtrlA();
	

	/**
	 * The first entry whose name matches, ignoring case, decides the result. A category with no
	 * entry, or an empty list, counts as visible.
	 */
	public boolean shouldShowCategory(String category) {
		for (CategoryVisibilityState state : catVisibilities) {
			if (state.getName().equalsIgnoreCase(category)) {
				return state.isVisible();
			}
		}

		return true;
	}


	/**
	 * Replaces catVisibilities with the list for this control type, then hides each entry named in
	 * the stored setting. It uses the same keys and the same matching as
	 * showCategorySelectionStage.
	 */
	protected void updateCategoryVisibility(int controlType) {
		catVisibilities.clear();
		catVisibilities = ActionManager.getCategoriesAvailableForControlType(controlType);
		String storedCatSettings = "";
		
		
		switch (controlType) {
			case ActionManager.ACTION_LIST_FOR_RANGE_CONNECTORS:
				storedCatSettings = Pref.get().getCategoryVisibilitiesSliders();
				break;
			case ActionManager.ACTION_LIST_FOR_DIAL_CONNECTORS:
				storedCatSettings = Pref.get().getCategoryVisibilitiesDials();
				break;
			default:
				storedCatSettings = Pref.get().getCategoryVisibilities();
		}
		

	    if (!storedCatSettings.isEmpty()) {
	        String[] ids = storedCatSettings.split(",");

	        for (String id : ids) {

	            for (CategoryVisibilityState state : catVisibilities) {

	                if (id.equalsIgnoreCase(state.getName())) {
	                    state.setVisible(false);
	                }
	            }
	        }
	    } else {
	        return;
	    }
	}
	
	/**
	 * The fields are set before onTouchObjectSet and updateVisuals so both see the new object and
	 * sizes. touchObject must be non-null because its spans are read at once.
	 */
	public void setTouchObject(int gridX, int gridY, TouchObject touchObject, double realButtonWidth, double realButtonHeight) {
		currentTemporaryTouchObject = touchObject;
		currentRealButtonWidth = realButtonWidth;
		currentRealButtonHeight = realButtonHeight;
		
		startSpanX = currentTemporaryTouchObject.getSpanColumns();
		startSpanY = currentTemporaryTouchObject.getSpanRows();
		
		
		onTouchObjectSet(currentTemporaryTouchObject);
		
		updateVisuals();
	}
	
    /**
     * Returns the chosen file's absolute path, or null if the dialog was cancelled. Only the .jpg
     * and .png patterns are offered, plus .gif when includeGifs is set. The chosen file's folder
     * is saved as the next starting directory.
     */
    protected String requestImageFromFile(boolean includeGifs) {
        String lastPath = Pref.get().getLastPathIcon();				
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
		
        if (includeGifs) {
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png", "*.gif"));
        } else {
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png"));
        }
		

        File lastpath = new File(lastPath);
        // A stored folder that no longer exists is skipped, leaving the chooser at its default
        // start.
        if (lastpath.exists()) {
            fileChooser.setInitialDirectory(lastpath);
        }
		
        File chosenFile = fileChooser.showOpenDialog(parentStage);
        
        if (chosenFile != null) {
            Pref.get().setLastPathIcon(chosenFile.getParent());
            return chosenFile.getAbsolutePath();
        } else {
            return null;
        }
    }
    
    /**
     * The listener receives the result of the modal icon pack dialog; this method returns nothing
     * itself.
     */
    protected void requestImageFromIconpacks(StringResultListener listener) {
        SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(parentStage, listener);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(parentStage);
        stage.showScreenAware();   
        
    }
    
    /**
     * Works like requestImageFromFile with GIFs allowed, but on a pick it stores the image at once
     * through setNewImage and clears the alternate icon. Returns whether a file was chosen.
     */
    protected boolean actionAddIconFile() {
        String lastPath = Pref.get().getLastPathIcon();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png", "*.gif"));
        File lastpath = new File(lastPath);
        if (lastpath.exists()) {
                fileChooser.setInitialDirectory(lastpath);
        }

        File chosenFile = fileChooser.showOpenDialog(parentStage);

        if (chosenFile != null) {
            Pref.get().setLastPathIcon(chosenFile.getParent());
            setNewImage(chosenFile.getAbsolutePath());
            clearAltIcon();
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Copies or resizes the image into the icons directory and returns only the new file name, or
     * an empty string if reading or writing threw IOException. The name is the current time in
     * milliseconds plus an extension taken from the lowercased path: a path containing .jpg gives
     * .jpg, one containing .gif gives .gif, and anything else gives .png.
     */
    protected String saveImageFileInIconsFolder(String filepath) {
        String filename = "";
        String extension = ".png";
        if (filepath.toLowerCase().contains(".jpg")) {
            extension = ".jpg";
        } else if (filepath.toLowerCase().contains(".gif")) {
            extension = ".gif";
        }
        
        // GIFs are always copied byte for byte and never resized.
        boolean resizeIcon = !extension.equals(".gif");
        
        filename = new Date().getTime() + extension;
        
        File src = new File(filepath);
        File dst = new File(Api.getIconsDir(), filename);
        
        try {
            if (resizeIcon) {
                BufferedImage img = ImageIO.read(src);
                // An image that is already 128 by 128 is copied unchanged. Anything else,
                // including an image ImageIO cannot decode, goes through Thumbnailator, which fits
                // it inside 128 by 128 and keeps its aspect ratio, so 256 by 128 becomes 128 by
                // 64.
                if (img != null && img.getWidth() == 128 && img.getHeight() == 128) {
                    Files.copy(src, dst);
                } else {
                    Thumbnails.of(filepath).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(dst);
                }
            } else {
                Files.copy(src, dst);
            }
        } catch (IOException e) { 
            filename = "";
        }
        
        return filename;
    }
	
	/**
	 * Unlike saveImageFileInIconsFolder, this always resizes non-GIF images, sets the generated
	 * name on currentTemporaryTouchObject, and leaves currentIconPath as the full destination
	 * path. It needs setTouchObject to have run first.
	 */
	protected void setNewImage(String filepath) {
		currentIconPath = filepath;
                
                String fromFile = currentIconPath;
                String toDir = Api.getIconsDir();
                
                boolean resizeIcon = true;
                
                String extension = ".png";
                
                // Example: "Logo.JPG" lowercases to a string containing ".jpg", which gives the
                // extension .jpg and a resize.
                if (fromFile.toLowerCase().contains(".jpg")) {
                    extension = ".jpg";
                    
                }
                
                // gifs are copied as they are to keep the animation
                if (fromFile.toLowerCase().contains(".gif")) {
                    extension = ".gif";
                    resizeIcon = false;
                } 

                // The name is the current time in milliseconds plus the extension, and it is
                // joined to the icons directory below.
                String filename = new Date().getTime() + extension;
                

                String destination = toDir + File.separator + filename;

                try {
                    if (resizeIcon) {
                        Thumbnails.of(fromFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destination);
                    } else {
                        File src = new File(fromFile);
                        File dst = new File(destination);
                        Files.copy(src, dst);
                    }
                   
                } catch (IOException e) { 
                    // On failure the touch object keeps its current image, currentIconPath
                    // points at it again, and the user is told.
                    currentIconPath = currentTemporaryTouchObject.getImagePath();
                    MessageUtil.showErrorMessage("Could not create image", e.getMessage());
                    return;
                }
		
		currentTemporaryTouchObject.setImage(filename);
		currentIconPath = destination;
                
                // For a GIF source larger than 1048576 bytes, a size notice is shown, and the
                // upgrade warning is shown for every GIF.
                if (!resizeIcon) {
                    File f = new File(fromFile);
                    long fileSize = f.length();

                    if (fileSize > 1048576) {
                       MessageUtil.showInfoMessage(Messages.getString("Message_image_too_large_be_aware")); 
                    }

                    UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(), false, false);


                }
	}
    
    /**
     * Opens the icon pack dialog, modal to parentStage, with no result listener.
     */
    protected void actionOpenIconPackFile() {
        SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(parentStage);  
        stage.showScreenAware();
        
    }
	
	/**
	 * A null file is ignored; otherwise the image is stored as in setNewImage.
	 */
	public void setIconFile(File newIconFile) {
            if (newIconFile != null) {
                setNewImage(newIconFile.getAbsolutePath());
            }
            
	}
        
        
        /**
         * The base version returns null; subclasses that have an action list override it.
         */
        public ActionsTableView getCurrentActionsListView() {
            return null;
        }
        
        public void updateActionLists() {
            
            
        }
        
    /**
     * Null until getLeftSection has been called, and afterwards the control from its latest call.
     */
    public ActionCategoryControl getActionCategoryControl() {
        return actionCategoryControl;
    }
    

}
