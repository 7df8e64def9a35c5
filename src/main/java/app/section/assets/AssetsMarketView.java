/*
 * Builds a four-tab market view in which selecting a tab tears down whatever the other tabs show
 * and fills one shared scroll pane and row list for the chosen tab. Rows come either from a remote
 * JSON list fetched on a daemon background thread or from the icon-pack folders on disk. Because
 * the scroll pane and list are shared, only one tab holds content at a time, and cleanupTab must
 * release it before another tab takes it. New rows are always swapped in through
 * Platform.runLater. cleanup tears everything down and unregisters the view from PubSub.
 */
package app.section.assets;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.IconPackInfo;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.utils.OSUtils;
import app.utils.PubSub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsMarketView extends BaseMainScreenView {

	/**
	 * One scroll pane moved between tabs; a JavaFX node can have only one parent, so cleanupTab
	 * sets the old tab's content to null before another tab claims it.
	 */
	private ScrollPane scrollContainer;

	/**
	 * Holds the current tab's rows; every load clears it and replaces its whole contents.
	 */
	private VBox assetListContainer;

	private Label title;

	private Tab tabPages;

	private Tab tabPlugins;

	private Tab tabIconpacks;

	private Tab tabInstalledIconpacks;




	/**
	 * REST endpoints for the three remote tabs, each returning a JSON object whose "data" array
	 * lists the assets.
	 */
	private static final String urlRestGetIconpacks = MainJavaFXApp.touchPortalUrl + "/assetsdb/api/iconpacks.php";

	private static final String urlRestGetPages = MainJavaFXApp.touchPortalUrl + "/assetsdb/api/pages.php";

	private static final String urlRestGetPlugins = MainJavaFXApp.touchPortalUrl + "/assetsdb/api/plugins.php";






	public AssetsMarketView() {

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		TabPane assetsPane = new TabPane();

		tabPages = new Tab(Messages.getString("AssetsMarket.tab_title_pages"));
		tabPages.setClosable(false);
		// Selection-changed fires on both selection and deselection, so the isSelected check makes
		// only the newly selected tab load; the other tabs are cleaned first so their rows get
		// cleanup() and the shared pane is freed. Type 1 marks pages for the filters in
		// loadAssets.
		tabPages.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event t) {
				if (tabPages.isSelected()) {
					cleanupTab(tabIconpacks);
					cleanupTab(tabInstalledIconpacks);
					cleanupTab(tabPlugins);
					loadAssets(urlRestGetPages, tabPages, 1);
				}
			}
		});

		tabPlugins = new Tab(Messages.getString("Settings.option.plugin"));
		tabPlugins.setClosable(false);
		tabPlugins.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event t) {
				if (tabPlugins.isSelected()) {
					cleanupTab(tabIconpacks);
					cleanupTab(tabPages);
					cleanupTab(tabInstalledIconpacks);
					// Type 3 marks plugins, which turns on the operating-system filter in
					// loadAssets.
					loadAssets(urlRestGetPlugins, tabPlugins, 3);
				}
			}
		});

		tabIconpacks = new Tab(Messages.getString("AssetsMarket.tab_title_icon_packs"));
		tabIconpacks.setClosable(false);
		tabIconpacks.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event t) {
				if (tabIconpacks.isSelected()) {
					cleanupTab(tabPages);
					cleanupTab(tabInstalledIconpacks);
					cleanupTab(tabPlugins);
					// Type 2 marks icon packs, which shares the ".zip" filter with pages.
					loadAssets(urlRestGetIconpacks, tabIconpacks, 2);
				}
			}
		});

		tabInstalledIconpacks = new Tab(Messages.getString("AssetsMarket.tab_title_installed_icon_packs"));
		tabInstalledIconpacks.setClosable(false);
		tabInstalledIconpacks.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event t) {
				if (tabInstalledIconpacks.isSelected()) {
					cleanupTab(tabPages);
					cleanupTab(tabIconpacks);
					cleanupTab(tabPlugins);
					// The installed tab reads local folders instead of a URL.
					loadInstalledAssets(tabInstalledIconpacks);
				}
			}
		});



		assetListContainer = new VBox();
		scrollContainer = new ScrollPane();
		// Stretches the list to the pane's width so rows never scroll sideways.
		scrollContainer.setFitToWidth(true);
		scrollContainer.setContent(assetListContainer);
		scrollContainer.setStyle("-fx-background: #2a2a2a; -fx-background-radius: 15 15 15 15;\t-fx-border-radius: 15 15 15 15;");
		assetListContainer.setStyle("-fx-background-color: #2a2a2a;-fx-background-radius: 15 15 15 15;\t-fx-border-radius: 15 15 15 15;");


		assetsPane.getTabs().add(tabPages);
		assetsPane.getTabs().add(tabPlugins);
		assetsPane.getTabs().add(tabIconpacks);
		assetsPane.getTabs().add(tabInstalledIconpacks);

		VBox.setVgrow(assetsPane, Priority.ALWAYS);

		assetsPane.getStyleClass().add("AssetsTabPane");
		assetsPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		this.getChildren().add(assetsPane);
		VBox.setMargin(assetsPane, new Insets(26, 20, 20, 20));


	}



/**
 * Reads the info.txt of every subfolder of the icon-pack directory into an IconPackInfo, sorts
 * them and builds one row per pack; plain files in that directory are skipped.
 */
