/*
 * Hosts the page editor panel: a page selector with a settings listener, kept in sync with one
 * current TemplatePage, the button field preview, the info views, the saved page file and
 * connected devices. Most settings callbacks follow one path: return early while a page swap is
 * running, change currentPage, save it, ask MultiConnectionManager for a device update, then
 * redraw through updateVisuals. loadNewPageByPath is the single way to switch pages and raises
 * isSwappingPage around the switch. Menu actions open child stages placed at fixed offsets from
 * the main window. Duplicate and delete run on a plain thread, post busy-screen messages, and
 * return to the FX thread with Platform.runLater.
 */
package app.section.pages;

import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.alert.TpPopupYesNo;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multiv2.ConnectionDefaultPage;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.connection.multiv2.msg.MainConnectedDeviceResolutionUpdateMsg;
import app.core.localevents.HideBusyScreenMsg;
import app.core.localevents.ShowBusyScreenMsg;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.MultiSelectItem;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.pages.PageManagerSelectorView;
import app.core.pages.PageSettingsView;
import app.core.pages.stages.PageSelectorAddStage;
import app.core.pages.stages.PageSelectorMovePageStage;
import app.core.pages.stages.PageSelectorRemoveFolderStage;
import app.core.premadecontrols.msg.AddButtonTemplateAtLocationRequestMsg;
import app.core.timeline.TimeLineManager;
import app.core.utilities.Pref;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.events.EventLocation;
import app.section.events.EventRegistry;
import app.section.pages.exportimport.ExportPagesWizardStage;
import app.section.pages.exportimport.ImportPagesWizardStage;
import app.section.pages.msg.RequestChangePageMsg;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONObject;

public class PageManageView extends StackPane {
	
	/**
	 * Main frame window
	 */
	private MainStage ref;
	
	/**
	 * Info view with current page settings
	 */
	private PageInfoView refInfoView;
	
	/**
	 * Optional second info view, set through connectPlugAndPlayView; it stays null until then, and
	 * updateVisuals skips it while null.
	 */
	private PageInfoPlugAndPlayActionsView refPlugAndPlayView;
	
	/**
	 * Visual representation of the button field
	 */
	private PageButtonFieldView buttonField;
	
	/**
	 * Wrapper for the title above the button field
	 */
	private HBox pageSelectionTitleHbox;
	
	private ComboBox<String> cbPageOrientation;
	
	/**
	 * Visual page selector
	 */
	private PageManagerSelectorView pageSelector;
	
	/**
	 * True while a page swap is in progress
	 * Prevents settings changes from being applied to the page during the swap
	 */
	private AtomicBoolean isSwappingPage = new AtomicBoolean(false);
	
	/**
	 * True while the page settings are being loaded
	 */
	private AtomicBoolean isLoadingPageSettings = new AtomicBoolean(false);
	
	/**
	 * Raised for the whole of updateVisuals; onSaveGraphicsUpgradeSettingsMessage checks it and
	 * does not save the page when the message arrives during a redraw.
	 */
	private AtomicBoolean isUpdatingVisuals = new AtomicBoolean(false);
	
	/**
	 * Reference to the current upgrade which is in use
	 */
	private BaseUpgradeModel currentUpgrade;
	
	/**
	 * The page being edited, which every settings callback writes into. It stays null until
	 * loadPage first finds a page, and loadPage keeps the previous page when a requested path is
	 * unknown.
	 */
	private TemplatePage currentPage;
	
	/**
	 * Create new page management view
	 * @param ref reference to the main frame
	 * @param buttonField reference to button field to keep state in sync
	 */
	public PageManageView (MainStage ref, PageButtonFieldView buttonField) {
		this.ref = ref;
		this.buttonField = buttonField;

		// allow events to be received
		PubSub.get().register(this);
		
		// createVisuals builds pageSelector, so it must run before initPageManager, which calls
		// pageSelector.pageExist.
		createVisuals();
		
		// set the page to the correct path
		Platform.runLater(new Runnable() {
			public void run() {
				// Deferred with runLater, so the first page is chosen only after the constructor
				// and the rest of the current FX event have finished.
				initPageManager();
			}
		});
	}
	
	/**
	 * Removes the bus registration made in the constructor; without this call the view keeps being
	 * registered after it is discarded.
	 */
	public void unload() {
		PubSub.get().unregister(this);
	}

	/**
	 * Initializes the page managers
	 */
	private void initPageManager() {
		// Start page in priority order: the page last edited (ref.currentSelectedPageToEdit,
		// written by loadPage), then the default page from preferences if the selector still knows
		// it, then the base template.
		String defaultPage = Pref.get().getDefaultPage();
	
		if (ref.currentSelectedPageToEdit.trim().isEmpty() == false) {
			// load again the last known page
			ref.setPageByPath(ref.currentSelectedPageToEdit);
			
		} else if (pageSelector.pageExist(defaultPage) == true) {
			ref.setPageByPath(defaultPage);
			
		} else { 
			// fall back to the main page
			ref.setPageByPath(Api.BASE_TEMPLATE_PATH);
		}
	}

	
	
