/*
 * Builds a two-tab pane of web pages from the app's site, with a guides tab and a help tab. Each
 * tab gets its own WebView, created in a deferred Platform.runLater block after the tabs are
 * already in the pane. Each engine's load-state listener sends navigation back to that tab's start
 * page whenever a finished load lands on a location outside MainJavaFXApp.touchPortalUrl. The
 * initial loads start only after both listeners are attached. cleanup blanks both engines,
 * installs a fresh default CookieManager, and drops the engines and tab content before handing
 * over to the base class.
 */
package app.section.guidesandhelp;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.utils.Tools;

import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class GuideAndHelpScreen extends BaseMainScreenView {

	// Init

	private static final String URL_FAQ = MainJavaFXApp.touchPortalUrl + "/faq.php";
	/**
	 * Both start URLs share the MainJavaFXApp.touchPortalUrl prefix, so the listeners' contains
	 * check always accepts them and never redirects a start page to itself.
	 */
	private static final String URL_GUIDES = MainJavaFXApp.touchPortalUrl
			+ "/blog/post/tutorials/get_started_with_touch_portal.php";

	// Views

	private Tab tabGuides;
	private Tab tabHelp;

	/**
	 * Both engines stay null until the runLater block runs, and again after cleanup; every use
	 * inside the listeners and the load block checks for null first. webEngineFaqPage is the
	 * engine shown in tabGuides and loads URL_GUIDES.
	 */
	private WebEngine webEngineHelpPage;
	private WebEngine webEngineFaqPage;

	public GuideAndHelpScreen() {
		super();

		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		// TAB PANES

		final TabPane helpPane = new TabPane();

		// tab GUIDES

		tabGuides = new Tab(Messages.getString("GuidesAndHelp.tab_label_guides"));
		tabGuides.setClosable(false);
		tabGuides.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(final Event t) {
				tabGuides.isSelected();
			}
		});

		// tab HELP

		tabHelp = new Tab(Messages.getString("GuidesAndHelp.tab_label_help"));
		tabHelp.setClosable(false);
		tabHelp.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(final Event t) {
				tabHelp.isSelected();
			}
		});

		// ADD TABS

		helpPane.getTabs().add(tabGuides);
		helpPane.getTabs().add(tabHelp);

		// Stretch

		helpPane.setPrefHeight(8000);
		helpPane.getStyleClass().add("AssetsTabPane");
		getChildren().add(helpPane);

		// WebView must be built on the JavaFX application thread, and deferring lets the
		// constructor return before the browsers exist.
		Platform.runLater(() -> {
			try {
				final WebView browser = new WebView();

				browser.setStyle("\t-fx-background-radius: 15 15 15 15;" + "\t-fx-border-radius: 15 15 15 15;");

				browser.setContextMenuEnabled(false);

				// WEB ENGINE Guides page
				webEngineFaqPage = browser.getEngine();
				// Every request from this engine sends this string in place of the WebKit default
				// user agent.
				webEngineFaqPage.setUserAgent("TouchPortalInternal");

				// keep no navigation history
				webEngineFaqPage.getHistory().setMaxSize(0);

				// Reload the guides page when navigation leaves the site
				webEngineFaqPage.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
					// The null check also silences the listener once cleanup has cleared the
					// field, so later load events, such as the about:blank load, are not sent back
					// to the site.
					if (Worker.State.SUCCEEDED.equals(newValue) && webEngineFaqPage != null) { // load succeeded
						Logger.get().log("HTTP Request", "[Guides URL Loaded]" + webEngineFaqPage.getLocation());

						// This is a plain substring test, for example base + "/faq.php" passes,
						// while a followed link to another host fails and is replaced by
						// URL_GUIDES.
						if (!webEngineFaqPage.getLocation().contains(MainJavaFXApp.touchPortalUrl)) {
							webEngineFaqPage.load(URL_GUIDES);
						}
					}
				});

				// The browser becomes tab content only if every step above succeeded; on an
				// exception the tab keeps no content.
				tabGuides.setContent(browser);

			} catch (final Exception e) {

				// The failure is only logged, and the help view below is still attempted
				// independently.
				Logger.get().logError("System", "Could not create webview for Guide page: " + e.getMessage());

			}

			// WEB ENGINE Help Page /faq.php
			try {
				final WebView browser = new WebView();
				browser.setContextMenuEnabled(false);
				webEngineHelpPage = browser.getEngine();
				webEngineHelpPage.setUserAgent("TouchPortalInternal");

				// Reload the FAQ page when navigation leaves the site
				webEngineHelpPage.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
					if (Worker.State.SUCCEEDED.equals(newValue) && webEngineHelpPage != null) { // load succeeded
						Logger.get().log("HTTP Request", "[FAQ URL Loaded]" + webEngineHelpPage.getLocation());

						if (!webEngineHelpPage.getLocation().contains(MainJavaFXApp.touchPortalUrl)) {
							webEngineHelpPage.load(URL_FAQ);
						}
					}
				});

				// Unlike the guides browser, this one gets no rounded-corner style.
				tabHelp.setContent(browser);
			} catch (final Exception e) {

				Logger.get().logError("System", "Could not create webview for FAQ page: " + e.getMessage());

			}

			// Load URLs after everything is setup
			if (webEngineFaqPage != null) {
				webEngineFaqPage.load(URL_GUIDES);
				// Load several times with a short pause between each request
				Tools.sleep(100);
				webEngineFaqPage.load(URL_GUIDES);
				Tools.sleep(100);
				webEngineFaqPage.load(URL_GUIDES);
			}

			if (webEngineHelpPage != null) {
				webEngineHelpPage.load(URL_FAQ);
				Tools.sleep(100);
				webEngineHelpPage.load(URL_FAQ);
				Tools.sleep(100);
				webEngineHelpPage.load(URL_FAQ);
			}
		});

		// Setup the padding for all items inside here

		VBox.setMargin(helpPane, new Insets(26, 20, 20, 20));

	}

	@Override
	public void cleanup() {
		if (webEngineHelpPage != null) {
			webEngineHelpPage.load("about:blank"); // unload the page
		}
		if (webEngineFaqPage != null) {
			webEngineFaqPage.load("about:blank"); // unload the page
		}

		// Reset cookies with a fresh cookie manager
		CookieManager cm = new CookieManager();
		// Replaces the JVM-wide default cookie handler, so cookies the WebViews collected are
		// dropped for every later user of the default handler.
		CookieHandler.setDefault(cm);

		// Nulled after the blank loads are issued, so the listeners find null and do not redirect
		// the about:blank page.
		webEngineHelpPage = null;
		webEngineFaqPage = null;

		tabGuides.setContent(null);
		tabHelp.setContent(null);

		getChildren().clear();
		super.cleanup();
	}

	/**
	 * No theme-dependent state beyond the constructor's styles, so nothing is refreshed.
	 */
	@Override
	public void updateVisuals() {
	}

}