protected void loadInstalledAssets(Tab tab) {

	tab.setContent(scrollContainer);

	ArrayList<IconPackInfo> iconPacksList = new ArrayList<>();
	File rootIconPackFolder = new File(Api.getIconPacksDir());
	for (File iconPackFolder : rootIconPackFolder.listFiles()) {
		if (iconPackFolder.isDirectory()) {
			IconPackInfo iconPackInfo = IconPackInfo.getIconPackInfoFromFile(new File(iconPackFolder.getAbsolutePath() + "/info.txt"));
			iconPacksList.add(iconPackInfo);
		}
	}
	// Order comes from IconPackInfo's own compareTo.
	Collections.sort(iconPacksList);


	ArrayList<InstalledIconPackView> views = new ArrayList<>();
	for (IconPackInfo iconpack : iconPacksList) {

		InstalledIconPackView view = new InstalledIconPackView(iconpack, new InstalledIconPackView.OnActionListener() {

			@Override
			public void onOpen(IconPackInfo iconpack) {
				SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(MainStage.ref, false, iconpack);
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initOwner(MainStage.ref);
				stage.showScreenAware();
			}

			@Override
			public void onDelete() {
				// After a deletion the tab is cleaned and rebuilt from disk on the FX thread, so
				// the removed pack drops out of the list.
				Platform.runLater(() -> {
					cleanupTab(tabInstalledIconpacks);
					loadInstalledAssets(tabInstalledIconpacks);
				});
			}
		});
		views.add(view);
	}

	// The list is swapped in on the FX thread, replacing any rows already shown.
	Platform.runLater(() -> {
		assetListContainer.getChildren().clear();
		assetListContainer.getChildren().addAll(views);
		views.clear();
	});
}


/**
 * Attaches the shared pane to the tab, then starts a download thread whose success callback turns
 * each "data" entry into an AssetModel, tags it with assetType, filters it and swaps the surviving
 * rows into the list; on failure the error code is only logged and the list stays as cleanupTab
 * left it.
 */
private void loadAssets(String url, Tab tab, int assetType) {

	tab.setContent(scrollContainer);

	AssetsDownloadThread downloadThread = new AssetsDownloadThread(url, new AssetsDownloadThread.AssetsDownloadListener() {

		@Override
		public void onAssetsReady(JSONObject object) {
			Logger.get().log("Asset Gallery", "Successful retrieved assets list");
			// A response without a "data" key leaves the list untouched.
			if (object.has("data")) {
				JSONArray assetList = object.getJSONArray("data");
				if (null != assetList) {

					ArrayList<AssetItemView> viewList = new ArrayList<>();

					for (int i = 0; i < assetList.length(); i++) {
						JSONObject assetJson = assetList.getJSONObject(i);
						AssetModel asset = AssetModel.createFromJson(assetJson);
						asset.setAssetType(assetType);

						/*
						 * Only show assets that support the current user's OS (for plugins only!)
						 */
						boolean shouldShow = true;

						// The supported-OS value is matched by substring; for example a plugin
						// listing only "win" and "lin" is hidden on a Mac and shown on Windows.
						if (asset.getAssetType() == 3) {

							if (OSUtils.isWindowsOs() && !asset.getSupportsOS().contains("win")) {
								shouldShow = false;
							}
							if (OSUtils.isMacOs() && !asset.getSupportsOS().contains("mac")) {
								shouldShow = false;
							}
							if (OSUtils.isLinuxOs() && !asset.getSupportsOS().contains("lin")) {
								shouldShow = false;
							}
						}

						/*
						 * Only show icon pack and page assets that do not end in ".zip"
						 */
						if (asset.getAssetType() == 2 || asset.getAssetType() ==1) {
							// For pages and icon packs, any entry whose file URL ends in ".zip" is
							// hidden.
							if (asset.getFileUrl().endsWith(".zip")) {
								shouldShow = false;
							}
						}

						if (shouldShow) {
							AssetItemView view = new AssetItemView(asset);
							viewList.add(view);
						}
					}

					// Scene-graph changes go through runLater so they happen on the FX application
					// thread.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (!tab.isSelected()) {
								for (AssetItemView assetView : viewList) {
									assetView.cleanup();
								}
								viewList.clear();
								return;
							}
							assetListContainer.getChildren().clear();
							for (AssetItemView assetView : viewList) {
								assetListContainer.getChildren().add(assetView);
							}
							viewList.clear();
						}
					});
				}
			}
		}

		@Override
		public void onAssetsFailed(int errorCode) {
			Logger.get().logError("Asset Gallery", "Failed retrieving assets list, error code: " + errorCode);
		}
	});
	// As a daemon the download thread does not keep the JVM alive when the application exits.
	downloadThread.setDaemon(true);
	downloadThread.start();
}


private void cleanupTab(Tab tab) {
	// Only AssetItemView rows own resources to release; installed-pack rows are simply removed.
	for (Node node : assetListContainer.getChildren()) {
		if (node instanceof AssetItemView) {
			AssetItemView view = (AssetItemView) node;
			view.cleanup();
		}
	}
	assetListContainer.getChildren().clear();
	// Detaching the pane lets the next selected tab adopt it.
	tab.setContent(null);
}

	@Override
	public void cleanup() {
		// All four tabs are cleaned because this view does not track which one is active.
		cleanupTab(tabPages);
		cleanupTab(tabIconpacks);
		cleanupTab(tabPlugins);
		cleanupTab(tabInstalledIconpacks);

		// Unregisters this view from PubSub before its children are removed.
		PubSub.get().unregister(this);

		getChildren().clear();
		super.cleanup();
	}

	@Override
	public void updateVisuals() {

	}

}