	/**
	 * Create the visuals
	 */
	private void createVisuals() {
		// Before the first layout the region width is normally 0 and getWidthNonButtonField always
		// returns 0.0, so size is 0 - 0 = 0 and Math.max turns it into 950.
		int size = (int) (getWidth()-getWidthNonButtonField());
		size = Math.max(950, size);
		setPrefWidth(size);
		
		VBox pageControls = new VBox();
		
		pageSelectionTitleHbox = new HBox();
		
		// create visual page selector
		pageSelector = new PageManagerSelectorView(new PageManagerSelectorView.PageManagerListener() {
			
			@Override
			public void onDeleteClicked() {
				// The base template is matched with endsWith, so any path ending in
				// BASE_TEMPLATE_PATH is refused here and gets an error popup instead of the delete
				// question.
				if (pageSelector.getCurrentPagePath().endsWith(Api.BASE_TEMPLATE_PATH) == false) {					
					askToDeletePage(pageSelector.getCurrentPagePath());
					
				} else {
					// cannot delete the default page
					TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_cannot_remove_default_page"));
				}		
			}

			@Override
			public void onAddClicked() {
				double startWinX = MainStage.ref.getX();
				double startWinY = MainStage.ref.getY();
				
				PageSelectorAddStage stage = new PageSelectorAddStage(300,450,new PageSelectorAddStage.OnCreateRequestResult() {
					
					@Override
					public void onRequestPageSuccess(String name, String parentPath) {
						// The file is the pages dir + parent path + separator + name + ".tml";
						// when that file already exists the request is refused rather than
						// overwriting the page.
						File newPage = new File(Api.getPagesDir() + parentPath + File.separator + name + ".tml");
						
						if (newPage.exists() == false) {
							TemplatePage page = PageManager.get().createPage(name, newPage);
							// The new page is reloaded in PageManager first so that
							// loadNewPageByPath can find it and make it the current page.
							PageManager.get().reloadPage(page.getPath());
							loadNewPageByPath(page.getPath());
							
							// Checked after the page already exists, so the pro warning for
							// unlimited pages only informs; the new page is kept either way.
							if (pageSelector.getPageCount () > 2) {
								UpgradePopup.showWarning(3, ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForUnlimitedPages()).setDetailedMessage(Messages.getString("ProUpgrade.msg_multiple_pages_needs_pro")), false, false);
							}
							
						} else {
							TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_page_name_already_in_use"));
						}
					}
					
					@Override
					public void onRequestFolderSuccess(String name, String parentPath) {
						File newFolder = new File(Api.getPagesDir() + parentPath + File.separator + name);
						// mkdirs also creates missing parent folders; PageManager.load afterwards
						// lets the new folder show up in the page list.
						newFolder.mkdirs();
						PageManager.get().load();
					}
					
					@Override
					public void onCancel() {
						
					}
				});
				
				// The add stage is placed at a fixed offset from the main window's top-left
				// corner; the manage menu and the other stages use the same scheme.
				stage.setX(startWinX+242);
				stage.setY(startWinY+138);
				stage.initOwner(MainStage.ref);
				stage.show(); 
			}

			@Override
			public void onPageSelected(String page, String pagePath) {
				// The first argument is used as the path to load; a null first argument is
				// ignored.
				if (page != null) {
					loadNewPageByPath(page);
				}
			}

			@Override
			public void onManageClicked() {
				// create manage menu
				ContextMenu menu = createManageMenu();
				// show at the right location
				menu.show(PageManageView.this.ref, MainStage.ref.getX() + 442, MainStage.ref.getY() + 138);
			}

			@Override
			public void onRatioChanged(double ratioYtoX) {
				// save into preferences
				Pref.get().setPreviewRatio(ratioYtoX);
				
				if (buttonField != null) {	
					buttonField.updateVisuals(ratioYtoX, currentPage);
				}
			}

		}, 42, new PageSettingsView.PageSettingsListener() {

			@Override
			public void onSwitchGrowButtons(boolean isOn) {
				// Skipped while a page swap runs, because the selector then fills its controls
				// from the new page and these callbacks would write the new page's values back
				// into it mid-swap.
				if (isSwappingPage() == false) {
					currentPage.setMaximizeButtons(isOn);
					
					// maximizing buttons turns grouping off
					if (isOn == true) {
						currentPage.setShouldGroupButtons(false);
					}
					
					// Saved before notifying, so connections asked for a full update see the new
					// flags, and the preview is redrawn after that.
					currentPage.save();
					
					MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
					updateVisuals(false);
					
					// we need to reload this page, since settings have changed
					PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();
				}
			}

			@Override
			public void onSwitchGroupButtons(boolean isOn) {
				if (isSwappingPage() == false) {
					currentPage.setShouldGroupButtons(isOn);
					
					// grouping buttons turns maximizing off
					if (isOn == true) {
						currentPage.setMaximizeButtons(false);
					}
					
					currentPage.save();
					MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
					updateVisuals(false);
					
					// we need to reload this page, since settings have changed
					PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();
				}
			}

			@Override
			public void onResize(int width, int height) {		
				System.out.println("Resize [width] "+width + " [height] "+height);
				// Only the selector's height setting follows a resize; the page itself is not
				// changed.
				pageSelector.updateHeightSettingsStage(height);	
			}

			@Override
			public void onGuChange(String oldValue, String newValue, VBox optionsContainer,
					ScrollPane graphicUpgradeScrollContainer) {
				if (isSwappingPage() == false) {
					// A model id unknown to UpgradeApi yields null, which clears the option
					// controls and stores id -1 with empty data on the page.
					BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
					
					// Set before the save message below is posted, because
					// onSaveGraphicsUpgradeSettingsMessage reads currentUpgrade to build the page
					// data.
					setGraphicsUpgrade(model);
					
					if (model != null) {
						model.clearSettings();
						// The 2 here is the same type value that
						// onSaveGraphicsUpgradeSettingsMessage requires before it stores upgrade
						// data on the page.
						model.createSettingsVisuals(optionsContainer, 2, MainStage.ref);
						currentPage.setGraphicsUpgradeId(model.getId());

						// only visible when page settings are visible
						if (graphicUpgradeScrollContainer.isVisible() == true) {
							// The upgrade warning is shown only when the graphics upgrade scroll
							// container is visible.
							UpgradePopup.showWarning(2, model.getUpgradeWarningInfo(), false, false);											
						}
						
					} else {
						optionsContainer.getChildren().clear();
						currentPage.setGraphicsUpgradeId(-1);
						currentPage.setGraphicsUpgradeData("");
					}
					
					// save the graphics upgrade settings
					PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(2));
					
					updateVisuals(false);					

					if (isSwappingPage() == false) {						
						currentPage.save();
					}
									
					// send the new graphics upgrade of the page to the devices
					DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
					updateThread.setPagePath(currentPage.getPath());

					JSONObject changeObject = new JSONObject();
					changeObject.put("type", "updatePageGU");
					
					changeObject.put("btnX", -1);
					changeObject.put("btnY", -1);
					
					changeObject.put("pageTitle", currentPage.getTitle());
					changeObject.put("guid", currentPage.getGraphicsUpgradeId());
					changeObject.put("gudata", currentPage.getGraphicsUpgradeData());
										
					updateThread.addPackage(changeObject);
					updateThread.start();				
				}
			}

			@Override
			public void onGridRowsChanged(int oldValue, int newValue, ValueSpinner gridWidthControl,
					ValueSpinner gridHeightControl) {
				if (isSwappingPage() == true) {
					return;
				}
				
				// any size other than 4x2 requires pro
				if ((int)gridWidthControl.getValue() != 4 || newValue != 2) {
					UpgradePopup.showWarning(3, 
							ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForBiggerGridSizes())
							.setDetailedMessage(Messages.getString("ProUpgrade.msg_change_grid_size_needs_pro")),
							false, false);
				}
				
				// Slot limit of 110; e.g. 10 columns with 11 rows gives 110 and is accepted, while
				// 12 rows gives 120 and the height spinner is set back to the old value.
				int total = newValue * (int)gridWidthControl.getValue();
				int oldTotal = oldValue * (int)gridWidthControl.getValue();
				
				if (total > 110) {
					// too many slots, change back
					gridHeightControl.setValue(oldValue);	
					
				} else if (oldTotal <= 110) {
					currentPage.setRows(newValue);
					currentPage.save();
					
					updateVisuals(false);
					
					MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
					PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();
				}	
			}

