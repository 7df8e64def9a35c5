/*
 * Builds the main-screen settings page: a scrollable menu on the left lists the settings sections
 * and installed plugins, and the area on the right shows the controls of whichever section is
 * selected. Choosing a menu entry goes through changeSettingsView, which first offers to save
 * pending edits and then lets setNewSection attach the new section's controls and rebuild the top
 * bar of save, plugin-tool and remove buttons. The hasUnsavedSettings flag ties the parts
 * together: onSettingsItemChangedEvent sets it and turns the save button red, and saving or
 * switching sections clears it. Menu and section refreshes from outside are queued onto the JavaFX
 * thread with Platform.runLater.
 */
package app.section.settings;

import app.core.alert.MessageUtil;
import app.core.alert.TPAlertYesNo;
import app.core.api.actions.ActionManagerV2;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.core.views.Switch;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.sdk.Plugin;
import app.sdk.Sdk;
import app.sdk.stages.ImportPluginProgressStage;
import app.section.settings.sections.SettingsSection;
import app.section.settings.sections.SettingsSectionInfo;
import app.section.settings.sections.SettingsSectionPhilipsHue;
import app.section.settings.sections.SettingsSectionPlugin;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class SettingsView extends BaseMainScreenView { 

	/**
	 * Width of the left menu column in pixels; the fader overlay (width minus 16) and the fixed
	 * label width (width minus 90) are derived from it, so with 300 labels are exactly 210px wide.
	 */
	private static int MENU_WIDTH = 300;

	private BorderPane mainBorderPane = new BorderPane();
	private VBox settingsContainer = new VBox();
	private VBox settingsMenu = new VBox();
	/**
	 * Holds the save button from the most recent updateSettingsSectionControls call that had a
	 * save option; it stays null until the first build.
	 */
	private Button saveButton = null;
	/**
	 * True between an onSettingsItemChangedEvent call and the next save or section switch;
	 * changeSettingsView and the save button both check it.
	 */
	private AtomicBoolean hasUnsavedSettings = new AtomicBoolean(false);
	private SettingsSection currentSettings = null;
	private BorderPane settingSectionControlLayout = null;
	/**
	 * Plugin sections from the last reloadMenu, keyed by plugin name; showSectionForPlugin looks
	 * sections up here, so it is only valid after a reload.
	 */
	private HashMap<String, SettingsSection> pluginSettings = new HashMap<String, SettingsSection>();

	public SettingsView() {
		prefHeight(Double.MAX_VALUE);
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		mainBorderPane.setStyle("-fx-background-color: transparent;");
		mainBorderPane.prefHeight(Double.MAX_VALUE);

		getChildren().add(mainBorderPane);
		VBox.setVgrow(mainBorderPane, Priority.ALWAYS);

		// The order matters: addSectionSettingsContainer creates settingSectionControlLayout,
		// which setNewSection clears and fills, so changeSettingsView must run after both
		// builders.
		addMenu();
		addSectionSettingsContainer();

		changeSettingsView(SettingsManager.get().getCurrentSettingsSection());
	}
	


	private void addSectionSettingsContainer() {

		VBox box = new VBox(0);
		box.setStyle("-fx-background-color: transparent;");
		// No right-hand padding on the menu side and no left padding here, so the menu panel and
		// the content panel meet flush, with the rounded corners on the outer edges only.
		box.setPadding(new Insets(16, 40, 16, 0));
		box.prefHeight(Double.MAX_VALUE);
		box.prefWidth(Double.MAX_VALUE);

		VBox settingsVisualContainer = new VBox();
		settingsVisualContainer.setStyle("-fx-background-radius: 0 20 20 0;-fx-background-color: #323232;");
		settingsVisualContainer.setPadding(new Insets(0, 24, 0, 0));
		
		box.getChildren().add(settingsVisualContainer);
		VBox.setVgrow(settingsVisualContainer, Priority.ALWAYS);

		// Allow save settings and turn on / off settings
		settingSectionControlLayout = new BorderPane();
		settingSectionControlLayout.setMinHeight(60);
		VBox.setMargin(settingSectionControlLayout, new Insets(0, 0, 0, 0));
		settingsVisualContainer.getChildren().add(settingSectionControlLayout);
		// Draws a first control bar with only a grey save button before any section is chosen; the
		// constructor's changeSettingsView then rebuilds it for the stored section.
		updateSettingsSectionControls(true, null, true, null);

		ScrollPane container = new ScrollPane();
		container.getStyleClass().add("SettingsContentScrollPane");

		settingsVisualContainer.getChildren().add(container);

		// settingsContainer is a long-lived field that setNewSection clears and refills for each
		// section; the 100px bottom padding leaves space below the last control.
		settingsContainer.getChildren().clear();
		settingsContainer.setStyle("-fx-background-color: #323232;");
		settingsContainer.setPadding(new Insets(0, 0, 100, 0));

		container.setContent(settingsContainer);

		mainBorderPane.setCenter(box);
	}
	
	private void setSettingsAsNotChanged() {
		if(saveButton != null) {
			// Same grey style the save button is created with, so it returns to its idle look once
			// changes are saved or discarded.
			saveButton.setStyle("-fx-background-color: grey; \t-fx-text-fill: #cccccc;");
		}
		hasUnsavedSettings.set(false);
	}
	
	private void reloadMenu() {
		// Clears the plugin map and all menu rows so that repeated reloads never leave duplicate
		// entries or stale plugin sections behind.
		pluginSettings.clear();
		settingsMenu.getChildren().clear();

		addHeader(Messages.getString("SettingsFrame.Screen_Title"));

		// Category 0: general settings
		for(SettingsSection setSec : SettingsManager.get().getSettingsList()) {
			// Sections are grouped by category number: 0 under the screen title, 10 under services
			// and application settings, 20 under plugins. Sections with any other category get no
			// menu entry.
			if(setSec.getCategory() == 0) {
				// The second argument marks the last row of the group, which drops the bottom
				// border line; the info section and the Philips Hue section are treated as the
				// closing rows of their groups.
				addMenuItem(setSec, (setSec instanceof SettingsSectionInfo));
			}
		}

		addHeader(Messages.getString("Settings.titles.services_and_application_settings"));

		// Category 10: services and application settings
		for(SettingsSection setSec : SettingsManager.get().getSettingsList()) {
			if(setSec.getCategory() == 10) {
				addMenuItem(setSec, (setSec instanceof SettingsSectionPhilipsHue));
			}
		}

		addHeader(Messages.getString("Settings.option.plugin"));

		// Category 20: plugin settings
		for(SettingsSection setSec : SettingsManager.get().getSettingsList()) {
			if(setSec.getCategory() == 20) {
				addMenuItem(setSec, false);
			}
		}

		for(Plugin plugin : Sdk.get().getPlugins()) {

			if(plugin.isRemoved()) continue;

			// Builds a new section object for each plugin that is not removed. If two plugins
			// share a name, both get a menu row, but the map keeps only the later one.
			pluginSettings.put(plugin.getName(), new SettingsSectionPlugin(plugin));
			addMenuItem(pluginSettings.get(plugin.getName()), false);
		}

		addMenuItemAction(Messages.getString("MainFrame.MenuItem_import_plugin"), "ic_plus.png", () -> {
			// The import stage only opens when the upgrade warning returns RESULT_CONTINUE; any
			// other result leaves the view unchanged.
			int upgradeResult = UpgradePopup.showWarning(2, 
					ProUpgradeModel.getProUpgradeWarningInfo()
						.setDetailedMessage(Messages.getString("ProUpgrade.msg_use_plugin_needs_pro"))
					, true, true);
			
			if(upgradeResult == UpgradePopup.RESULT_CONTINUE) {
				ImportPluginProgressStage stage = new ImportPluginProgressStage(MainStage.ref);
				stage.show();
			}
		}, true);

	}
	
	private void addMenu() {

		VBox box = new VBox(0);
		box.setStyle("-fx-background-color: transparent;");
		box.setPadding(new Insets(16, 0, 16, 20));
		box.prefHeight(Double.MAX_VALUE);

		StackPane faderContainer = new StackPane();
		faderContainer.setStyle("-fx-background-radius: 20px 0px 0px 20px; -fx-background-color: #2a2a2a;");
		
		VBox.setVgrow(faderContainer, Priority.ALWAYS);
		// Fixes the menu panel at MENU_WIDTH so long titles wrap rather than widen the column.
		JavaFXUtils.setNodeExactWidth(faderContainer, MENU_WIDTH);
		
		ScrollPane container = new ScrollPane();
		container.getStyleClass().add("SettingsMenuScrollPane");
		container.setStyle( "-fx-background-radius: 20px 0px 0px 20px; -fx-background: #2a2a2a;-fx-background-color: #2a2a2a;");
		
		// The top margin of 28 keeps the first header clear of the rounded top corner of the
		// panel.
		StackPane.setMargin(container, new Insets(28, 0, 0, 0));
		faderContainer.getChildren().add(container);

		settingsMenu.setStyle("-fx-background-color: transparent; -fx-background-radius: 20 0 0 20;");
		settingsMenu.setPadding(new Insets(0, 0, 100, 0));

		container.setContent(settingsMenu);
		// Fills settingsMenu after it has been placed inside the scroll pane; later reloads reuse
		// the same VBox.
		reloadMenu();
		
		// Fade-out overlay at the bottom of the menu
		int HEIGHT = 70;
		// A gradient strip stacked over the bottom of the menu that fades the last rows. Because
		// it is mouse-transparent, rows beneath it can still be hovered and clicked.
		HBox fader = new HBox();
		JavaFXUtils.setControlSize(fader, MENU_WIDTH-16, HEIGHT);
		StackPane.setAlignment(fader, Pos.BOTTOM_LEFT);
		fader.setStyle("-fx-background-color: linear-gradient(from 0px "+HEIGHT+"px to 0px 5px, #313131, transparent);-fx-background-radius: 0 0 0 20;");
		fader.setMouseTransparent(true);
		faderContainer.getChildren().add(fader);

		
		box.getChildren().add(faderContainer);


		// Replaces the default wheel scrolling of the menu with a speed scaled by 1.5. With
		// content 1000 high and a viewport 400 high, maxScroll is 600; at vvalue 0.5 the top is at
		// 300, a wheel delta of 40 becomes 60, the new top is 240, and vvalue becomes 0.4.
		container.getContent().setOnScroll(event -> {
			final double scrollSpeedMultiplier = 1.5;
			// Adjust the scrolling speed (you can change the speed multiplier)
			double deltaY = event.getDeltaY() * scrollSpeedMultiplier; // Adjust the scrolling speed

			// Calculate the new scroll value
			double contentHeight = container.getContent().getBoundsInLocal().getHeight();
			double viewportHeight = container.getViewportBounds().getHeight();
			double maxScroll = contentHeight - viewportHeight;
			// Nothing to scroll when the content fits the viewport
			if (maxScroll <= 0) {
				return;
			}
			// Relies on the ScrollPane's default vvalue range of 0 to 1 when converting between
			// vvalue and pixels.
			double scrollTop = container.getVvalue() * maxScroll;

			double newScrollTop = scrollTop - deltaY;

			// Update the ScrollPane's Vvalue
			container.setVvalue(Math.max(0, Math.min(1, newScrollTop / maxScroll)));
		});

		mainBorderPane.setLeft(box);
	}
	
	/**
	 * Adds a menu row that runs a callback instead of opening a section. It uses the same hover
	 * styling and layout as addMenuItem, but has a transparent icon background and an icon from
	 * ImagePool.
	 */
	private void addMenuItemAction(String title, String iconname, Runnable onClick, boolean isLast) {
		HBox container = new HBox();

		container.setOnMouseClicked(event -> {
			onClick.run();
		});


		// Rows that are not last get a 1px bottom border as a separator. The hover handlers
		// reapply this base style together with the background colour, so the border survives
		// hover changes.
		String baseCss = isLast ? "" : 
			"-fx-background-color: transparent;" +
			"-fx-border-style: none, none, solid, none;" +
			"-fx-border-width: 0px 0px 1px 0px;" + 
			"-fx-border-color: transparent transparent #404040 transparent;";
		
		container.setStyle(baseCss + "-fx-background-color: transparent;");
		container.setOnMouseEntered(event -> container.setStyle(baseCss + "-fx-background-color: #404040;"));
		container.setOnMouseExited(event -> container.setStyle(baseCss + "-fx-background-color: transparent;"));

		StackPane labelContainer = new StackPane();

		Label lbl = new Label(title);
		lbl.setStyle("-fx-font-family: 'Poppins';-fx-font-size: 14px;-fx-text-fill: #969696;-fx-max-width: "
				+ (MENU_WIDTH - 90) + "px;-fx-min-width: " + (MENU_WIDTH - 90) + "px;");
		StackPane.setMargin(lbl, new Insets(0, 0, 0, 20));
		lbl.setWrapText(true);
		labelContainer.getChildren().add(lbl);

		StackPane iconContainer = new StackPane();
		iconContainer.setStyle("-fx-background-color: transparent;" + "-fx-background-radius: 8px;");
		JavaFXUtils.setControlSize(iconContainer, 24, 24);

		ImageView iv = new ImageView(ImagePool.get().getImage(iconname, 24,24));
		iconContainer.getChildren().add(iv);
		HBox.setMargin(iconContainer, new Insets(6, 0, 6, 20));

		container.getChildren().addAll(iconContainer, labelContainer);
		
		settingsMenu.getChildren().add(container);
	}

	/**
	 * Adds a menu row for a settings section. A click goes through changeSettingsView, so pending
	 * edits are handled before switching, and the icon background uses the section's own colour
	 * string.
	 */
	private void addMenuItem(SettingsSection setSec, boolean isLast) {
		HBox container = new HBox();

		container.setOnMouseClicked(event -> {
			changeSettingsView(setSec);
		});


		String baseCss = isLast ? "" : 
			"-fx-background-color: transparent;" +
			"-fx-border-style: none, none, solid, none;" +
			"-fx-border-width: 0px 0px 1px 0px;" + 
			"-fx-border-color: transparent transparent #404040 transparent;";
		
		container.setStyle(baseCss + "-fx-background-color: transparent;");
		container.setOnMouseEntered(event -> container.setStyle(baseCss + "-fx-background-color: #404040;"));
		container.setOnMouseExited(event -> container.setStyle(baseCss + "-fx-background-color: transparent;"));

		StackPane labelContainer = new StackPane();

		Label lbl = new Label(setSec.getTitle());
		lbl.setStyle("-fx-font-family: 'Poppins';-fx-font-size: 14px;-fx-text-fill: #969696;-fx-max-width: "
				+ (MENU_WIDTH - 90) + "px;-fx-min-width: " + (MENU_WIDTH - 90) + "px;");
		StackPane.setMargin(lbl, new Insets(0, 0, 0, 20));
		lbl.setWrapText(true);
		labelContainer.getChildren().add(lbl);

		StackPane iconContainer = new StackPane();
		iconContainer.setStyle("-fx-background-color: " + setSec.getColorString() + ";-fx-background-radius: 8px;");
		JavaFXUtils.setControlSize(iconContainer, 24, 24);

		ImageView iv = new ImageView(setSec.getImageWithSize(16));
		iconContainer.getChildren().add(iv);
		HBox.setMargin(iconContainer, new Insets(6, 0, 6, 20));

		container.getChildren().addAll(iconContainer, labelContainer);
		
		settingsMenu.getChildren().add(container);
	}

	/**
	 * Headers are plain Labels, not HBoxes, so clickOnSectionAtIndex ignores them, yet they still
	 * count toward menu indices.
	 */
	private void addHeader(String title) {
		Label lbl = new Label(title);
		lbl.setStyle(
				"-fx-font-family: 'Poppins';-fx-font-size: 14px;-fx-text-fill: #969696;-fx-background-color: transparent;");
		lbl.setPadding(new Insets(24, 0, 8, 20));
		settingsMenu.getChildren().add(lbl);
	}

	protected void changeSettingsView(SettingsSection section) {
		// When edits are pending, the user is asked whether to save. Whatever the answer, the
		// current section is then reset, so a refused or failed save throws the edits away; if
		// saving fails, the flag stays set until setNewSection clears it.
		if (hasUnsavedSettings.get()) {

			TPAlertYesNo a = new TPAlertYesNo(Messages.getString("Settings.body_unsaved_items"));

			if (a.showAndWaitForResult()) {
				
				if(currentSettings.save()) {
					setSettingsAsNotChanged();
				}
			}

			// always resets to unsaved last
			currentSettings.reset();

			setNewSection(section);

		} else
			setNewSection(section);
	}

	private void setNewSection(SettingsSection section) {
		settingsContainer.getChildren().clear();
		// The section attaches its own controls into the shared container, which was cleared just
		// before.
		section.attachSettingControls(settingsContainer);

		currentSettings = section;

		// Clears the unsaved flag and greys the save button before the control bar is rebuilt for
		// the new section.
		setSettingsAsNotChanged();
		updateSettingsSectionControls(section.hasSaveOptions(), section.getTurnOnOffListener(), section.isActive(),
				section.getPluginRef());

		// Stores the selection with SettingsManager; the constructor reads it back from there to
		// reopen the same section.
		SettingsManager.get().updateCurrentSettingsSection(currentSettings);
	}

	public void onSettingsItemChangedEvent() {
		hasUnsavedSettings.set(true);

		if(saveButton != null)
			saveButton.setStyle("-fx-background-color: #ff5555; -fx-text-fill: #ffffff;");
	}

	public void notifySettingsRequiresRefresh() {
		// Reopens the current section through changeSettingsView, which discards its controls and
		// attaches them again so they reflect changed settings; pending edits still trigger the
		// save prompt.
		changeSettingsView(currentSettings);
	}
	
	
	public void notifySettingsFullReload() {
		// Queued on the JavaFX thread because both the menu rebuild and the section switch change
		// live scene nodes.
		Platform.runLater(() -> {
			reloadMenu();
			changeSettingsView(SettingsManager.get().getDefaultSection());
		});
	}

	public void showSectionForPlugin(String pluginName) {
		Platform.runLater(() -> {
			// The menu is rebuilt first so that pluginSettings holds fresh sections; the lookup is
			// by exact name, and an unknown name falls back to the default section.
			reloadMenu();

			SettingsSection setSec = pluginSettings.get(pluginName);

			if(setSec != null) {
				changeSettingsView(setSec);

			}else changeSettingsView(SettingsManager.get().getDefaultSection());
		});
	}

	private SettingsSection getPluginSectionByPluginName(String pluginName) {
		for(Plugin plugin : Sdk.get().getPlugins()) {
			if(plugin.isRemoved()) continue;
			if(plugin.getName().equalsIgnoreCase(pluginName))
				return new SettingsSectionPlugin(plugin);
		}

		return null;
	}

	/**
	 * Rebuilds the control bar above the section content: plugin developer tools and a remove
	 * button when a plugin is attached, then a save button when the section can be saved. Every
	 * call replaces the whole bar.
	 */
	private void updateSettingsSectionControls(boolean hasSaveOption, Switch.SwitchListener listenerOnOff, boolean isOn, Plugin pluginRef) {
		settingSectionControlLayout.getChildren().clear();

		HBox settingSectionControls = new HBox(24);

		// Save settings Location
		// 1 = Left, otherwise Right
		int barLocation = Pref.get().getSettingsControlBarLocation();
		
		// settingSectionControls sits on the left when the preference is 1 and on the right for
		// any other value.
		if(barLocation == 1) {
			settingSectionControlLayout.setLeft(settingSectionControls);
		} else {
			settingSectionControlLayout.setRight(settingSectionControls);
		}

		int menuButtonCount = 0;

		Button pluginDevButton = new Button(Messages.getString("Settings.plugin_devs.options"));
		Button removeButton = new Button("");

		if (pluginRef != null) {

			// Dev and Plugin tools
			if(Pref.get().isPlugTools() || Pref.get().isDevTools()) {
				pluginDevButton
					.setGraphic(new ImageView(ImagePool.get().getImageV2("quick_menu.png", 24, 24, Color.WHITE)));

				pluginDevButton.getStyleClass().add("SettingsDefaultActionBarButton");

				pluginDevButton.setOnAction(event -> {
					ContextMenu menu = new ContextMenu();

					MenuItem removePluginSettings = new MenuItem();
					removePluginSettings.setText("Remove All Plugin Settings");
					removePluginSettings.setOnAction(e -> {
						// Clears both the plugin's in-memory settings and the stored preferences
						// for it by name, then queues a refresh so the section shows the cleared
						// values.
						pluginRef.getSettings().clear();
						Pref.get().clearPluginSetting(pluginRef.getName());
						Platform.runLater(() -> {
							notifySettingsRequiresRefresh();
						});
					});
					menu.getItems().addAll(removePluginSettings);

					MenuItem defaultPluginSettings = new MenuItem();
					defaultPluginSettings.setText("Reset All Plugin Settings to default");
					defaultPluginSettings.setOnAction(e -> {
						pluginRef.resetSettingsToDefault();
						Platform.runLater(() -> {
							notifySettingsRequiresRefresh();
						});
					});
					menu.getItems().addAll(defaultPluginSettings);

					MenuItem killProcessPlugin = new MenuItem();
					killProcessPlugin.setText("Detach & Kill Process");
					killProcessPlugin.setOnAction(e -> {
						pluginRef.detachProcess();
					});
					menu.getItems().addAll(killProcessPlugin);

					MenuItem reloadEntryFileSettings = new MenuItem();
					reloadEntryFileSettings.setText("Reload Entry.tp");
					reloadEntryFileSettings.setOnAction(e -> {
						pluginRef.reloadFromEntryFile();
						Platform.runLater(() -> {
							notifySettingsRequiresRefresh();
						});
					});
					menu.getItems().addAll(reloadEntryFileSettings);

					menu.setX(MouseUtils.getPosXIncorrect());
					menu.setY(MouseUtils.getPosYIncorrect());
					menu.show(MainStage.ref);

				});

				settingSectionControls.getChildren().add(pluginDevButton);

				menuButtonCount++;
			}

			// Remove Plugin
			removeButton
			.setGraphic(new ImageView(ImagePool.get().getImageV2("trash.png", 24, 24, Color.WHITE)));

			removeButton.getStyleClass().add("SettingsRemovePluginButton");

			removeButton.setOnAction(event -> {
				if(MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.msg_sure_to_remove_plugin"))) {
					// The steps run in this order: stop the plugin from restarting, stop it,
					// record it in preferences, then remove it. The menu reload is queued to run
					// after ActionManagerV2 reloads, and notifySettingsFullReload queues itself
					// once more before it rebuilds.
					pluginRef.allow(false); // Disallow this plugin to start again
					pluginRef.stop(); // Stop the plugin

					Pref.get().setPluginStarted(pluginRef.getId());
					pluginRef.remove();
					
					Platform.runLater(() -> {notifySettingsFullReload();});
					ActionManagerV2.get().load();
				}
			});

			settingSectionControls.getChildren().add(removeButton);
			menuButtonCount++;
		}

		if (hasSaveOption) {
			saveButton = new Button("Save");
			saveButton.getStyleClass().add("SettingsSaveButton");
			saveButton.setStyle("-fx-background-color: grey; \t-fx-text-fill: #cccccc;");

			// Saving does nothing unless there are unsaved edits and a current section. After a
			// successful save the bar is rebuilt from the section, since its active state or
			// plugin may have changed.
			saveButton.setOnAction(event -> {
				if (hasUnsavedSettings.get() && currentSettings != null) {
					
					if(currentSettings.save()) {
						setSettingsAsNotChanged();
					
						updateSettingsSectionControls(currentSettings.hasSaveOptions(), currentSettings.getTurnOnOffListener(),
								currentSettings.isActive(), currentSettings.getPluginRef());
					}
				}
			});
			settingSectionControls.getChildren().add(saveButton);
			menuButtonCount++;
		}

		// Setting the margin on every rebuild keeps spacing the same, because the HBox is
		// recreated each time.
		BorderPane.setMargin(settingSectionControls, new Insets(12, 32, 8, 32));
	}
	
	
	public void clickOnSectionAtIndex(int index) {
		// The index counts every menu child, including header labels. An index that is out of
		// range or points at a header does nothing; for example, index 0 is always the
		// screen-title header.
		if(index >= 0 && index < settingsMenu.getChildren().size() && settingsMenu.getChildren().get(index) instanceof HBox) {
			HBox hbox = (HBox) settingsMenu.getChildren().get(index);
			// A synthetic click on the row fires its click handler, which either opens that
			// section through changeSettingsView or runs the action callback.
			hbox.fireEvent(new javafx.scene.input.MouseEvent(MouseEvent.MOUSE_CLICKED,
                0.0,
                0.0,
                0.0,
                0.0,
                MouseButton.PRIMARY,
                1, // clickCount
                true, // shiftDown
                true, // controlDown
                true, // altDown
                true, // metaDown
                true, // primaryButtonDown
                true, // middleButtonDown
                true, // secondaryButtonDown
                true, // synthesized
                true, // popupTrigger
                true, // stillSincePress
                null
            ));
		}
	}
}
