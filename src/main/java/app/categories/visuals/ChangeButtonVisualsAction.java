/*
 * Holds a set of button-appearance changes and sends them to a device as update packages. Every
 * change is a ChangeButtonVisualsItem in the items list, keyed by one of the ID_ constants and
 * created only through the addChangeItem_ helpers, whether from saved JSON, the "+" menu or a
 * premade theme. doAction turns each present change into one JSON package aimed at buttonIndex on
 * pageName and sends them all on a fresh DeviceUpdateWithPackageThread. toJson and fromJsonString
 * store each change as a boolean flag key plus a value key, and can optionally embed the icon
 * image as base64. getActionLayout must run before redraw, addChange or the delete button, because
 * those all fill the changesContainer it creates.
 */
package app.categories.visuals;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.api.actions.msg.RedrawActionsLists;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.fonts.FontApi;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.section.settings.SettingPremadeControlTheme;
import app.section.settings.SettingPremadeControlThemeButton;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.utils.ColorUtil;
import app.utils.FileUtil;
import app.utils.ImagePool;
import app.utils.ImageUtils;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.ProcessingListener;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.StringUtils;
import app.utils.Tools;

import com.google.common.io.Files;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeButtonVisualsAction extends BaseAction {

    /**
     * Filled once by the static block below with six fixed integer codes; it is a HashSet, so it
     * answers membership checks and keeps no insertion order.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    /**
     * These are the values premadeControlType can take; applyTheme picks a theme button per value,
     * and PMC_TYPE_NONE (0) or any unknown value makes it return with nothing changed.
     */
    public static final int PMC_TYPE_NONE = 0;
    public static final int PMC_TYPE_DEFAULT = 1;
    public static final int PMC_TYPE_OFFSTATE = 2;
    public static final int PMC_TYPE_ONHOLDSTATE = 3;
    static {
        // Runs once at class load, so the set holds the same six entries for every instance;
        // adding a code here affects every reader of IS_ALLOWED_IN.
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -6757460736726060473L;

    /**
     * Type name used by this class
     */
    public static final String TYPE = "CHANGE_BUTTON_VISUALS_ACTION";

    /**
     * Pretty name
     */
    private static final String PRETTY_TYPE = "Visuals";

    /**
     * Passed to the current theme's getPrimaryColor and getDarkColor, so every instance of this
     * action draws with the theme colours stored at this index.
     */
    public static final int THEME_COLOR_INDEX = 17;

    // BACKWARDS COMPABILITY    
    // 0% DONT CHANGE, EVER!    
    private static final String KEY_IS_CHANGE_TITLE = "KEY_IS_CHANGE_TITLE";
    /**
     * Every KEY_IS_CHANGE_* key holds a boolean that toJson always writes, true or false;
     * fromJsonString reads the matching value key only when that flag is true, so a value saved
     * under a false flag is ignored.
     */
    private static final String KEY_IS_CHANGE_ICON = "KEY_IS_CHANGE_ICON";
    private static final String KEY_IS_CHANGE_BG_COLOR = "KEY_IS_CHANGE_BG_COLOR";
    private static final String KEY_IS_CHANGE_BG_COLOR_RAW = "KEY_IS_CHANGE_BG_COLOR_RAW";
    private static final String KEY_IS_CHANGE_TEXT_COLOR = "KEY_IS_CHANGE_TEXT_COLOR";
    private static final String KEY_IS_CHANGE_IS_TRANSPARENT = "KEY_IS_CHANGE_IS_TRANSPARENT";
    private static final String KEY_IS_CHANGE_IS_ROUNDED = "KEY_IS_CHANGE_IS_ROUNDED";
    private static final String KEY_IS_CHANGE_IS_FULL_ICON = "KEY_IS_CHANGE_IS_FULL_ICON";
    private static final String KEY_IS_CHANGE_ALIGN_VERT = "KEY_IS_CHANGE_ALIGN_VERT";
    private static final String KEY_IS_CHANGE_ALIGN_HOR = "KEY_IS_CHANGE_ALIGN_HOR";
    /**
     * The short and long key texts are mixed, but toJson writes them and fromJsonString reads them
     * by exactly these strings, so editing any of them makes that change silently vanish from
     * previously saved actions.
     */
    private static final String KEY_IS_CHANGE_TEXT_SIZE = "kC";
    private static final String KEY_IS_CHANGE_BACKGROUND_DIRECTION = "kiBD";
    private static final String KEY_IS_CHANGE_TEXT_FONT = "kiTF";
    private static final String KEY_IS_CHANGE_TEXT_OFFSET_VERTICAL = "kiTOV";
    private static final String KEY_IS_CHANGE_TEXT_OFFSET_HORIZONTAL = "kiTOH";

    /**
     * Value keys paired with the flags above; each is written only when its change exists, and
     * read with an optX default when it is missing.
     */
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_FONT = "kTF";
    private static final String KEY_START_COLOR = "KEY_START_COLOR";
    private static final String KEY_END_COLOR = "KEY_END_COLOR";
    private static final String KEY_START_COLOR_RAW = "KEY_START_COLOR_RAW";
    private static final String KEY_END_COLOR_RAW = "KEY_END_COLOR_RAW";
    private static final String KEY_FILENAME = "KEY_FILENAME";
    private static final String KEY_FILENAME_ALT = "KEY_ALT_FILENAME";
    private static final String KEY_IS_TRANSPARENT = "KEY_IS_TRANSPARENT";
    private static final String KEY_IS_ROUNDED = "KEY_IS_ROUNDED";
    private static final String KEY_IS_FULL_ICON = "KEY_IS_FULL_ICON";
    private static final String KEY_TEXT_COLOR = "KEY_TEXT_COLOR";
    private static final String KEY_ALIGN_VERT = "KEY_ALIGN_VERT";
    private static final String KEY_ALIGN_HOR = "KEY_ALIGN_HOR";
    // END BACKWARDS COMPABILITY      
    private static final String KEY_TEXT_SIZE = "kTS";
    /**
     * Like the keys above, these are read back by fromJsonString under the same text, so renaming
     * them drops that change from saved data.
     */
    private static final String KEY_BACKGROUND_DIRECTION = "kBD";
    private static final String KEY_TEXT_OFFSET_VERTICAL = "kTOV";
    private static final String KEY_TEXT_OFFSET_HORIZONTAL = "kTOH";

    /**
     * Holds a JSON array of ImageAdjustmentModel objects; fromJsonString reads it before the icon
     * flag so the icon item can be built with the loaded list.
     */
    private static final String KEY_ICON_ADJUSTMENTS = "kIAs";
    /**
     * Only fromJsonString reads this key, and toJson writes no pmcType entry, so
     * premadeControlType is set from JSON produced somewhere other than this class's own toJson.
     */
    private static final String KEY_PMC_TYPE = "pmcType";

    /**
     * This same list instance is passed into the icon item by fromJsonString, setFilename and
     * setFilenameAlt, and setIconAdjustments refills it in place rather than replacing it.
     */
    private ArrayList<ImageAdjustmentModel> iconAdjustments = new ArrayList<>();

    // SPECIAL 
    private GridLocation buttonIndex = GridLocation.EMPTY;

    /**
     * Sent as "pageTitle" in every package; setPageName stores it only after passing it through
     * Tools.backwardsCompatiblePageTitleWithoutPath.
     */
    private String pageName = "";

    /**
     * Given to the update thread and used by doAction to find the TemplatePage whose TouchObject
     * gets the new title locally.
     */
    private String pagePath = "";

    // THESE ARE THE MAIN UI COMPNENTS
    // IT IS IMPORTANT TO CLEAR THEM WHENEVER THEIR LAYOUT IS DELETED
    private HBox line;
    /**
     * Created by getActionLayout and cleared and refilled by every redraw, so redraw called before
     * getActionLayout would dereference null.
     */
    private VBox changesContainer;

    /**
     * Both hex strings are computed once, when the instance is built, from the theme colours at
     * THEME_COLOR_INDEX; a later theme switch does not change them for existing instances.
     */
    private String colorLight = ColorUtil.getHexStringFromColor(getColorPrimary());
    private String colorDark = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

    /**
     * Various Keys for supported feature types
     */
    public static final int ID_TITLE_CHANGE = 1;
    /**
     * Each ID keys at most one item when changes are added through the menu, because
     * createOpenMenu hides IDs already in use; doAction sends changes in its own fixed order, not
     * in list order.
     */
    public static final int ID_ICON_FILE_CHANGE = 2;
    public static final int ID_ICON_SIZE_CHANGE = 3;
    public static final int ID_TEXT_SIZE_CHANGE = 4;
    public static final int ID_TITLE_TEXT_COLOR = 5;
    public static final int ID_TEXT_VERTICAL_POSITION = 6;
    public static final int ID_TEXT_HORIZONTAL_POSITION = 7;
    public static final int ID_BG_IS_TRANSPARENT = 8;
    public static final int ID_BG_IS_ROUNDED = 9;
    public static final int ID_BG_ORIENTATION = 10;
    public static final int ID_BG_COLORS = 11;
    public static final int ID_TEXT_OFFSET_VERTICAL = 12;
    public static final int ID_TEXT_OFFSET_HORIZONTAL = 13;
    public static final int ID_TEXT_SHADOW = 14;
    public static final int ID_TEXT_FONT = 15;
    public static final int ID_BG_COLORS_RAW = 16;

    /**
     * Ordered by insertion; this order is what redraw and getUserDataString show, and lookups by
     * ID always take the first match.
     */
    private ArrayList<ChangeButtonVisualsItem> items = new ArrayList<>();
    /**
     * Read only by applyTheme to choose which theme button to copy; defaults to PMC_TYPE_NONE,
     * which makes applyTheme do nothing.
     */
    private int premadeControlType = PMC_TYPE_NONE;

    /**
     * The change options that can be added, with their display labels
     */
    private static ArrayList<IntStringPair> changeOptions = new ArrayList<>();

    static {
        // The order of this list is the order of entries in the "+" menu, and Tools.getIntString
        // uses it to turn an item ID into its label; labels are fetched from Messages once, at
        // class load.
        changeOptions.clear();
        changeOptions.add(new IntStringPair(ID_TITLE_CHANGE, Messages.getString("Global.text"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_TEXT_SIZE_CHANGE, Messages.getString("SettingsFrame.Label_text_size"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_TITLE_TEXT_COLOR, Messages.getString("Slider.label_text_color"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_TEXT_VERTICAL_POSITION, Messages.getString("Text.vertical_alignment"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_TEXT_HORIZONTAL_POSITION, Messages.getString("Text.horizontal_alignment"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_TEXT_OFFSET_VERTICAL, Messages.getString("Global.text_vertical_offset"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_TEXT_OFFSET_HORIZONTAL, Messages.getString("Global.text_horizontal_offset"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_TEXT_FONT, Messages.getString("Global.font"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_ICON_FILE_CHANGE, Messages.getString("PluginVisualsChangeAction.change_type_button_icon"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_ICON_SIZE_CHANGE, Messages.getString("ChangeButtonVisualsAction.set_icon_full_size")));
        changeOptions.add(new IntStringPair(ID_BG_IS_TRANSPARENT, Messages.getString("Visuals.option.label_transparent_background"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_BG_IS_ROUNDED, Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_BG_ORIENTATION, Messages.getString("General.Orientation"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_BG_COLORS, Messages.getString("PluginVisualsChangeAction.change_type_button_background_solid_color"))); //$NON-NLS-1$
        changeOptions.add(new IntStringPair(ID_BG_COLORS_RAW, Messages.getString("PluginVisualsChangeAction.change_type_button_background_solid_color_raw"))); //$NON-NLS-1$

    }

    /**
     * Stores the "link_ref" info entry for this action type at construction.
     */
    public ChangeButtonVisualsAction() {
        setInfo("link_ref", "visuals-button-change");
    }

    /**
     * Nulls out every image before clearing the children so the dropped layout keeps no image
     * references; changesContainer itself is not reset here.
     */
    @Override
    public void clearVisuals() {
        if (line != null) {

            emptyImageViews(line);

            line.getChildren().clear();
            line = null;
        }
    }

    /**
     * Walks the tree depth first but descends only into Pane subclasses, so an ImageView set as a
     * Button's graphic (such as the delete icon from addTools) is not reached, because a Button is
     * a Control and not a Pane.
     */
    private void emptyImageViews(Pane root) {
        for (Node node : root.getChildren()) {
            if (node instanceof ImageView) {
                ImageView iv = (ImageView) node;
                iv.setImage(null);

            } else if (node instanceof Pane) {
                emptyImageViews((Pane) node);
            }
        }
    }

    /**
     * Always false for this action.
     */
    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Plain run with no temporary store, no restore and no MobileConnection.
     */
    @Override
    public void doAction(LocalStates localStates) {
        doAction(false, false, localStates, null);
    }

    /**
     * Same as the one-argument form, with the connection passed through to the full overload.
     */
    public void doAction(LocalStates localStates, MobileConnection mobileConnection) {
        doAction(false, false, localStates, mobileConnection);
    }

    /**
     * Builds all packages on one new thread and starts it once at the end, so the receiver gets
     * them together in the order added here. shouldRestore wins over everything else: only the
     * restore package is sent and the method returns early. With shouldTemporaryStore the store
     * package is queued first, so the device can save the current look before any update arrives.
     */
    public void doAction(boolean shouldTemporaryStore, boolean shouldRestore, LocalStates localStates, MobileConnection mobileConnection) {

        // A new thread object per call keeps packages from separate calls apart; the page path set
        // on it decides which page the updates target.
        DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
        updateThread.setPagePath(this.pagePath);
        // RESTORE WILL ALWAYS OVERRIDE A NORMAL CALL
        if (shouldRestore) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "restoreButtonVisuals");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
            updateThread.start();
            return;
        }
        // IF WE MUST TEMP STORE, THEN ADD THIS AS THE FIRST ELEMENT
        if (shouldTemporaryStore) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "tempStoreButtonVisuals");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // The stored title can contain state placeholders, so it is formatted with localStates
        // before it is sent and before it is recorded locally.
        if (hasChange(ID_TITLE_CHANGE)) {
            String newTitle = (String) getObjectFromItem(ID_TITLE_CHANGE);
            newTitle = StateStore.formatWithStateReplacement(newTitle, localStates);

            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonTitle");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnTitle", newTitle);
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);

            // SET NEW STATE VALUE FOR BUTTON INFO TEXT
            TemplatePage p = PageManager.get().getPage(pagePath);
            // If the page or button cannot be found locally, the device still gets the title
            // package; only the local title and the button-info state are skipped.
            if (p != null) {
                TouchObject to = p.getTouchObject(this.buttonIndex);
                if (to != null) {
                    to.setCurrentTitle(newTitle);

                    // localStates may be null (the overloads pass it on untouched), so the
                    // button-info text state is recorded only when a state set exists.
                    if (localStates != null) {
                        localStates.add(LocalStatesManager.LOCAL_STATE_BUTTON_INFO_TEXT.code, newTitle);
                    }
                }
            }
        }

        // Items for this ID are created with int colours (addChange uses -1, -1), so the unboxing
        // casts hold; transparency is sent as false so the colours show.
        if (hasChange(ID_BG_COLORS)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonBackground");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnBgStart", ((int) getObjectFromItem(ID_BG_COLORS)));
            changeObject.put("btnBgEnd", ((int) getObjectFromItem2(ID_BG_COLORS)));
            changeObject.put("btnTransparency", false);
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        if (hasChange(ChangeButtonVisualsAction.ID_BG_COLORS_RAW)) {

            // Raw colours are stored as strings so they can contain state placeholders; each is
            // formatted with the local states and then parsed by ColorUtil into an int colour.
            String bg1 = (String) getObjectFromItem(ChangeButtonVisualsAction.ID_BG_COLORS_RAW);
            bg1 = StateStore.formatWithStateReplacement(bg1, localStates);
            String bg2 = (String) getObjectFromItem2(ChangeButtonVisualsAction.ID_BG_COLORS_RAW);
            bg2 = StateStore.formatWithStateReplacement(bg2, localStates);

            int btnBgStart = ColorUtil.convertAllHexFormatsToAwtColor(bg1);
            int btnBgEnd = ColorUtil.convertAllHexFormatsToAwtColor(bg2);

            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonBackground");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnBgStart", btnBgStart);
            changeObject.put("btnBgEnd", btnBgEnd);
            changeObject.put("btnTransparency", false);
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // Sends the main icon filename together with an alternate name taken from the item or
        // derived by getAltFilenameOrEmpty.
        if (hasChange(ID_ICON_FILE_CHANGE)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonIcon");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnIcon", (String) getObjectFromItem(ID_ICON_FILE_CHANGE));

            String newAlt = getAltFilenameOrEmpty();
            // The device gets only the bare file name: for example "icons/ia_123.png" becomes
            // "ia_123.png", while a name with no separator is sent unchanged.
            if (newAlt.contains("\\") || newAlt.contains("/")) {
                try {
                    File f = new File(newAlt);
                    newAlt = f.getName();
                } catch (Exception e) {

                }
            }

            changeObject.put("btnIconAlt", newAlt);
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // The value is one of the option keys from addChangeItem_TextHorizontalAlignment (4, 5 or
        // 6) unless JSON supplied something else.
        if (hasChange(ID_TEXT_HORIZONTAL_POSITION)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonTextAlignement");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnTextAlignment", ((int) getObjectFromItem(ID_TEXT_HORIZONTAL_POSITION)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // The value is one of the option keys 1, 2 or 3 from addChangeItem_TextVerticalPosition,
        // or whatever the saved JSON held.
        if (hasChange(ID_TEXT_VERTICAL_POSITION)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonTextPosition");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnTextPosition", ((int) getObjectFromItem(ID_TEXT_VERTICAL_POSITION)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // Boolean items are created with boolean data, so this cast holds for items from
        // addChange, JSON or applyTheme.
        if (hasChange(ID_BG_IS_TRANSPARENT)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonTransparency");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnTransparency", ((boolean) getObjectFromItem(ID_BG_IS_TRANSPARENT)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // The icon-size change is sent under the package type "updateButtonBgStretched" with key
        // "btnBgStretched".
        if (hasChange(ID_ICON_SIZE_CHANGE)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonBgStretched");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnBgStretched", ((boolean) getObjectFromItem(ID_ICON_SIZE_CHANGE)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        if (hasChange(ID_BG_IS_ROUNDED)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonCorners");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnHasRoundedCorners", ((boolean) getObjectFromItem(ID_BG_IS_ROUNDED)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // Colour items are created with int data (-1 from addChange or when the JSON value is
        // missing).
        if (hasChange(ID_TITLE_TEXT_COLOR)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateTextColor");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnTextColor", ((int) getObjectFromItem(ID_TITLE_TEXT_COLOR)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // -1 is the value listed as "Auto" in the size options; sizes 6 to 100 are sent as chosen.
        if (hasChange(ID_TEXT_SIZE_CHANGE)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateTextSize");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnTextSize", ((int) getObjectFromItem(ID_TEXT_SIZE_CHANGE)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // Sends the option key 1, 2 or 3 built by addChangeItem_BgOrientation.
        if (hasChange(ID_BG_ORIENTATION)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateBgDirection");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnBgDirection", ((int) getObjectFromItem(ID_BG_ORIENTATION)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // The font is sent as the stored simple name string; an item added from the menu starts as
        // an empty string.
        if (hasChange(ID_TEXT_FONT)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonFont");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnFont", (String) getObjectFromItem(ID_TEXT_FONT));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // Offsets are stored as doubles but sent truncated toward zero: 12.7 becomes 12 and -0.5
        // becomes 0.
        if (hasChange(ID_TEXT_OFFSET_VERTICAL)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonTextOffset");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnTextOffset", (int) ((double) getObjectFromItem(ID_TEXT_OFFSET_VERTICAL)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        if (hasChange(ID_TEXT_OFFSET_HORIZONTAL)) {
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updateButtonHorizontalTextOffset");
            changeObject.put("btnX", this.buttonIndex.x);
            changeObject.put("btnY", this.buttonIndex.y);
            changeObject.put("btnTextHorizontalOffset", (int) ((double) getObjectFromItem(ID_TEXT_OFFSET_HORIZONTAL)));
            changeObject.put("pageTitle", pageName);

            updateThread.addPackage(changeObject);
        }

        // Started only after every package is queued, so a partial set of changes is never sent.
        updateThread.start();
    }

    /**
     * Prefers the item's second value; when it is null or blank it falls back to the name of
     * getAlteredImage, so for filename "123.png" the result is "ia_123.png". Both fallback
     * branches return only the file name, never a path.
     */
    private String getAltFilenameOrEmpty() {
        String newAlt = (String) getObjectFromItem2(ID_ICON_FILE_CHANGE);
        if (newAlt == null || newAlt.isBlank()) {
            File f = getAlteredImage();
            if (f.exists()) {
                newAlt = f.getAbsoluteFile().getName();
            } else {
                newAlt = f.getName();
            }
        }
        return newAlt;
    }

    /**
     * Uses toJson() and so never embeds the icon image.
     */
    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    /**
     * Always writes the type and enabled flag, then a flag for every change whether present or
     * not, adding the value only when present. buttonIndex, pageName, pagePath and
     * premadeControlType are not part of the output.
     */
    public JSONObject toJson(boolean includeBase64ImagesInline) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", ChangeButtonVisualsAction.TYPE);
        jsonObject.put("kIEn", this.isEnabled());

        // Title
        if (hasChange(ChangeButtonVisualsAction.ID_TITLE_CHANGE)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TITLE, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_TITLE, (String) getObjectFromItem(ChangeButtonVisualsAction.ID_TITLE_CHANGE));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TITLE, false);
        }

        // Size
        if (hasChange(ChangeButtonVisualsAction.ID_TEXT_SIZE_CHANGE)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_SIZE, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_TEXT_SIZE, (int) getObjectFromItem(ChangeButtonVisualsAction.ID_TEXT_SIZE_CHANGE));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_SIZE, false);
        }

        // Text Color
        if (hasChange(ChangeButtonVisualsAction.ID_TITLE_TEXT_COLOR)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_COLOR, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_TEXT_COLOR, (int) getObjectFromItem(ChangeButtonVisualsAction.ID_TITLE_TEXT_COLOR));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_COLOR, false);
        }

        // Text Alignment Horiontal
        if (hasChange(ChangeButtonVisualsAction.ID_TEXT_HORIZONTAL_POSITION)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_ALIGN_HOR, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_ALIGN_HOR, (int) getObjectFromItem(ChangeButtonVisualsAction.ID_TEXT_HORIZONTAL_POSITION));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_ALIGN_HOR, false);
        }

        // Text Alignment Vertical
        if (hasChange(ChangeButtonVisualsAction.ID_TEXT_VERTICAL_POSITION)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_ALIGN_VERT, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_ALIGN_VERT, (int) getObjectFromItem(ChangeButtonVisualsAction.ID_TEXT_VERTICAL_POSITION));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_ALIGN_VERT, false);
        }

        // Text Font
        if (hasChange(ChangeButtonVisualsAction.ID_TEXT_FONT)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_FONT, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_FONT, (String) getObjectFromItem(ChangeButtonVisualsAction.ID_TEXT_FONT));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_FONT, false);
        }

        // Background Colors
        if (hasChange(ChangeButtonVisualsAction.ID_BG_COLORS)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_BG_COLOR, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_START_COLOR, (int) getObjectFromItem(ChangeButtonVisualsAction.ID_BG_COLORS));
            jsonObject.put(ChangeButtonVisualsAction.KEY_END_COLOR, (int) getObjectFromItem2(ChangeButtonVisualsAction.ID_BG_COLORS));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_BG_COLOR, false);
        }

        if (hasChange(ChangeButtonVisualsAction.ID_BG_COLORS_RAW)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_BG_COLOR_RAW, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_START_COLOR_RAW, (String) getObjectFromItem(ChangeButtonVisualsAction.ID_BG_COLORS_RAW));
            jsonObject.put(ChangeButtonVisualsAction.KEY_END_COLOR_RAW, (String) getObjectFromItem2(ChangeButtonVisualsAction.ID_BG_COLORS_RAW));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_BG_COLOR_RAW, false);
        }

        // Background Direction
        if (hasChange(ChangeButtonVisualsAction.ID_BG_ORIENTATION)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_BACKGROUND_DIRECTION, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_BACKGROUND_DIRECTION, (int) getObjectFromItem(ChangeButtonVisualsAction.ID_BG_ORIENTATION));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_BACKGROUND_DIRECTION, false);
        }

        // Icon
        if (hasChange(ChangeButtonVisualsAction.ID_ICON_FILE_CHANGE)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_ICON, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_FILENAME, (String) getObjectFromItem(ChangeButtonVisualsAction.ID_ICON_FILE_CHANGE));
            jsonObject.put(ChangeButtonVisualsAction.KEY_FILENAME_ALT, (String) getObjectFromItem2(ChangeButtonVisualsAction.ID_ICON_FILE_CHANGE));

            // Each model is written, parsed back and written again, so the array holds JSON from a
            // fresh model built by ImageAdjustmentModel.fromJson.
            JSONArray jsonArrayIconAdjustments = new JSONArray();
            for (ImageAdjustmentModel model : getIconAdjustmentsFromItem()) {
                ImageAdjustmentModel model2 = ImageAdjustmentModel.fromJson(model.toJson());
                jsonArrayIconAdjustments.put(model2.toJson());
            }
            jsonObject.put(ChangeButtonVisualsAction.KEY_ICON_ADJUSTMENTS, jsonArrayIconAdjustments);

            // The image is read from the path ImageUtils.getEditableImagePathForExport returns and
            // stored under "KEY_FILENAME_b64"; fromJsonString looks for exactly this key to decide
            // whether to unpack an embedded image.
            if (includeBase64ImagesInline) {
                // lets read in the image file and base64 encode it
                String imageFile = ImageUtils.getEditableImagePathForExport((String) getObjectFromItem(ChangeButtonVisualsAction.ID_ICON_FILE_CHANGE));

                jsonObject.put(KEY_FILENAME + "_b64", FileUtil.fileToBase64String(new File(imageFile)));
            }
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_ICON, false);
        }

        // Transparency
        if (hasChange(ChangeButtonVisualsAction.ID_BG_IS_TRANSPARENT)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_TRANSPARENT, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_TRANSPARENT, (boolean) getObjectFromItem(ChangeButtonVisualsAction.ID_BG_IS_TRANSPARENT));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_TRANSPARENT, false);
        }

        // Rounded
        if (hasChange(ChangeButtonVisualsAction.ID_BG_IS_ROUNDED)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_ROUNDED, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_ROUNDED, (boolean) getObjectFromItem(ChangeButtonVisualsAction.ID_BG_IS_ROUNDED));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_ROUNDED, false);
        }

        // Icon size
        if (hasChange(ChangeButtonVisualsAction.ID_ICON_SIZE_CHANGE)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_FULL_ICON, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_FULL_ICON, (boolean) getObjectFromItem(ChangeButtonVisualsAction.ID_ICON_SIZE_CHANGE));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_FULL_ICON, false);
        }

        // Text Offset Vertical
        if (hasChange(ChangeButtonVisualsAction.ID_TEXT_OFFSET_VERTICAL)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_OFFSET_VERTICAL, true);
            // Offsets are saved as doubles, matching optDouble in fromJsonString, while doAction
            // sends them truncated to int.
            jsonObject.put(ChangeButtonVisualsAction.KEY_TEXT_OFFSET_VERTICAL, (double) getObjectFromItem(ChangeButtonVisualsAction.ID_TEXT_OFFSET_VERTICAL));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_OFFSET_VERTICAL, false);
        }

        if (hasChange(ChangeButtonVisualsAction.ID_TEXT_OFFSET_HORIZONTAL)) {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_OFFSET_HORIZONTAL, true);
            jsonObject.put(ChangeButtonVisualsAction.KEY_TEXT_OFFSET_HORIZONTAL, (double) getObjectFromItem(ChangeButtonVisualsAction.ID_TEXT_OFFSET_HORIZONTAL));
        } else {
            jsonObject.put(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_OFFSET_HORIZONTAL, false);
        }

        return jsonObject;
    }

    /**
     * Default form without embedded images; toJsonString goes through here.
     */
    @Override
    public JSONObject toJson() {
        return toJson(false);
    }

    /**
     * Returns the adjustment list of the first icon item, or a new empty list when there is no
     * icon change, so callers never get null.
     */
    private ArrayList<ImageAdjustmentModel> getIconAdjustmentsFromItem() {
        for (ChangeButtonVisualsItem p : items) {
            if (p.getId() == ID_ICON_FILE_CHANGE) {
                return p.getIconAdjustments();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Linear search returning the first matching item's data, or null when no item has the ID;
     * callers that cast to a primitive check hasChange first, because unboxing a null would throw.
     */
    private Object getObjectFromItem(int id) {
        for (ChangeButtonVisualsItem p : items) {
            if (p.getId() == id) {
                return p.getData();
            }
        }
        return null;
    }

    /**
     * Same search as getObjectFromItem but for the second value; it is null both when the item is
     * missing and when the item holds no second value.
     */
    private Object getObjectFromItem2(int id) {
        for (ChangeButtonVisualsItem p : items) {
            if (p.getId() == id) {
                return p.getData2();
            }
        }
        return null;
    }

    /**
     * True if any item carries the ID; with duplicate items it still only reports presence.
     */
    public boolean hasChange(int id) {
        for (ChangeButtonVisualsItem p : items) {
            if (p.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces all changes: items is cleared first, while iconAdjustments is replaced only when
     * the JSON has an adjustments array. Changes are added in a fixed order that differs from
     * toJson's, and that order is what the editor then shows. A flag that is missing reads as
     * false.
     */
    @Override
    public void fromJsonString(String jsonString) {

        JSONObject jsonObject = new JSONObject(jsonString);
        this.items.clear();

        // restore the action's enabled state
        if (jsonObject.has("kIEn")) {
            this.setEnabled(jsonObject.optBoolean("kIEn", true));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_TITLE, false)) {
            this.addChangeItem_TextTitle(jsonObject.optString(ChangeButtonVisualsAction.KEY_TITLE, ""));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_FONT, false)) {
            this.addChangeItem_TextFont(jsonObject.optString(ChangeButtonVisualsAction.KEY_FONT, "Default"));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_SIZE, false)) {
            // A missing size becomes -1, which the options list shows as "Auto".
            this.addChangeItem_TextSize(jsonObject.optInt(ChangeButtonVisualsAction.KEY_TEXT_SIZE, -1));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_COLOR, false)) {
            this.addChangeItem_TextColor(jsonObject.optInt(ChangeButtonVisualsAction.KEY_TEXT_COLOR, -1));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_ALIGN_VERT, false)) {
            // When the value is missing the defaults are 2 for vertical and 5 for horizontal
            // alignment, the middle option of each list.
            this.addChangeItem_TextVerticalPosition(jsonObject.optInt(ChangeButtonVisualsAction.KEY_ALIGN_VERT, 2));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_OFFSET_VERTICAL, false)) {
            // A missing offset defaults to 4 here, while a change added from the menu starts at 0.
            this.addChangeItem_TextOffsetVertical(jsonObject.optDouble(ChangeButtonVisualsAction.KEY_TEXT_OFFSET_VERTICAL, 4));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_ALIGN_HOR, false)) {
            this.addChangeItem_TextHorizontalAlignment(jsonObject.optInt(ChangeButtonVisualsAction.KEY_ALIGN_HOR, 5));
        }
        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_TEXT_OFFSET_HORIZONTAL, false)) {
            this.addChangeItem_TextOffsetHorizontal(jsonObject.optDouble(ChangeButtonVisualsAction.KEY_TEXT_OFFSET_HORIZONTAL, 4));
        }

        // Entries are collected into a temporary list and copied over only after the loop, so one
        // bad entry is logged and skipped while the rest load.
        if (jsonObject.has(KEY_ICON_ADJUSTMENTS)) {
            ArrayList<ImageAdjustmentModel> tmpAdjustments = new ArrayList<>();
            JSONArray iconAdjustmentsArray = jsonObject.getJSONArray(KEY_ICON_ADJUSTMENTS);
            for (int i = 0; i < iconAdjustmentsArray.length(); i++) {
                try {
                    JSONObject ia = iconAdjustmentsArray.getJSONObject(i);
                    if (ia != null) {
                        ImageAdjustmentModel iam = ImageAdjustmentModel.fromJson(ia);
                        if (iam != null) {
                            tmpAdjustments.add(iam);
                        }
                    }
                } catch (Exception e) {
                    Logger.get().logError("", "Could not load the image adjustment layer. Unknown error");
                }
            }
            this.iconAdjustments.clear();
            this.iconAdjustments.addAll(tmpAdjustments);
        }

        // Must run after the adjustments block, because the icon item is handed
        // this.iconAdjustments as filled above.
        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_ICON, false)) {
            // either the base64 encoded image was included or only the filename

            if (jsonObject.has(KEY_FILENAME + "_b64")) {
                String oldImage = jsonObject.optString(KEY_FILENAME, "");

                // unpackging the image
                String base64 = jsonObject.getString(KEY_FILENAME + "_b64");
                String newImage = ImageUtils.createUniqueIconFromBase64(base64, oldImage.contains(".png") ? ".png" : ".jpg");
                // now replace the filename with the one unpacked

                // clear the icon adjustments 
                this.iconAdjustments.clear();

                this.addChangeItem_IconObject(newImage, jsonObject.optString(ChangeButtonVisualsAction.KEY_FILENAME_ALT, ""), this.iconAdjustments);
            } else {
                this.addChangeItem_IconObject(jsonObject.optString(ChangeButtonVisualsAction.KEY_FILENAME, ""), jsonObject.optString(ChangeButtonVisualsAction.KEY_FILENAME_ALT, ""), this.iconAdjustments);
            }
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_FULL_ICON, false)) {
            // optBoolean with no default gives false when the value key is missing.
            this.addChangeItem_IconFullSize(jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_FULL_ICON));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_TRANSPARENT, false)) {
            this.addChangeItem_BgIsTransparent(jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_TRANSPARENT, false));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_IS_ROUNDED, false)) {
            this.addChangeItem_BgIsRounded(jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_ROUNDED, false));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_BG_COLOR, false)) {
            this.addChangeItem_BgColors(jsonObject.optInt(ChangeButtonVisualsAction.KEY_START_COLOR, -1), jsonObject.optInt(ChangeButtonVisualsAction.KEY_END_COLOR, -1));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_BG_COLOR_RAW, false)) {
            this.addChangeItem_BgColorsRaw(jsonObject.optString(ChangeButtonVisualsAction.KEY_START_COLOR_RAW, ""), jsonObject.optString(ChangeButtonVisualsAction.KEY_END_COLOR_RAW, ""));
        }

        if (jsonObject.optBoolean(ChangeButtonVisualsAction.KEY_IS_CHANGE_BACKGROUND_DIRECTION, false)) {
            // A missing direction defaults to 1, the first option in addChangeItem_BgOrientation.
            this.addChangeItem_BgOrientation(jsonObject.optInt(ChangeButtonVisualsAction.KEY_BACKGROUND_DIRECTION, 1));
        }

        if (jsonObject.has(KEY_PMC_TYPE)) {
            // getInt throws a JSONException if the value cannot be read as an int, leaving the
            // remaining state as loaded so far.
            this.premadeControlType = jsonObject.getInt(KEY_PMC_TYPE);
        }
    }

    /**
     * The option keys 1, 2 and 3 are the values doAction sends; every item with an IntStringPair
     * option list uses type 4.
     */
    private void addChangeItem_BgOrientation(int backgroundDirection) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(1, Messages.getString("General.vertical")));
        options.add(new IntStringPair(2, Messages.getString("General.horizontal")));
        options.add(new IntStringPair(3, Messages.getString("General.diagonal")));

        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_BG_ORIENTATION, backgroundDirection);
        item.setType(4);
        item.setList(options);
        items.add(item);
    }

    /**
     * Uses type 6 and two int colours; addChange and missing JSON values both give -1.
     */
    private void addChangeItem_BgColors(int startColor, int endColor) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_BG_COLORS, startColor, endColor);
        item.setType(6);
        items.add(item);
    }
    
    /**
     * Uses type 8 with two strings, which may contain state placeholders that doAction expands.
     */
    private void addChangeItem_BgColorsRaw(String startColor, String endColor) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_BG_COLORS_RAW, startColor, endColor);
        item.setType(8);
        items.add(item);
    }

    /**
     * Rounded, transparent and full-size icon all use type 3 with a single boolean.
     */
    private void addChangeItem_BgIsRounded(boolean isRoundedCorners) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_BG_IS_ROUNDED, isRoundedCorners);
        item.setType(3);
        items.add(item);
    }

    private void addChangeItem_BgIsTransparent(boolean isBackgroundTransparent) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_BG_IS_TRANSPARENT, isBackgroundTransparent);
        item.setType(3);
        items.add(item);
    }

    private void addChangeItem_IconFullSize(boolean isFullsizeIcon) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_ICON_SIZE_CHANGE, isFullsizeIcon);
        item.setType(3);
        items.add(item);
    }

    /**
     * Uses type 2 and carries the main filename, the alternate filename and the adjustment list
     * given by the caller.
     */
    private void addChangeItem_IconObject(String filename, String filenameAlt, ArrayList<ImageAdjustmentModel> iconAdjustments) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_ICON_FILE_CHANGE, filename, filenameAlt, iconAdjustments);
        item.setType(2);
        items.add(item);
    }

    /**
     * Option keys 4, 5 and 6; both addChange and missing JSON values start at 5.
     */
    private void addChangeItem_TextHorizontalAlignment(int textAlignmentHorizontal) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(4, Messages.getString("TextAlignment.left")));
        options.add(new IntStringPair(5, Messages.getString("TextAlignment.center")));
        options.add(new IntStringPair(6, Messages.getString("TextAlignment.right")));

        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_TEXT_HORIZONTAL_POSITION, textAlignmentHorizontal);
        item.setType(4);
        item.setList(options);
        items.add(item);
    }

    /**
     * Option keys 1, 2 and 3; both addChange and missing JSON values start at 2.
     */
    private void addChangeItem_TextVerticalPosition(int textAlignmentVertical) {
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(1, Messages.getString("TextAlignment.top")));
        options.add(new IntStringPair(2, Messages.getString("TextAlignment.middle")));
        options.add(new IntStringPair(3, Messages.getString("TextAlignment.bottom")));

        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_TEXT_VERTICAL_POSITION, textAlignmentVertical);
        item.setType(4);
        item.setList(options);
        items.add(item);
    }

    /**
     * Uses type 5 with an int colour, -1 from addChange.
     */
    private void addChangeItem_TextColor(int textColor) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_TITLE_TEXT_COLOR, textColor);
        item.setType(5);
        items.add(item);
    }

    /**
     * Both offset items share type 7 and the same setBounds arguments, so editing one without the
     * other makes the two offset editors behave differently.
     */
    private void addChangeItem_TextOffsetHorizontal(double d) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_TEXT_OFFSET_HORIZONTAL, d);
        item.setType(7);
        item.setBounds(0, 50, 1);
        items.add(item);
    }

    private void addChangeItem_TextOffsetVertical(double d) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_TEXT_OFFSET_VERTICAL, d);
        item.setType(7);
        item.setBounds(0, 50, 1);
        items.add(item);
    }

    /**
     * No setType call is made here, so the title item keeps whatever type ChangeButtonVisualsItem
     * starts with.
     */
    private void addChangeItem_TextTitle(String t) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_TITLE_CHANGE, t);
        items.add(item);
    }

    /**
     * Also type 4, but with a string list of simple font names from FontApi instead of
     * IntStringPair options; the menu starts it at "" and fromJsonString defaults to "Default".
     */
    private void addChangeItem_TextFont(String t) {
        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_TEXT_FONT, t);      
        item.setType(4);
        item.setStringList(FontApi.getAvailableFontsInSimpleNames());
        items.add(item);
    }

    /**
     * Builds "Auto" (-1) followed by sizes 6 through 100 (the loop stops before 101), 96 options
     * in all, freshly for every item.
     */
    private void addChangeItem_TextSize(int textSize) {
        ArrayList<IntStringPair> options = new ArrayList<>();

        options.add(new IntStringPair(-1, "Auto"));
        for (int i = 6; i < 101; i++) {
            options.add(new IntStringPair(i, "" + i));
        }

        ChangeButtonVisualsItem item = new ChangeButtonVisualsItem(ID_TEXT_SIZE_CHANGE, textSize);
        item.setType(4);
        item.setList(options);
        items.add(item);
    }

    /**
     * Replaces the first matching item's data and stops; an ID with no item is silently ignored,
     * so callers add the item when hasChange is false.
     */
    private void updateValue(int id, String newData) {

        for (ChangeButtonVisualsItem p : items) {
            if (p.getId() == id) {
                p.setData(newData);
                return;
            }
        }
    }

    /**
     * Second-value counterpart of updateValue, used for the alternate icon filename.
     */
    private void updateValue2(int id, String newData) {

        for (ChangeButtonVisualsItem p : items) {
            if (p.getId() == id) {
                p.setData2(newData);
                return;
            }
        }
    }

    /**
     * Gives "[Visuals] " followed by the multi-line text from getUserDataString.
     */
    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    /**
     * One line per change, indented by 52 spaces, with the label from changeOptions and the data's
     * toString padded to width 60; the label lookup relies on every item ID appearing in
     * changeOptions.
     */
    @Override
    public String getUserDataString() {
        if (items == null || items.size() < 1) {
            return "Change Button Visuals action is empty, no changes.";
        }

        String output = "Change visuals for the ";

        for (ChangeButtonVisualsItem item : items) {
            output += "\n" + Tools.getSpaces(52) + Tools.getIntString(item.getId(), changeOptions).getValue() + " -> " + StringUtils.padMultiline(item.getData().toString(), 0, 60);
        }

        return output;
    }

    /**
     * Both theme colours come from THEME_COLOR_INDEX and are read afresh on each call, unlike the
     * colour strings captured at construction.
     */
    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    /**
     * Returns "" when there is no title change, so applyTheme always re-adds a title item, empty
     * or not.
     */
    public String getNewTitle() {
        if (hasChange(ID_TITLE_CHANGE)) {
            return (String) getObjectFromItem(ID_TITLE_CHANGE);
        }
        return "";
    }

    /**
     * Updates in place or appends, so repeated calls keep a single title item.
     */
    public void setNewTitle(String newTitle) {
        if (hasChange(ID_TITLE_CHANGE)) {
            this.updateValue(ID_TITLE_CHANGE, newTitle);
        } else {
            this.addChangeItem_TextTitle(newTitle);
        }
    }

    public String getFilename() {
        if (hasChange(ID_ICON_FILE_CHANGE)) {
            return (String) getObjectFromItem(ID_ICON_FILE_CHANGE);
        }
        return "";
    }

    /**
     * With no icon item yet, creates one with an empty alternate name and the shared
     * iconAdjustments list.
     */
    public void setFilename(String filename) {
        if (hasChange(ID_ICON_FILE_CHANGE)) {
            this.updateValue(ID_ICON_FILE_CHANGE, filename);
        } else {
            this.addChangeItem_IconObject(filename, "", iconAdjustments);
        }
    }

    public String getFilenameAlt() {
        if (hasChange(ID_ICON_FILE_CHANGE)) {
            return (String) getObjectFromItem2(ID_ICON_FILE_CHANGE);
        }
        return "";
    }

    /**
     * With no icon item yet, the given name is used for both the main and the alternate filename:
     * setFilenameAlt("a.png") creates data "a.png" and data2 "a.png".
     */
    public void setFilenameAlt(String filename) {
        if (hasChange(ID_ICON_FILE_CHANGE)) {
            this.updateValue2(ID_ICON_FILE_CHANGE, filename);
        } else {
            this.addChangeItem_IconObject(filename, filename, this.iconAdjustments);
        }
    }

    public GridLocation getButtonIndex() {
        return buttonIndex;
    }

    /**
     * The x and y of this location are sent as btnX and btnY in every package.
     */
    public void setButtonIndex(GridLocation buttonIndex) {
        this.buttonIndex = buttonIndex;
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * The given title is normalised against the connection before it is stored, so getPageName may
     * differ from the value passed in.
     */
    public void setPageName(String pageName, MobileConnection m) {
        this.pageName = Tools.backwardsCompatiblePageTitleWithoutPath(pageName,m);
    }

    public String getPagePath() {
        return pagePath;
    }

    /**
     * Stored as given; doAction uses it for both the update thread and the local page lookup.
     */
    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    // Images functions 
    public ArrayList<ImageAdjustmentModel> getIconAdjustments() {
        return this.iconAdjustments;
    }

    /**
     * Rebuilds the editor from scratch on every call: clearVisuals drops the previous layout, then
     * new line and container nodes are made and filled by redraw.
     */
    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // clear any previous visuals
        clearVisuals();
        line = new HBox(0.0d);

        // make main container
        changesContainer = new VBox();
        changesContainer.setPadding(new Insets(0, 0, 10, 0));

        line.getChildren().add(changesContainer);

        // At this point line is not in a scene yet, so redraw finds no TouchButtonStage and gives
        // the items a null owner.
        redraw();

        return line;
    }

    /**
     * This method takes an existing icon in the current profile and recreates a
     * brand new icon based on a new unique time-stamped filename.
     */
    public void recreateImages() {

        // Works only when an icon change exists; otherwise nothing happens.
        if (hasChange(ID_ICON_FILE_CHANGE)) {

            String currentImagePath = Api.getIconsDir() + File.separator + getFilename();
            boolean resizeIcon = true;
            String extension = ".png";

            // Checks use contains on the lowercased path, so "Icon.JPG" gives ".jpg", and a ".gif"
            // anywhere in the name switches to a plain copy without resizing; everything else is
            // rescaled to 128 by 128 ARGB.
            if (currentImagePath.toLowerCase().contains(".jpg")) {
                extension = ".jpg";
            }

            if (currentImagePath.toLowerCase().contains(".gif")) {
                extension = ".gif";
                resizeIcon = false;
            }

            // The new name is the current time in milliseconds plus the extension; if that file
            // exists, the loop keeps rebuilding the name until the clock moves to a free value.
            String filename = new Date().getTime() + extension;
            String destinationPath = Api.getIconsDir() + File.separator + filename;

            // and make sure the new filename does not exist already!
            while (new File(destinationPath).exists()) {
                filename = new Date().getTime() + extension;
                destinationPath = Api.getIconsDir() + File.separator + filename;
            }

            boolean success = true;
            try {
                if (resizeIcon) {
                    Thumbnails.of(currentImagePath).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
                } else {
                    Files.copy(new File(currentImagePath), new File(destinationPath));
                }
            } catch (IOException error) {
                success = false;
            }

            // On failure the action keeps pointing at the old filename and only an error is
            // logged.
            if (!success) {
                Logger.get().logError("Actions", "Touch Portal could not recreate images. Button may not function proper anymore.");
            } else {
                setFilename(filename);
            }

            // reapply any icon adjustments to the new image
            if (getIconAdjustments().size() > 0) {
                // Both callbacks are empty, so this method does not observe whether the
                // reapplication finished or failed.
                ProcessingListener listener = new ProcessingListener() {
                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onFailed() {

                    }
                };

                // apply adjustments and write the filtered image to the altered icon file
                String alteredFilename = Tools.getNewAlteredImageFilename(getFilename());
                if (getFilenameAlt() != null && !getFilenameAlt().isBlank()) {
                    setFilenameAlt(alteredFilename);
                }
                ImageUtils.reApplyIconAdjustmentsToUpdateImageFile(listener, Api.getNormalIconPath(getFilename()), Api.getIconsDir() + File.separator + alteredFilename, getIconAdjustments());
            }
        }
    }

    /**
     * Returns the same TYPE that toJson writes under "KEY_TYPE".
     */
    @Override
    public String getActionType() {
        return ChangeButtonVisualsAction.TYPE;
    }

    /**
     * Clears and then copies into the existing list, so passing the list returned by
     * getIconAdjustments() leaves it empty, because the clear runs before the copy.
     */
    public void setIconAdjustments(ArrayList<ImageAdjustmentModel> iconAdjustments) {
        this.iconAdjustments.clear();
        this.iconAdjustments.addAll(iconAdjustments);
    }

    /**
     * Lists only the changeOptions entries that have no item yet, in changeOptions order; once
     * every change is added the menu is empty.
     */
    private ContextMenu createOpenMenu() {
        ContextMenu popup = new ContextMenu();

        for (IntStringPair p : changeOptions) {

            boolean alreadyInUse = false;
            for (ChangeButtonVisualsItem o : items) {
                if (o.getId() == p.getKey()) {
                    alreadyInUse = true;
                    break;
                }
            }

            if (!alreadyInUse) {
                MenuItem item = new MenuItem();
                item.setText(p.getValue());
                item.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        // p is captured per entry, so each menu item adds its own change key.
                        addChange(p.getKey());
                    }
                });
                popup.getItems().add(item);
            }
        }
        return popup;
    }

    /**
     * Adds one change with its default value; calling it directly for an ID that is already
     * present adds a duplicate, and the getters then read only the first. An unknown key adds
     * nothing but still triggers the redraw.
     */
    protected void addChange(int key) {

        switch (key) {
            case ID_BG_COLORS:
                addChangeItem_BgColors(-1, -1);
                break;
            case ID_BG_COLORS_RAW:
                addChangeItem_BgColorsRaw("", "");
                break;
            case ID_BG_IS_ROUNDED:
                addChangeItem_BgIsRounded(false);
                break;
            case ID_BG_IS_TRANSPARENT:
                addChangeItem_BgIsTransparent(false);
                break;
            case ID_BG_ORIENTATION:
                addChangeItem_BgOrientation(1);
                break;
            case ID_ICON_FILE_CHANGE:
                addChangeItem_IconObject("", "", new ArrayList<>());
                break;
            case ID_ICON_SIZE_CHANGE:
                addChangeItem_IconFullSize(false);
                break;
            case ID_TEXT_FONT:
                addChangeItem_TextFont("");
                break;
            case ID_TEXT_HORIZONTAL_POSITION:
                addChangeItem_TextHorizontalAlignment(5);
                break;
            case ID_TEXT_OFFSET_HORIZONTAL:
                addChangeItem_TextOffsetHorizontal(0.0d);
                break;
            case ID_TEXT_OFFSET_VERTICAL:
                addChangeItem_TextOffsetVertical(0.0d);
                break;
            case ID_TEXT_SIZE_CHANGE:
                addChangeItem_TextSize(-1);
                break;
            case ID_TEXT_VERTICAL_POSITION:
                addChangeItem_TextVerticalPosition(2);
                break;
            case ID_TITLE_CHANGE:
                addChangeItem_TextTitle("");
                break;
            case ID_TITLE_TEXT_COLOR:
                addChangeItem_TextColor(-1);
                break;
            default:
                break;
        }

        // The redraw and the list refresh are queued on the JavaFX thread, since this can be
        // reached from a menu handler and must touch live nodes.
        Platform.runLater(() -> {
            redraw();
            PubSub.get().post(new RedrawActionsLists());
        });

    }

    /**
     * Rebuilds the whole editor: header row with the "+" button, then one row per item, or an
     * empty-state label when there are no items.
     */
    private void redraw() {
        changesContainer.getChildren().clear();

        // Container for the change line
        BorderPane titleLine = new BorderPane();
        titleLine.setStyle("-fx-border-width: 0px 0px 1px 0px;"
                + "-fx-border-style: none none solid none;"
                + "-fx-border-color: transparent transparent #ffffff44 transparent;");

        // add the change button on right
        Button btnAdd = new Button("+");
        btnAdd.getStyleClass().add("InlineActionButton");
        btnAdd.setStyle("colorDark: " + colorDark + ";" + "-fx-font-size: 17px;");
        // The menu is built at click time, so it reflects the items present at that moment.
        btnAdd.setOnAction(event -> {
            Stage ref = Tools.getParentStageFromNode(btnAdd);
            if (ref != null) {
                ContextMenu menu = createOpenMenu();
                menu.show(ref, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
            }
        });

        BorderPane.setMargin(btnAdd, new Insets(0, 0, 6, 0));
        JavaFXUtils.setControlSize(btnAdd, 36, 36);
        titleLine.setRight(btnAdd);

        // add the left side
        Label ifPrefix = new Label(Messages.getString("ChangeButtonVisualsAction.changes_prefix"));
        ifPrefix.setStyle("-fx-background-color: transparent;"
                + "\t-fx-pref-height: 36px; "
                + "-fx-padding: 0 0 0 0; "
                + "-fx-text-fill: #ffffff; -fx-min-width: 300px; -fx-font-weight: bold;-fx-font-size: 13px;");
        titleLine.setLeft(ifPrefix);

        // add titlebar to container
        changesContainer.getChildren().add(titleLine);
        VBox.setMargin(titleLine, new Insets(10, 0, 10, 0));
        // create changes ui
        TouchButtonStage ref = null;
        // The owner stage is passed to each item layout only when this layout is shown inside a
        // TouchButtonStage; otherwise ref stays null.
        if (line.getScene() != null) {
            Window w = line.getScene().getWindow();
            if (w instanceof TouchButtonStage) {
                ref = (TouchButtonStage) line.getScene().getWindow();
            }
        }
        if (items == null || items.size() < 1) {

            Label empty = new Label(Messages.getString("ChangeButtonVisualsAction.no_changes_set"));
            empty.setPadding(new Insets(10, 20, 10, 20));
            empty.setStyle("-fx-font-size: 13px; -fx-text-fill: white;");
            changesContainer.getChildren().add(empty);
            return;
        }
        for (ChangeButtonVisualsItem item : items) {
            // The row label comes from changeOptions by item ID, so every ID in items needs an
            // entry there.
            HBox box = item.getLayout(Tools.getIntString(item.getId(), changeOptions).getValue(), colorLight, colorDark, ref);
            // add the delete tooltip on hover
            addTools(box, item.getId());
            changesContainer.getChildren().add(box);
        }
    }

    /**
     * Adds a hidden tools area to the row that appears only while the mouse is over it, holding a
     * separator and a delete button for the given ID.
     */
    private void addTools(HBox box, int id) {
        HBox toolsContainer = new HBox();
        toolsContainer.setVisible(false);

        // add separator line between box and tools
        HBox separator = new HBox();
        JavaFXUtils.setNodeExactWidth(separator, 1);
        separator.setStyle("-fx-background-color: #ffffff44;");
        toolsContainer.getChildren().add(separator);
        HBox.setMargin(separator, new Insets(4, 10, 4, 20));

        // add button
        Button btnDel = new Button();
        btnDel.setStyle("-fx-background-color: transparent;"
                + "-fx-background-radius: 0 0 10 0; ");
        btnDel.setGraphic(new ImageView(ImagePool.get().getImage("bckup_delete.png", 16, 16)));
        // Removes every item with this ID and redraws after each removal; unlike addChange it does
        // not post RedrawActionsLists.
        btnDel.setOnAction(event -> {
            Iterator<ChangeButtonVisualsItem> it = items.iterator();
            while (it.hasNext()) {
                ChangeButtonVisualsItem item = it.next();
                if (item.getId() == id) {
                    it.remove();

                    redraw();
                }
            }
        });

        toolsContainer.getChildren().add(btnDel);
        box.getChildren().add(toolsContainer);

        box.setOnMouseEntered(event -> {
            toolsContainer.setVisible(true);
        });
        box.setOnMouseExited(event -> {
            toolsContainer.setVisible(false);
        });

    }

    /**
     * Copies the theme button matching premadeControlType; only the on-hold style can opt out
     * through isShouldApply. All existing changes except the title are replaced, so icon, font,
     * raw colours and orientation are dropped. The resulting order is title, text size, colour,
     * vertical position, horizontal alignment, vertical offset, horizontal offset, background
     * colours, rounded corners, transparency.
     */
    public void applyTheme(SettingPremadeControlTheme theme) {

        SettingPremadeControlThemeButton buttonTheme = null;
        if (premadeControlType == PMC_TYPE_DEFAULT) {
            buttonTheme = theme.getButtonDefault();
        } else if (premadeControlType == PMC_TYPE_OFFSTATE) {
            buttonTheme = theme.getButtonDisabled();
        } else if (premadeControlType == PMC_TYPE_ONHOLDSTATE) {
            buttonTheme = theme.getButtonOnHold();
            if (!buttonTheme.isShouldApply()) {
                // cancel theme assignment if disabled in theme
                return;
            }
        } else {
            // cancel theme assignment, there is no proper state available
            return;
        }

        // keep the current title, replace all other changes with the theme values
        String title = getNewTitle();
        items.clear();

        addChangeItem_TextTitle(title);
        addChangeItem_TextSize(buttonTheme.getTextSize());
        addChangeItem_TextColor(buttonTheme.getTextColor());
        addChangeItem_TextVerticalPosition(buttonTheme.getTextPosition());
        addChangeItem_TextHorizontalAlignment(buttonTheme.getTextAlignment());
        addChangeItem_TextOffsetVertical(buttonTheme.getTextVerticalOffset());
        addChangeItem_TextOffsetHorizontal(buttonTheme.getTextHorizontalOffset());

        addChangeItem_BgColors(buttonTheme.getBackgroundColor1(), buttonTheme.getBackgroundColor2());
        addChangeItem_BgIsRounded(buttonTheme.getRoundedCorners());
        // Transparency is the inverse of background visibility: a visible background gives a
        // transparent flag of false.
        addChangeItem_BgIsTransparent(!buttonTheme.isBackgroundVisible());

    }

    /**
     * Removes all items with the ID without redrawing; an ID that is not present leaves the list
     * unchanged.
     */
    public void removeChangeById(int id) {
        Iterator<ChangeButtonVisualsItem> it = items.iterator();
        while (it.hasNext()) {
            ChangeButtonVisualsItem item = it.next();
            if (item.getId() == id) {
                it.remove();
            }
        }
    }

    /**
     * A non-blank second value is used as the altered file name inside the icons directory;
     * otherwise "ia_" is prefixed to the main filename, giving "ia_123.png" for "123.png", or just
     * "ia_" when there is no icon change.
     */
    public File getAlteredImage() {
        Object o = getObjectFromItem2(ID_ICON_FILE_CHANGE);
        if (o != null && o instanceof String && !((String) o).isBlank()) {
            return new File(Api.getIconsDir() + File.separator + ((String) o));
        }
        return new File(Api.getIconsDir() + File.separator + "ia_" + getFilename());
    }

    /**
     * Points at the main icon file in the icons directory; with no icon change the filename part
     * is empty.
     */
    public File getImageNormal() {
        return new File(Api.getIconsDir() + File.separator + getFilename());
    }

}