			@Override
			public void onGridColumnsChanged(int oldValue, int newValue, ValueSpinner gridWidthControl,
					ValueSpinner gridHeightControl) {
				if (isSwappingPage() == true) {
					return;
				}
				
				// any size other than 4x2 requires pro
				if ((int)gridHeightControl.getValue() != 2 || newValue != 4) {
					UpgradePopup.showWarning(3,
							ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForBiggerGridSizes())
							.setDetailedMessage(Messages.getString("ProUpgrade.msg_change_grid_size_needs_pro")),
							false, false);
				}
				
				int total = newValue * (int)gridHeightControl.getValue();
				int oldTotal = oldValue * (int)gridHeightControl.getValue();
				
				if (total > 110) {
					// too many slots, change back
					gridWidthControl.setValue(oldValue);	
					
				} else if (oldTotal <= 110) {
					
					currentPage.setColumns(newValue);
					currentPage.save();
					
					updateVisuals(false);
					
					MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
				}					
			}			

			@Override
			public void onBackgroundColorChanged(Color value) {
				if (isSwappingPage() == false) {
					// Unlike the grid callbacks, the colour is stored only when showWarning
					// returns RESULT_CONTINUE; otherwise the page keeps its colour.
					int upgradeResult = UpgradePopup.showWarning(2, 
							ProUpgradeModel.getProUpgradeWarningInfo(ProUpgradeModel.getOptionIdForChangeBackgroundColor())
							.setDetailedMessage(Messages.getString("ProUpgrade.msg_page_background_color_needs_pro")),
							false, false);
					
					if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {						
						
						currentPage.setBackgroundColor(ColorUtil.convertFromJavaFXColor(value));
						currentPage.save();
						updateVisuals(false);
						
						MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
					}
				}
			}	

			@Override
			public void onBackgroundImageFileRemoved() {
		        // delete old file to save disk space			
				String test = Api.getIconsDir();
				
				// sanity check: only delete files inside the icons dir
				if (currentPage.getImagePath().contains(test) == true && currentPage.getImagePath().length() > test.length()+3) {
					File backgroundFile = new File(currentPage.getImagePath());
					if (backgroundFile.exists() == true) {
						backgroundFile.delete();
					}
				}	
					
				// The page is cleared and saved whether or not a file was deleted; this callback
				// does not check isSwappingPage.
				currentPage.setBackgroundImage("");
				currentPage.save();
				
				MultiConnectionManager.get().updatePageBackground(currentPage);
				
				updateVisuals(false);
			}

			@Override
			public void onBackgroundImageFileChanged(File chosenFile) {
				// save chosen location
				Pref.get().setLastPathBackground(chosenFile.getParent());										
				// setBackgroundImage deletes the previous image and copies the new one into the
				// icons dir before devices are sent the new background.
				setBackgroundImage(chosenFile.getAbsolutePath());

				MultiConnectionManager.get().updatePageBackground(currentPage);
				
				// update visuals (so user sees changes)
				updateVisuals(false);
			}

			@Override
			public void onAutoNavTypeChanged(String oldValue, String newValue, ComboBox<String> control) {
				if (isSwappingPage() == false) {
					// Only when setActivationByName returns true is the page saved, reloaded and
					// pushed to navigation.
					if (currentPage.setActivationByName(newValue) == true) {
						currentPage.save();
						
						PageManager.get().reloadPage(currentPage.getPath());
						
						// update our page pointer, since we have a new page instance from page manager after reloading
						currentPage = PageManager.get().getPage(currentPage.getPath());
						
						if (refInfoView != null) {
							refInfoView.setCurrentPage(currentPage);
						}
						
						if (pageSelector != null) {
							pageSelector.setCurrentPage(currentPage);
						}
						
						boolean success = PageManager.get().updateNavigationSettingsFromPage(currentPage);
						
						// When the navigation settings cannot be applied the combo shows the none
						// entry; the activation already saved on the page is not reverted here.
						if (success == false) {
							// make sure none is visible
							control.setValue(Messages.getString("MainStage.page_navigation_none"));
						}
					}
				}
			}

			@Override
			public void onAutoNavPageDisablePageNavForPage(boolean state) {
				// Not guarded by isSwappingPage, so it updates PageManager's blocking list and
				// saves the page even during a swap.
				if (state == true) {
					PageManager.get().addPageToBlockingPages(currentPage.getPath());
				} else {
					PageManager.get().removePageFromBlockingPages(currentPage.getPath());
				}
				
				currentPage.setShouldBlockPageNavigation(state);
				currentPage.save();
			}

			@Override
			public void onAutoNavPageActivationTokenPasted(String text) {
				if (isSwappingPage() == false) {
					currentPage.setActivationToken(text);
					PageManager.get().updateNavigationSettingsFromPage(currentPage);
					currentPage.save();
				}
			}

			@Override
			public void onAutoNavPageActivationTokenChanged(String oldValue, String newValue) {
				// Applied only when the text changed ignoring case, the old text is not empty, and
				// the old text equals the stored token or no token is stored; e.g. old "abc", new
				// "abcd", stored "abc" stores "abcd".
				if (oldValue.equalsIgnoreCase(newValue) == false) {					
					if (Tools.isNullOrEmpty(oldValue) == false) {
						if (oldValue.equalsIgnoreCase(currentPage.getActivationToken()) == true || currentPage.getActivationToken().isEmpty() == true) {
							if (isSwappingPage() == false) {
								currentPage.setActivationToken(newValue);
								PageManager.get().updateNavigationSettingsFromPage(currentPage);
								currentPage.save();
							}
						}
					}
				}
			}

			@Override
			public void onPageLayoutChange(IntStringPair oldValue, IntStringPair newValue) {
				// Only a change of key counts; the page is saved but neither redrawn nor sent to
				// devices.
				if (oldValue.getKey() != newValue.getKey()) {
					if (isSwappingPage() == false) {
						currentPage.setPageLayoutType(newValue.getKey());
						currentPage.save();
					}
				}
			}

			@Override
			public void onButtonMarginsChanged(int oldValue, int value, ValueSpinner control) {
				if (isSwappingPage() == true) {
					return;
				}
				
				// convert from our shown scaling to real scaling
				double unscaledValue = value/control.getScalingValue();
				currentPage.setButtonMargin(unscaledValue);
				
				currentPage.save();
				MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
				
				updateVisuals(false);
				PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();
			}

			@Override
			public void onBorderMarginsChanged(int oldValue, int value) {
				if (isSwappingPage() == true) {
					return;
				}
				
				// Unlike the button margin, the field margin is stored exactly as shown in the
				// control.
				currentPage.setFieldMargin(value);
				
				currentPage.save();
				MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
				
				updateVisuals(false);
				PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();
			}

			
		}, this);
		
		// add page selector
		pageSelectionTitleHbox.getChildren().add(pageSelector);
		pageControls.getChildren().add(pageSelectionTitleHbox);

		HBox.setMargin(pageSelector, new Insets(26, 0, 0, 30));
		
		// Extra top space while the free message shows; updateVisuals sets this margin again, to
		// 30 or 0, on every redraw.
		if (ref.isFreeMessageShowing() == true) {
			VBox.setMargin(pageSelectionTitleHbox, new Insets(30,0,0,0));
		}
		
		// adds everything useful
		getChildren().add(pageControls);
	
		// always align in top left
		setAlignment(Pos.TOP_LEFT);
	}
	
	/**
	 * Switches to a new page by loading it
	 * @param newPagePath the path of the new page
	 */
	public void loadNewPageByPath(String newPagePath) {
		// Raised before the selector gets the new path, because the settings callbacks above
		// return early while it is set; it is lowered only after the page is loaded and redrawn.
		isSwappingPage.set(true);
		TimeLineManager.getInstance().stopAll();
				
		pageSelector.setPagePath(newPagePath);
		loadPage(newPagePath);
		updateVisuals(false);
		
		isSwappingPage.set(false);
	}
	
	/**
	 * Always 0.0, so the width in createVisuals depends only on getWidth and the 950 minimum.
	 */
	private double getWidthNonButtonField() {
		return 0.0;
	}
	
	/**
	 * Loads a new page into the input field
	 * @param pagePath the path of the page to load
	 */
	private void loadPage(String pagePath) {
		TemplatePage pageToLoad = PageManager.get().getPage(pagePath);
	
		// An unknown path is logged and currentPage stays the previous page; the views are still
		// refreshed with it and currentSelectedPageToEdit still takes the requested path.
		if (pageToLoad == null) {
			Logger.get().logError("Pages", "Tried loading a non-existing page: "+pagePath);
		
		} else {
			currentPage = pageToLoad;
		}
		
		if (refInfoView != null) {
			refInfoView.setCurrentPage(currentPage);
		}
		
		if (pageSelector != null) {
			pageSelector.setCurrentPage(currentPage);
		}
	
		// Kept on the main stage so that a newly built PageManageView reopens this page in
		// initPageManager.
		ref.currentSelectedPageToEdit = pagePath;
		
		PageManager.get().navigateToCurrentEditingPageIfOptionIsOn();
	}
	
	/**
	 * Creates the page management menu
	 * @return the created ContextMenu/Popup
	 */
	private ContextMenu createManageMenu() 
	{
		// The menu is rebuilt on every Manage click, so its check marks reflect the current page,
		// preferences and saved devices at the moment it opens.
		ContextMenu popup = new ContextMenu();

		/*
		 * Item: Set as default page
		 */
		{			
			Menu defaultSettingsPageMenu = new Menu(Messages.getString("DefaultPage.main_menu_title"));
			popup.getItems().add(defaultSettingsPageMenu);
			
			CheckMenuItem makeDefaultPage = new CheckMenuItem();
			makeDefaultPage.setText(Messages.getString("MainFrame.MenuItem_set_as_default_page"));
			makeDefaultPage.setOnAction(new EventHandler<ActionEvent>() {
			    @Override public void handle(ActionEvent e) {
					// Unchecking resets the global default to the base template rather than
					// leaving it empty.
					if (makeDefaultPage.isSelected() == true) {
						Pref.get().setDefaultPage(currentPage.getPath());					
					} else {
						Pref.get().setDefaultPage(Api.BASE_TEMPLATE_PATH);
					}
			    }
			});
			// Checked when the stored default equals the current page path, ignoring case.
			makeDefaultPage.setSelected(Pref.get().getDefaultPage().equalsIgnoreCase(currentPage.getPath()) == true);
			defaultSettingsPageMenu.getItems().add(makeDefaultPage);		
		
			// now get all devices which are saved and allow the setting of a device specific default page
			ArrayList<ConnectionDefaultPage> items = MultiConnectionManager.get().getConnectionDefaultPages();
			
			if (items.size() > 0) {
				defaultSettingsPageMenu.getItems().add(new SeparatorMenuItem());
				
				for (ConnectionDefaultPage item : items) {
					System.err.println("Type? "+item.getType());
					
					// Entries with a null or blank id are left out of the menu.
					if (item.getId() != null && item.getId().isBlank() == false) {
						CheckMenuItem deviceSpecificDefaultPageMenuItem = new CheckMenuItem();
						deviceSpecificDefaultPageMenuItem.setText(item.getMenuText());
						
						deviceSpecificDefaultPageMenuItem.setOnAction(new EventHandler<ActionEvent>() {
						    @Override public void handle(ActionEvent e) {
								// Unchecking stores an empty page for this device;
								// saveDefaultPages persists the whole list after every toggle.
								if (deviceSpecificDefaultPageMenuItem.isSelected() == true) {
									item.setSelectedPage(currentPage.getPath());					
								} else {
									item.setSelectedPage("");
								}
								MultiConnectionManager.get().saveDefaultPages();
						    }
						});
						deviceSpecificDefaultPageMenuItem.setSelected(MultiConnectionManager.get().getDefaultPageForInstanceOrDevice(item.getId()).equalsIgnoreCase(currentPage.getPath()) == true);
						defaultSettingsPageMenu.getItems().add(deviceSpecificDefaultPageMenuItem);
					}
				}	
			}
		}
		
		popup.getItems().add(new SeparatorMenuItem());
		
		/*
		 * Item: Move page
		 */
		{
			MenuItem movePage = new MenuItem();
			movePage.setText(Messages.getString("MainFrame.MenuItem_move_page"));
			movePage.setOnAction(new EventHandler<ActionEvent>() {
			    @Override public void handle(ActionEvent e) {
			    	// The base template cannot be moved; the check uses currentPage here, while
			    	// rename and delete use the selector's path.
			    	if (currentPage.getPath().endsWith(Api.BASE_TEMPLATE_PATH) == false) {
								    		
						double startWinX = MainStage.ref.getX();
						double startWinY = MainStage.ref.getY();
						
						PageSelectorMovePageStage stage = new PageSelectorMovePageStage(300,400,new PageSelectorMovePageStage.OnMoveRequestResult() {
							
							@Override
							public void onMoveFolderSelected(String parentPath) {
								String oldPath = currentPage.getPath();
								
								// abort if the page is already in the selected folder
								if (oldPath.equalsIgnoreCase(parentPath+File.separator+Tools.PagePathToPageTitle(oldPath)+".tml")) {
									Logger.get().logError("Pages", "Moving a page to same location does not make sense. Action aborted.");
									
								} else {
									// move page 
									currentPage.moveToFolder(parentPath);

									// get path with update
									String newPath = currentPage.getPath();

									// update all references to the moved page
									if (oldPath.equalsIgnoreCase(newPath) == false) {
										PageManager.get().changePagePathReference(oldPath, newPath);
										PageManager.get().load();

										if (newPath != null && newPath.isEmpty() == false) {
											// load page again
											loadNewPageByPath(newPath);
										}
										
										// update current selection visuals for new page
										updateVisuals(true);										
									}
								}
							}
							
							@Override
							public void onCancel() {
								
							}
						});
						
						stage.setX(startWinX+330);
						stage.setY(startWinY+138);
						stage.initOwner(MainStage.ref);
						stage.show();						        			        		

					} else {
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("message.cannot_move_main_page"));
					}	
			    }
			});
			popup.getItems().add(movePage);
		}
		
		/*
		 * Item: Duplicate page
		 */
		{
			MenuItem itemDuplicatePage = new MenuItem();
			itemDuplicatePage.setText(Messages.getString("MainFrame.MenuItem_duplicate_page"));
			itemDuplicatePage.setOnAction(new EventHandler<ActionEvent>() {
			    @Override public void handle(ActionEvent e) {
			    	showDuplicatePagePopup();
			    }
			});
			popup.getItems().add(itemDuplicatePage);
		}
		
		
		/*
		 * Item: Rename Page
		 */
		{
			MenuItem itemRenamePage = new MenuItem();
			itemRenamePage.setText(Messages.getString("MainFrame.MenuItem_rename_page"));
			itemRenamePage.setOnAction(new EventHandler<ActionEvent>() {
			    @Override public void handle(ActionEvent e) {
			    	if (pageSelector.getCurrentPagePath().endsWith(Api.BASE_TEMPLATE_PATH) == false) {
			    		TemplatePage selectedPage = PageManager.get().getPage(pageSelector.getCurrentPagePath());
			    		if (selectedPage != null) {
			    			// askToRename reports the new path through its callback; the reload is
			    			// posted with runLater so it runs on the FX thread whichever thread
			    			// calls back.
			    			selectedPage.askToRename(pageSelector.getCurrentPagePath(), (result) -> {
	    						Platform.runLater(() -> {
		    						// load page again from the updated location (reload ui, currentpage)
		    						loadNewPageByPath(result);
	    						});
	    					});
		    				
			    		} else {
			    			// page does not exist
				    		TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Pages.msg.page_cannot_be_renamed_because_it_does_not_exist"));
			    		}
			    			
			    	} else {
			    		// cannot rename the default page
				    	TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_cannot_rename_default_page"));
			    	}
			    }
			});
			popup.getItems().add(itemRenamePage);
		}
		
		popup.getItems().add(new SeparatorMenuItem());
		
		/*
		 * Item: Delete folder
		 */
		{
			MenuItem itemDeleteFolder = new MenuItem();
			itemDeleteFolder.setText(Messages.getString("MainFrame.MenuItem_delete_folder"));
			itemDeleteFolder.setOnAction(new EventHandler<ActionEvent>() {
			    @Override public void handle(ActionEvent e) {
								    		
					double startWinX = MainStage.ref.getX();
					double startWinY = MainStage.ref.getY();
					
					PageSelectorRemoveFolderStage stage = new PageSelectorRemoveFolderStage(300,400,new PageSelectorRemoveFolderStage.OnDeleteFolderResult() {
						
						@Override
						public void onFolderSelected(String parentPath) {
							// try to remove the selected folder
							boolean isDelete = PageManager.get().tryRemoveFolder(parentPath);
							
							// A false result from tryRemoveFolder is reported to the user as the
							// folder not being empty.
							if (isDelete == true) {
								// success!
								TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("msg.folder_is_removed"));					
								
							} else {
								// this directory contains something inside
								TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("msg.folder_isnot_removed_is_not_empty"));
							}
						}
						
						
						@Override
						public void onCancel() {
							
						}
					});
					
					stage.setX(startWinX+330);
					stage.setY(startWinY+138);
					stage.initOwner(MainStage.ref);
					stage.show();			    
				    
			    }
			});
			popup.getItems().add(itemDeleteFolder);
		}
		
		popup.getItems().add(new SeparatorMenuItem());
		
		/*
		 * Item: Export page
		 */
		{
			MenuItem itemExportPage = new MenuItem();
			itemExportPage.setText(Messages.getString("MainFrame.MenuItem_export_page")+"...");
			itemExportPage.setOnAction(new EventHandler<ActionEvent>() {
			    @Override public void handle(ActionEvent e) {
			    									        			    	
			    	// create the work flow now!
					double startWinX = MainStage.ref.getX();
					double startWinY = MainStage.ref.getY();
					
					// Export starts from the selector's current path; the wizard handles the rest.
					ExportPagesWizardStage stage = new ExportPagesWizardStage(pageSelector.getCurrentPagePath());	
					stage.setX(startWinX+330);
					stage.setY(startWinY+138);
					stage.initOwner(MainStage.ref);
					stage.show();			
					
			    }
			});
			popup.getItems().add(itemExportPage);
		}
		
		/*
		 * Item: Import Page
		 */
		{
			MenuItem menuItemImportPage = new MenuItem();
			menuItemImportPage.setText(Messages.getString("MainFrame.MenuItem_import_page")+"...");
			menuItemImportPage.setOnAction(new EventHandler<ActionEvent>() {
			    @Override public void handle(ActionEvent e) {
			    	
	                showImportDialog();
			    									        			    	
			    }
			});
			popup.getItems().add(menuItemImportPage);
		}
		
		popup.getItems().add(new SeparatorMenuItem());

		return popup;
	}
	
	
	/**
	 * Asks for a name and duplicates the current page under it
	 */
	protected void showDuplicatePagePopup() {
		// cleanName is the last path segment without separator and ".tml", with "(main)" turned
		// into "MainPage"; e.g. a path ending in separator + "Chess.tml" gives "Chess" and the
		// proposal "Copy of Chess".
		String pagePath = pageSelector.getCurrentPagePath();
  	
		int loc = pagePath.lastIndexOf(File.separator);
		String cleanName = pagePath.substring(loc).replace(File.separator, "").replace("(main)", "MainPage").replace(".tml", "");
		
		TextInputDialog nameQuestion = new TextInputDialog("Copy of "+cleanName);		  
		nameQuestion.initStyle(StageStyle.UNDECORATED);
		nameQuestion.setContentText(Messages.getString("MainFrame.Message_state_new_name_of_page"));
		nameQuestion.setHeaderText(Messages.getString("MainFrame.Message_Input_specify_name_for_page"));
		nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
		
		nameQuestion.getDialogPane().setPrefWidth(500);
		nameQuestion.getDialogPane().setMinWidth(500);
		nameQuestion.getDialogPane().setMaxWidth(500);
		
    	// Characters not allowed in file names are blocked while typing, since the name becomes
    	// part of the new page's file path.
    	nameQuestion.getEditor().addEventFilter(KeyEvent.KEY_TYPED, typed -> filterRestrictedChars(typed));
		
		Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
		stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
		
		// The dialog window is placed where Tools.getStartLocation puts a 500 by 200 box relative
		// to the main stage.
		Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
		stage.setX(pos.x);
		stage.setY(pos.y);

		// showAndWait blocks until the dialog closes; on cancel the result is empty and nothing
		// happens.
		Optional<String> result = nameQuestion.showAndWait();
		result.ifPresent(name -> {
			// Blank names and names containing "(main)" are refused before any file work starts.
			if (name.trim().isEmpty() == true) {
				
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_you_need_to_specify_name_for_duplicate"));		
				
			} else if (name.contains("(main)")) {
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_duplicate_page_name_cannot_contain_main"));
				
			} else {
				
				// perform duplicate action (on thread)
				PubSub.get().post(new ShowBusyScreenMsg("Duplicating Page..."));
				
				// File work runs on a plain thread while the busy screen shows; every path out of
				// it hides the busy screen again through runLater.
				Thread t = new Thread(() -> {
					// first make name
					String newPath = pagePath.substring(0, loc) + File.separator + name + ".tml";
					
					// check if the name is used already!
					File newPage = new File(Api.getPagesDir()+newPath);
					File oldPageFile = new File(Api.getPagesDir()+pagePath);
					
					// For the main page cleanName is "MainPage", which never occurs in the path,
					// so the path is rebuilt by replacing "(main)" with the new name.
					if (pagePath.contains("(main)")) {
						newPath = pagePath.replace("(main)", name);
						newPage = new File(Api.getPagesDir()+newPath);
					}
					
					// An existing target file stops the duplicate, so no page is overwritten.
					if (newPage.exists() == false) {
					
						// create page from the old page
						TemplatePage tmpPage = new TemplatePage();
						int resultVal = tmpPage.loadFromFile(oldPageFile.getPath());
						
						// A loadFromFile result of 1 is taken as success; the copy gets the new
						// title and path before its images are recreated and it is saved.
						if (resultVal == 1) {
							tmpPage.setTitle(name);
							tmpPage.setPath(newPath);

							// re-export all raw images
							tmpPage.recreateAllImages();
							// save changes
							tmpPage.save();
						} else {
							Logger.get().logError("Pages", "Could not load page to duplicate: "+pagePath);
						}
						
						// reload all pages
						PageManager.get().load();
						
						// Copied into a final local because newPath is reassigned above and the
						// lambda needs an effectively final value.
						String newPathFinal = newPath;
						Platform.runLater(() -> {		
			    			// load new page and hide busy
			    			if (resultVal == 1) {
			    				loadNewPageByPath(newPathFinal);
			    			}
							PubSub.get().post(new HideBusyScreenMsg());
						});							
					
					} else {
		    			Platform.runLater(() -> {
		    				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("MainFrame.Message_could_not_duplicate_page_new_name_exists"));
		    				PubSub.get().post(new HideBusyScreenMsg());		    				
		    			});	    			
					}
				});
				t.start();
			}
		});
	}
	
	/**
	 * Update the visual components by loading all together from the model
	 * @param keepButtons passed on to the info view update
	 */
	public void updateVisuals(boolean keepButtons) {
		// Nothing to draw before the first page has been loaded.
		if (currentPage == null) {
			return;
		}
	
		isUpdatingVisuals.set(true);
		
		// set space for free message
		if (ref.isFreeMessageShowing() == true) {
			VBox.setMargin(pageSelectionTitleHbox, new Insets(30,0,0,0));
		} else {
			VBox.setMargin(pageSelectionTitleHbox, new Insets(0,0,0,0));
		}
		
		currentPage.getOrientation();

		// The button field always gets the selector's current preview ratio, so page changes and
		// ratio changes are drawn the same way.
		buttonField.updateVisuals(pageSelector.getPreviewRatio(), currentPage);
		
		if (refInfoView != null) {
			refInfoView.updateVisuals(keepButtons);	
		}
		
		if (refPlugAndPlayView != null) {
			refPlugAndPlayView.updateVisuals();
		}
		
		
		isUpdatingVisuals.set(false);
	}
	
	/**
	 * Asks the user to confirm and deletes the page on confirmation
	 * @param pagePath the path of the page to delete
	 */
	protected void askToDeletePage(String pagePath) {
		// The question is modal; only the yes branch does any work.
		new TpPopupYesNo(MainStage.ref, Messages.getString("General_msg_question_title"), 
	    		Messages.getString("MainFrame.Message_sure_to_delete_this_page"),
	    		 () -> { // yes
	     			File newPage = new File(Api.getPagesDir()+pagePath);
  			
	     			// only delete an existing page
	     			if (newPage.exists() == true) {
	     				PubSub.get().post(new ShowBusyScreenMsg("Deleting Page..."));

	     				// On the worker thread the icons of currentPage are removed, references to
	     				// the page are cleared, the file is deleted and the pages are reloaded, in
	     				// that order.
	     				Thread t = new Thread(() -> {
	     					// remove the icons of the current page
	     					currentPage.removeAllIcons();
	     					
	     					removeAllPageReferences(pagePath);
	
	     					newPage.delete();					
	     					
	     					PageManager.get().load();
	     					
	     					String defPage = Pref.get().getDefaultPage();
	     					// Falls back to the base template when no default page is stored.
	     					if (defPage == null || defPage.trim().isEmpty() == true) {
	     						defPage = Api.BASE_TEMPLATE_PATH;
	     					}
	     					final String defaultPage = defPage;
	     					// Switching pages and telling connections about the deleted page
	     					// happen on the FX thread, after the file is gone and the page list
	     					// reloaded.
	     					Platform.runLater(() -> {
		     					loadNewPageByPath(defaultPage);	
		     					
		     					// also update all connections which used it, unassign it
		     					MultiConnectionManager.get().notifyPageIsDeleted(pagePath);
		     					
					    		PubSub.get().post(new HideBusyScreenMsg());
								});
	     				});
	     				t.start();
	     			} else {
	     				// only re-load pages, since it doesn't exist
		     			PageManager.get().load();
	     			}
	     		}, 
	    		() -> { // no	    		    			 
	    		}).showAndWait();

	}
	
	/**
	 * Remove all references to a page
	 * @param oldPagePath the path of the page whose references are removed
	 */
	private void removeAllPageReferences(String oldPagePath) {
		// first remove all page references from pages
		boolean hasChanges = PageManager.get().removePagePathReference(oldPagePath);
		// PageManager is reloaded only when removePagePathReference reports that some page
		// changed.
		if (hasChanges == true) {
			PageManager.get().load();
		}
		
		// An empty new path is passed so references kept by MultiConnectionManager no longer name
		// the old path.
		MultiConnectionManager.get().renameFreePage(oldPagePath, "");
	}
	
	private void showImportDialog() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("MainFrame.open_file_touch_portal_pack_files"));
		// Only .tpz and .tpz2 files are offered.
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter[] {new FileChooser.ExtensionFilter(Messages.getString("MainFrame.open_file_touch_portal_pack_files"), "*.tpz", "*.tpz2")});

		// open last used path
		String lastUsedPath = Pref.get().getLastPathPageImport();
		// The last import folder is used only if it still exists; otherwise the chooser opens at
		// its own default.
		if ((lastUsedPath.isEmpty() == false)) {
			File path = new File(lastUsedPath);
			if (path.exists() == true) {
				// was still available
				fileChooser.setInitialDirectory(path);
			}
		}
		
		File chosenFile = fileChooser.showOpenDialog(ref);
		if (chosenFile != null) {
			// The chosen file's folder is remembered for the next import.
			Pref.get().setLastPathPageImport(chosenFile.getParent());
			
			// create the work flow now!
			double startWinX = MainStage.ref.getX();
			double startWinY = MainStage.ref.getY();
			
			ImportPagesWizardStage stage = new ImportPagesWizardStage(chosenFile, null);	
			stage.setX(startWinX+330);
			stage.setY(startWinY+138);
			stage.initOwner(MainStage.ref);
			stage.show();		        
			
		}
	}
	
	/**
	 * @param newValue the display text of the new orientation
	 */
	public void changePageOrientation(String newValue) {
		if (isSwappingPage() == true) {
			return;
		}
		
		String newVal = newValue;
		// A display text equal to the landscape label, ignoring case, stores 1; any other text
		// stores 2. The change is saved and redrawn but not sent to devices here.
		currentPage.setOrientation(newVal.equalsIgnoreCase(Messages.getString("Page.Landscape_preview")) ? 1 : 2);
		currentPage.save();
		
		updateVisuals(false);
	}
	
	/**
	 * Set a new page
	 * @param pagename the new page to set
	 */
	public void setNewPage(String pagename) {
		// The selector gets the name even when it is null, but only a non-null name loads a page.
		pageSelector.setPagePath(pagename);
		if (pagename != null) {
			loadNewPageByPath(pagename);
		}
	}
		
	public void connectInfoView(PageInfoView infoView) {
		this.refInfoView = infoView;
	}
	
	public void connectPlugAndPlayView(PageInfoPlugAndPlayActionsView view) {
		this.refPlugAndPlayView = view;
	}
	
	public boolean isSwappingPage() {
		return isSwappingPage.get();
	}
	
	public void setIsSwappingPage(boolean isSwappingPage) {
		this.isSwappingPage.set(isSwappingPage);
	}
	
	public boolean isLoadingPageSettings() {
		return isLoadingPageSettings.get();
	}
	
	public void setLoadingPageSettings(boolean isSwappingPage) {
		this.isLoadingPageSettings.set(isSwappingPage);
	}
	
	/**
	 * Change a new page
	 * @param msg the new page to change to
	 */
	@Subscribe public void onNewPageRequested(RequestChangePageMsg msg) {
		// Bus messages switch pages through the same path as a selector click, including the swap
		// guard.
		setNewPage(msg.getPagename());
	}
	
	@Subscribe
	public void onSaveGraphicsUpgradeSettingsMessage(SaveGraphicsUpgradeSettingsMessage msg) {
		if (currentPage == null) {
			System.err.println("Check: currentPage is null");
		}
		
		if (currentUpgrade == null) {
			System.err.println("Check: currentUpgrade is null");

		}
		
		if (currentUpgrade != null && currentUpgrade.getCurrentOption() == null) {
			System.err.println("Check: currentOption is null");
		}
		
		if (msg.getType() != 2) {
			System.err.println("Check: Not fore page");
		}
		
		// Only page messages (type 2) with a current page, a current upgrade and a selected option
		// store the upgrade's JSON on the page; the checks above only print which condition
		// failed.
		if (currentPage != null && currentUpgrade != null && currentUpgrade.getCurrentOption() != null && msg.getType() == 2) {
			currentPage.setGraphicsUpgradeData(currentUpgrade.toJsonString());
			
			startUpdateMobileWithNewGraphicsUpgradeInfo();
			
			buttonField.updateVisuals();
			
			// The data is kept in memory but not saved while a swap or a redraw runs.
			if (isSwappingPage.get() == false && isUpdatingVisuals.get() == false) {
				currentPage.save();
			}
			
		} else if (currentUpgrade == null) {
			// With no upgrade set, devices get a full update and the button field is redrawn
			// without storing data, which clears the previous upgrade from the preview.
			startUpdateMobileWithNewGraphicsUpgradeInfo();
			
			// just clear display!
			buttonField.updateVisuals();
		}
	}
	
	private void startUpdateMobileWithNewGraphicsUpgradeInfo() {
		// Asks every connection for a full update of the current page; it reads
		// currentPage.getPath().
		MultiConnectionManager.get().notifyPageNeedsFullUpdate(currentPage.getPath());
	}

	/**
	 * Updates touch object on page and updates all visuals
	 * @param x x position
	 * @param y y position
	 * @param updatedTouchObject the updated touch object for these coordinates
	 */
	public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
		String editPagepath = currentPage.getPath();
		String remotePagepath = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
		
		boolean isChangeOnActivePage = false;
		
		// need to proceed with automatic systems updates?
		if (remotePagepath != null && remotePagepath.equalsIgnoreCase(editPagepath) == true) {
			isChangeOnActivePage = true;
		} 
			
		// notify all connections which have this page open
		for (MobileConnection connection : MultiConnectionManager.get().getConnections()) {
			// For each connection showing this page, handleDifference gets the stored object at
			// (x, y) before updateTouchObject replaces it, so it compares old with new.
			if (connection.getCurrentPagePath().equalsIgnoreCase(editPagepath) == true) {
				
				// handle states specific changes
				updatedTouchObject.handleDifference(x, y, currentPage.getTouchObject(x, y), currentPage, connection);
				
				updatedTouchObject.resendConnectors(x, y, currentPage, connection);
			}
		}
		
		// update touch object
		currentPage.updateTouchObject(x, y, updatedTouchObject);
		
		// don't forget to save
		currentPage.save();
		
		// update visual displays
		updateVisuals(true);
				
		// re-init automatic systems if the page is open on the main connection
		if (isChangeOnActivePage == true && updatedTouchObject.hasAutomatedSystemsComponents() == true) {
			currentPage.reInitAutomaticSystems();
		}
		
		// make sure these events are known to the event registry
		for (BaseAction event : updatedTouchObject.getEvents()) {
			// Each action that uses the event registry is registered with a location made of this
			// page's path and (x, y), keyed by its action type.
			if (event.usesEventRegistry() == true) {
				// create location
				EventLocation eventLocation = new EventLocation(1);
				eventLocation.setButtonLocation(new GridLocation(x, y));
				eventLocation.setPagePath(currentPage.getPath());

				// register the listener by the action type
				EventRegistry.get().addListener(eventLocation, event.getActionType());			
			}
		}
	}

	public void deselectAll() {
		// Clears the selection on the page model and redraws; the selection is not saved here.
		currentPage.deselectAll();
		updateVisuals(false);
	}

	public void deleteSelectionButtons() {
		// Nothing happens unless the user confirms; buttons are removed one by one through the
		// button field, then the page is saved once, the selection cleared and automatic systems
		// re-initialised.
		if (MessageUtil.showYesNoMessage(Messages.getString("MultiSelect.are_you_sure_to_delete_all_selected_buttons")) == true) {
			for (MultiSelectItem item : currentPage.getSelectedTouchObjects()) {
				GridLocation loc = item.getLocation();
				System.err.println("Deleting "+loc.toString());
				buttonField.removeButton(item.getLocation());
			}
				
			// save the page after removing the buttons
			currentPage.save();
			
			deselectAll();
			// just deselect
			currentPage.deselectAll();
			buttonField.updateVisuals();
			
			currentPage.reInitAutomaticSystems();	
		}
		
	}

	/**
	 * @param model the graphics upgrade now in use, or null for none
	 */
	public void setGraphicsUpgrade(BaseUpgradeModel model) {
		// Stored only; onSaveGraphicsUpgradeSettingsMessage reads it when building the page data.
		currentUpgrade = model;
	}
	
	@Subscribe 
	public void onAddButtonTemplateAtLocationRequestMsg(AddButtonTemplateAtLocationRequestMsg msg) {
		// The button field adds the template at the requested location, then the whole view is
		// redrawn.
		buttonField.addButtonFromTemplate(msg.getTemplate(), msg.getLocation());
		updateVisuals(false);
	}
	
	@Subscribe
	public void onMainConnectedDeviceResolutionUpdateMsg(MainConnectedDeviceResolutionUpdateMsg msg) {
		// Each of the selector and the button field keeps its own preview resolution and only
		// takes the device values where none is set yet.
		if (pageSelector != null) {
			pageSelector.setDevicePreviewResolutionIfUnset(msg.getWidth(), msg.getHeight());
		}
		if (pageSelector != null) {
			buttonField.setDevicePreviewResolutionIfUnset(msg.getWidth(), msg.getHeight());
		}
	}
	
	protected void setBackgroundImage(String filePath) {
        // delete old file to save disk space			
		String test = Api.getIconsDir();
		
		// sanity check: only delete files inside the icons dir
		if (currentPage.getImagePath().contains(test) == true && currentPage.getImagePath().length() > test.length()+3 && filePath.contains(test) == false) {
			File backgroundFile = new File(currentPage.getImagePath());
			if (backgroundFile.exists() == true) {
				backgroundFile.delete();
			}
		}
		
		String fromFile = filePath;
		
		// copy the file into the icons dir if it is not there yet
			if (!fromFile.contains(Api.getIconsDir())) {
				String extension = ".png";
				// The extension is ".jpg" when the path contains ".jpg" in any case, otherwise
				// ".png"; e.g. "photo.JPG" gives "BG_" + current milliseconds + ".jpg".
				if (fromFile.toLowerCase().contains(".jpg")) {
					extension = ".jpg";
				}
			
				String filename = "BG_"+new Date().getTime()+extension;
				
				// copy image to icons dir
				String destinationPath = Api.getIconsDir()+ File.separator+filename;
							
				try {
					
					File bgImageFile = new File(fromFile);
					Image bgImage = new Image(bgImageFile.toURI().toString());
					
					// downscale large images
					if (bgImage.getHeight() > 2000 || bgImage.getWidth() > 2000) {		
						Thumbnails.of(fromFile).size(2000, 2000).toFile(destinationPath);
						
					} else {
						Files.copy(new File(fromFile), new File(destinationPath));
					}	
					
					bgImage = null;
					
				} catch (IOException error) {
					Logger.get().logError("Pages", "Could not copy background image: "+error.getMessage());
					// make empty
					filename = "";
				}
				
				// The page stores the file name only, not the destination path.
				currentPage.setBackgroundImage(filename);
				currentPage.save();
			} else {
				currentPage.setBackgroundImage(new File(fromFile).getName());
				currentPage.save();
			}
	}
	
	// blocks characters that are not allowed in file names
    private static void filterRestrictedChars(KeyEvent event) {
    	// Added as a KEY_TYPED filter, so a consumed event never reaches the text field; the
    	// blocked characters are < > : " / \ | ? *.
    	char inputChar = event.getCharacter().charAt(0);
    	
    	String restrictedChars = "<>:\"/\\|?*";
    	
    	if (restrictedChars.contains(String.valueOf(inputChar))) {
    		event.consume();
    	}
	}

}
