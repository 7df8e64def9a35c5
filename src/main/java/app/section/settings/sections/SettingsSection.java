/*
 * Base class for one entry in the settings tree. It holds the entry's type, category, title, icon
 * and accent colour, and offers helpers that build JavaFX title rows, subtitles, spacers,
 * changelog links and option controls. Subclasses build their SettingsOption objects in
 * createOptions and then add them to the container passed to attachSettingControls using these
 * helpers. The save, reset, hasSaveOptions, switch listener and plugin hooks return neutral
 * defaults that subclasses override.
 */
package app.section.settings.sections;

import app.core.MainJavaFXApp;
import app.core.views.Switch;
import app.frames.Messages;
import app.sdk.Plugin;
import app.section.settings.SettingsControlsTool;
import app.section.settings.SettingsOption;
import app.utils.ImagePool;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class SettingsSection {

	/**
	 * Kind of tree node; the no-argument constructor leaves TYPE_ROOT, and both integration
	 * subclasses always pass TYPE_SECTION.
	 */
	public static final int TYPE_ROOT = 0;
	public static final int TYPE_HEADER = 1;
	public static final int TYPE_SECTION = 2;
	
	/**
	 * Category codes stored in category; both integration subclasses pass CAT_INTEGRATION.
	 */
	public static final int CAT_GENERAL = 0;
	public static final int CAT_INTEGRATION = 10;
	public static final int CAT_PLUGIN = 20;
	public static final int CAT_MISC = 30;
	
	/**
	 * The item representing the main root of this setting section tree
	 */
	public static final SettingsSection ROOT = new SettingsSection(TYPE_ROOT, CAT_GENERAL, "", "");
	
	/**
	 * These defaults hold only for the no-argument constructor; the four-argument one replaces all
	 * but colorString, so a subclass that wants another colour must call setColorString.
	 */
	private int type = TYPE_ROOT;
	private int category = CAT_GENERAL;
	private String title = "root";
	private String iconName = "root.png";
	private String colorString = "#4682d4";
	
	public SettingsSection() {}
	
	public SettingsSection(int type, int cat, String title, String iconName) {
		this.type = type;
		this.title = title;
		this.iconName = iconName;
		this.category = cat;
	}

	@Override
	public String toString() {
		return title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	protected String getIconName() {
		return iconName;
	}

	protected void setIconName(String iconName) {
		this.iconName = iconName;
	}
	
	/**
	 * Returns the image represented by this item
	 * 
	 * @return
	 */
	public Image getImage() {
			// The icon is looked up in the shared ImagePool by iconName, so a later setIconName
			// changes the image returned.
			return  ImagePool.get().getImage(iconName);
	}
	
	/**
	 * Returns the image represented by this item, with a custom size<br/>
	 * 
	 * @return
	 */
	public Image getImageWithSize(int size) {
			// Requests a square image, size by size; for example, 24 gives a 24x24 version of the
			// same icon.
			return  ImagePool.get().getImageV2(iconName, size, size);
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
	
	public String getColorString() {
		return colorString;
	}

	public void setColorString(String colorString) {
		this.colorString = colorString;
	}

	// =====================================================

	public void attachSettingControls(VBox settingsContainer) {
		
	}
	
	/**
	 * Adds a section title to the parent
	 * 
	 * @param parent
	 */
	protected void addSectionTitle(VBox parent, Switch.SwitchListener listener, boolean isOn, Integer version) {
		addSectionTitle(parent, title, listener, isOn, version);
	}
	
	/**
	 * Adds a section title to the parent
	 * 
	 * @param parent
	 */
	protected void addSectionTitle(VBox parent, String title, Switch.SwitchListener listener, boolean isOn, Integer version) {
		HBox container = new HBox();
		
		Label lbl = new Label(title);
		lbl.getStyleClass().add("SettingV2CategoryTitle");
		container.getChildren().add(lbl);
		
		// Without a listener no switch is drawn and isOn is ignored, as happens with the Photoshop
		// section.
		if(listener != null) {
			Switch sw = new Switch(listener, "#666666", "#2a2a2a", "#68c151", 44, 22);
			sw.setState(isOn);
			Tooltip tooltip = new Tooltip(Messages.getString("Plugin.msg_turn_off_on_system"));
			// A 1 ms delay makes the tooltip appear almost at once on hover.
			tooltip.setShowDelay(Duration.millis(1));
			tooltip.setStyle("-fx-font-size: 12px;");
			sw.setTooltip(tooltip);
			container.getChildren().add(sw);
			HBox.setMargin(sw, new Insets(6, 12, 0, 12));
		}
		
		// A version wraps the row in a column with an indented grey label below it, so 3 shows
		// "version 3"; otherwise the row is added directly.
		if(version != null) {
			VBox superContainer = new VBox();
			superContainer.getChildren().add(container);
			
			Label versionLbl = new Label("version "+version);
			versionLbl.setStyle("-fx-font-size: 11px; -fx-font-family: 'Poppins'; -fx-text-fill: #aaaaaa;");
			superContainer.getChildren().add(versionLbl);
			VBox.setMargin(versionLbl, new Insets(0, 0, 0, 30));
			parent.getChildren().add(superContainer);
		} else {
			parent.getChildren().add(container);
		}
	}
	
	/**
	 * Adds a custom title to the parent
	 * 
	 * @param parent
	 */
	protected void addCustomTitle(Pane parent, String title) {
		Label lbl = new Label(title);
		lbl.getStyleClass().add("SettingV2CustomTitle");
		parent.getChildren().add(lbl);
	}
	
	/**
	 * Adds a subtitle to a group of settings
	 * 
	 * @param parent
	 */
	protected void addSubTitle(Pane parent, String lblText) {
		Label lbl = new Label(lblText);
		lbl.getStyleClass().add("SettingCategorySubTitle");
		parent.getChildren().add(lbl);
	}
	
	/**
	 * Adds a subtitle to a group of settings
	 * 
	 * @param parent
	 */
	protected void addPluginSubTitle(Pane parent, String lblText) {
		Label lbl = new Label(lblText);
		lbl.getStyleClass().add("SettingPluginSubTitle");
		parent.getChildren().add(lbl);
	}
	
	/**
	 * Adds spacing between an element
	 * 
	 * @param parent
	 * @param height
	 */
	protected void addSpace(Pane parent, int height) {
		HBox spacer = new HBox();
		spacer.setMinHeight(height);
		parent.getChildren().add(spacer);
	}
	
	/**
	 * Adds a button to access the website page of a changelog for that version
	 * 
	 * @param parent
	 * @param name
	 * @param code
	 */
	protected void addVersionButton(Pane parent, String name, String code) {
		Hyperlink link = new Hyperlink();
		// The hover handlers swap only the text fill between grey and white; the font settings are
		// repeated in every string because setStyle replaces the whole inline style.
		link.setStyle("\t-fx-text-fill: #aaaaaa;\t-fx-font-size: 14px; -fx-font-family: 'Poppins';");
		link.setText(name);
		link.setOnMouseEntered(event -> {
			link.setStyle("\t-fx-text-fill: #ffffff;\t-fx-font-size: 14px; -fx-font-family: 'Poppins';");
		});
		link.setOnMouseExited(event -> {
			link.setStyle("\t-fx-text-fill: #aaaaaa;\t-fx-font-size: 14px; -fx-font-family: 'Poppins';");
		});
		link.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// The code is inserted between a fixed changelog path and the .php suffix, after
				// the base site URL held by MainJavaFXApp.
				Tools.openWebsite(MainJavaFXApp.touchPortalUrl +"/blog/post/version-change-log/change-log-version-"+ code +".php");
			}
		});
		parent.getChildren().add(link);
		// Indents the link 32 pixels on the left; the margin is a VBox constraint, so other parent
		// types ignore it.
		VBox.setMargin(link, new Insets(4, 0, 0, 32));
	}
	
	/**
	 * Hook where subclasses build their SettingsOption fields. Subclass constructors call it after
	 * super returns, so their field initializers such as = null have already run and cannot wipe
	 * the new options.
	 */
	protected void createOptions() {
		
	}
	
	protected void addOption(Pane parent, SettingsOption option) {
		// Options for which the tool returns no control are skipped.
		Node n = SettingsControlsTool.createControlsFrom(option);
		if(n != null) {
			parent.getChildren().add(n);
		}
	}
	
	/**
	 * Attemps to save the settings. Returns true if the settings were successfully saved.
	 * 
	 * @return
	 */
	public boolean save() {
		// Default for sections with nothing to store; overrides return false as soon as one option
		// fails to save.
		return true;
	}
	
	/**
	 * Tells this section to reset its settings to the ones stored in the Pref
	 */
	public void reset() {
		
	}
	
	/**
	 * Returns true if there is at least one option to save
	 * 
	 * @return
	 */
	public boolean hasSaveOptions() {
		// Sections whose options are display-only override this to return false.
		return true;
	}

	/**
	 * Returns a listener to attach to the Switch button
	 * 
	 * @return
	 */
	public Switch.SwitchListener getTurnOnOffListener() {
		// Null here means no switch is drawn when this value is passed to addSectionTitle.
		return null;
	}
	
	/**
	 * Returns true if this section can be viewed by the user
	 * 
	 * @return
	 */
	public boolean isActive() {
		return true;
	}

	/**
	 * Returns a reference to the plugin associated with this section
	 * 
	 * @return
	 */
	public Plugin getPluginRef() {
		return null;
	}
	
	public boolean isLast() {
		return false;
	}
}
