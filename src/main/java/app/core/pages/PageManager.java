/*
 * Keeps an in-memory tree of page files loaded from the pages directory and uses it to answer
 * lookups and to decide which page the main connection should show. load() rebuilds the tree and
 * resets the navigation tables. updateNavigationSettingsFromPage() and the add methods fill those
 * tables again from each page's activation settings. tryAutoChangePage() receives the
 * active-window process and title, raises an application-changed event, then resolves a target
 * page in a fixed order: editing mode first, then blocking pages, title tokens, process tokens and
 * the default page. Most readers call waitIfLoading() first, so they do not see the tree
 * half-built while isLoading is set.
 */
package app.core.pages;

import app.categories.utility.events.OnApplicationChangedEvent;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.ApiUtils;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.localevents.RefreshPageManagerEvent;
import app.core.logging.Logger;
import app.core.objects.FindResult;
import app.core.objects.GridLocation;
import app.core.objects.ImportPageSummary;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.mainscreen.MainStage;
import app.section.events.EventRegistry;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.section.flows.FlowTemplate;
import app.section.values.model.Value;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PageManager {
	public final static String EXTENSION_PAGES = ".tml";

	/**
	 * Root of the loaded page tree. load() and reloadPage() replace or update it, and every path
	 * lookup goes through it.
	 */
	private PagesFolder pageCollection = new PagesFolder();

	/**
	 * Maps an activation token to the page it opens when the active process name contains that
	 * token. Keys are stored as given and lowercased only when compared.
	 */
	private HashMap<String, TemplatePage> autoNavigationsProcesses = new HashMap<String, TemplatePage>();
	/**
	 * Same as the process table, but matched against the active window title.
	 */
	private HashMap<String, TemplatePage> autoNavigationsTitles = new HashMap<String, TemplatePage>();
	/**
	 * Page opened when a new application gains focus and no token matches. Empty means there is no
	 * default page.
	 */
	private String defaultNavigateToPagePath = "";

	/**
	 * Page paths on which automatic switching is suppressed while the main connection shows them.
	 */
	private ArrayList<String> blockingPages = new ArrayList<String>();

	/**
	 * Title and process from the previous call to tryAutoChangePage(), stored lowercased, used to
	 * detect a change.
	 */
	private String previousTitle = "";
	private String previousProcess = "";

	/**
	 * True while the tree is being rebuilt or a page is being reloaded. waitIfLoading() polls it.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);
	private static volatile PageManager instance;
	/**
	 * Set once the first load() has finished; until then get() goes through the lock, so other
	 * threads wait for the loaded tree.
	 */
	private static volatile boolean isInstanceLoaded = false;

	/**
	 * Editing-follow mode read from preferences. 0 is off, 3 respects the current page's block
	 * flag, and any other value switches unconditionally. Only 2 and 3 also react to window
	 * changes.
	 */
	private AtomicInteger autoNavigateWhenEditingMode = new AtomicInteger(0);

	private PageManager() {
		PubSub.get().register(this);
	}

	/**
	 * Lazily creates the instance under the class lock and runs load() once. Other threads wait on
	 * the lock until that load has finished; the loading thread itself, whose page loading calls
	 * get() again, gets the instance at once.
	 */
	public static PageManager get() {
		if (!isInstanceLoaded) {
			synchronized (PageManager.class) {
				if (instance == null) {
					instance = new PageManager();
					instance.load();
					isInstanceLoaded = true;
				}
			}
		}

		return instance;
	}

	/**
	 * compareAndSet lets only one caller rebuild at a time. A second concurrent call returns at
	 * once without waiting, so it may see the old tree.
	 */
	public void load() {
		if (isLoading.compareAndSet(false, true) == false) {
			return;
		}

		// The navigation tables are emptied here and not refilled by this method. They must be
		// filled again through updateNavigationSettingsFromPage() or the add methods.
		autoNavigationsProcesses.clear();
		autoNavigationsTitles.clear();
		blockingPages.clear();
		defaultNavigateToPagePath = "";

		autoNavigateWhenEditingMode.set(Pref.get().getAutoNavigateWhenEditingMode());

		String currentStoredDefaultPage = Pref.get().getDefaultPage();
		if (!doesPageExist(currentStoredDefaultPage)) {
			currentStoredDefaultPage = "(main)";
		}

		// Clearing and reloading the tree happen inside the isLoading window, so callers that use
		// waitIfLoading() block until the new tree is complete.
		loadPageFolder();

		isLoading.set(false);

	}

	/**
	 * Busy-waits in 100 ms steps with no timeout. It returns at once when nothing is loading.
	 */
	public void waitIfLoading() {
		while (isLoading.get() == true) {
			Tools.sleep(100);
		}
	}

	private void loadPageFolder() {
		// Clears before loading so pages deleted from disk do not survive. The empty string is the
		// root's relative path.
		pageCollection.clear();
		pageCollection.load(new File(Api.getPagesDir()), "");
	}

	/**
	 * A page already in the tree is reloaded in place and gets its path reassigned. A page that
	 * exists only on disk is added through reloadTree. Anything else is logged as a failure.
	 */
	public void reloadPage(String pagePath) {
		waitIfLoading();
		PagesFile page = pageCollection.findByPath(pagePath);
		if (page != null) {
			// Raises the loading flag by hand around the single-page reload, so getPage() callers
			// wait instead of reading a half-reloaded page.
			isLoading.set(true);
			page.reload();
			page.getPage().setPath(pagePath);
			isLoading.set(false);
		} else {
			File pageFile = new File(Api.getPagesDir() + pagePath);
			if (pageFile.exists()) {
				addAndReload(pagePath);
			} else {
				Logger.get().logError("Pages", "Failed to locally update page " + pagePath);
			}
		}
	}

	private void addAndReload(String pagePath) {
		pageCollection.reloadTree(pagePath, pagePath);
	}

	public TemplatePage getPage(String pagePath) {
		waitIfLoading();
		PagesFile page = pageCollection.findByPath(pagePath);
		if (page != null) {
			return page.getPage();
		}
		return null;
	}

	/**
	 * Turns an absolute file path into a tree key by removing the pages directory prefix. For
	 * example, pagesDir + "/sub/A.tml" becomes "/sub/A.tml".
	 */
	public TemplatePage getPage(File file) {
		String pagePath = file.getAbsolutePath().replace(Api.getPagesDir(), "");
		return getPage(pagePath);
	}

	@Subscribe
	public void onPageManagerNeedsRefresh(RefreshPageManagerEvent event) {
	}

	/**
	 * Expects JSON with "process" and "title" fields. If parsing or either field fails, it logs
	 * the error and returns before any state or navigation changes.
	 */
	public void tryAutoChangePage(String jsonString) {

		// The local states in ls travel with the application-changed event, so triggered actions
		// can read the new process, title and change flags.
		LocalStates ls = new LocalStates();
		EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnApplicationChangedEvent.TYPE);
		msg.setLocalStates(ls);

		// A null current page is treated as the empty path, so later equality and blocking checks
		// do not need a null branch.
		String currentPage = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
		if (currentPage == null) {
			currentPage = "";
		}
		String pagePathToAutoLoad = "";

		String process = jsonString;
		String title = "";

		try {
			JSONObject json = new JSONObject(jsonString);
			process = json.getString("process");
			title = json.getString("title");

			// Publishes the raw process and title as shared states before the change detection
			// below.
			StateAwarenessManager.getInstance().updateState("CurrentActiveWindowProcess", process);
			StateAwarenessManager.getInstance().updateState("CurrentActiveWindowTitle", title);
		} catch (JSONException e) {
			Logger.get().logError("Services", "Could not load process change: " + jsonString);
			return;
		}

		String procLowercase = process.toLowerCase();
		String titleLowercase = title.toLowerCase();

		// The previous values were stored lowercased, so the comparisons are effectively
		// case-insensitive. Focusing a different window of the same application sets only
		// isNewTitle.
		boolean isNewTitle = previousTitle.equalsIgnoreCase(titleLowercase) == false;
		boolean isTitleEmpty = titleLowercase.trim().isEmpty();
		boolean isNewApplication = previousProcess.equalsIgnoreCase(procLowercase) == false;

		ls.add(LocalStatesManager.LOCAL_STATE_APP_CHANGED_NEW_PROCESS.code, process);
		ls.add(LocalStatesManager.LOCAL_STATE_APP_CHANGED_NEW_TITLE.code, title);
		ls.add(LocalStatesManager.LOCAL_STATE_APP_CHANGED_IS_NEW_PROCESS.code, isNewApplication ? "1" : "0");
		ls.add(LocalStatesManager.LOCAL_STATE_APP_CHANGED_IS_NEW_TITLE.code, isNewTitle ? "1" : "0");

		// The event fires only when the title or the process actually changed, so repeated reports
		// of the same window trigger nothing.
		if (isNewTitle || isNewApplication) {
			EventRegistry.get().triggerEvents(msg);
		}

		// The previous values are updated before any early return below, so the next call compares
		// against this window even when no navigation happens.
		previousTitle = titleLowercase;
		previousProcess = procLowercase;

		// In modes 2 and 3, focusing this application itself (a title match plus a java process,
		// or its release executable) sends the device to the page being edited. No token lookup
		// happens in that case.
		if (autoNavigateWhenEditingMode.get() == 2 || autoNavigateWhenEditingMode.get() == 3) {

			boolean isFromTouchPortalDev = titleLowercase.contains("touch portal") && (procLowercase.contains("java.exe") || procLowercase.contains("javaw.exe"));
			boolean isFromTouchPortalRelease = procLowercase.contains("\\touchportal.exe");

			if ((isFromTouchPortalDev || isFromTouchPortalRelease)) {
				navigateToCurrentEditingPageIfOptionIsOn();
				return;
			}

		}

		// A blocking page on the main connection stops all automatic switching. The
		// application-changed event above has still fired.
		if (blockingPages.contains(currentPage)) {
			return;
		}

		// Title tokens win over process tokens. With an empty title the lookup is skipped and the
		// path stays "".
		if (isTitleEmpty == false) {
			pagePathToAutoLoad = getAutoNavigationByTitle(titleLowercase);
		}

		// Falls back to process tokens only when the title gave nothing and the process changed.
		// For example, moving from a.exe to b.exe with title "Untitled" and no title tokens
		// matching checks whether "…\b.exe" contains any process token.
		if (pagePathToAutoLoad == null || (pagePathToAutoLoad.isEmpty() && isNewApplication)) {
			pagePathToAutoLoad = getAutoNavigationByProcess(procLowercase);
		}

		// The default page applies only when no token matched and a default is set. The inner
		// check then limits it to a newly focused application, so title changes within one
		// application never jump to the default page.
		if ((pagePathToAutoLoad == null || pagePathToAutoLoad.isEmpty()) && defaultNavigateToPagePath.isEmpty() == false && !(isTitleEmpty == false && isNewApplication == false)) {

			// make sure it is newly activated

			if (isNewApplication == true) {
				pagePathToAutoLoad = defaultNavigateToPagePath;
			}

		}

		// Sends nothing when the target is already shown, compared case-insensitively. A resolved
		// path missing from the tree is only logged.
		if (pagePathToAutoLoad.isEmpty() == false && currentPage.equalsIgnoreCase(pagePathToAutoLoad) == false) {
			PagesFile page = pageCollection.findByPath(pagePathToAutoLoad);
			if (page != null) {

				MultiConnectionManager.get().sendPage(page.getPage(), true, null);
				Logger.get().log("Page Navigation", "Auto Switch, switching to page: " + pagePathToAutoLoad);
			} else {
				Logger.get().logError("Page Navigation", "Auto Switch not possible, cannot find page: " + pagePathToAutoLoad);
			}
		}

		// When the process name contains this keyword and an IP is configured in preferences, the
		// integration refreshes itself. This runs after any page switch.
		if (procLowercase.contains("photoshop")) {
			if (!Pref.get().getPhotoshopIp().isBlank()) {
				Photoshop.get().updateAll();
			}
		}
	}

	/**
	 * Substring match of the lowercased title against each lowercased token. The HashMap iteration
	 * order decides which page wins when several tokens match. Returns "" when none match.
	 */
	private String getAutoNavigationByTitle(String title) {
		for (String key : autoNavigationsTitles.keySet()) {
			if (title.contains(key.toLowerCase())) {
				return autoNavigationsTitles.get(key).getPath();
			}
		}
		return "";
	}

	/**
	 * Same matching rules as the title lookup, applied to the lowercased process string, such as a
	 * full executable path.
	 */
	private String getAutoNavigationByProcess(String process) {
		for (String key : autoNavigationsProcesses.keySet()) {
			if (process.contains(key.toLowerCase())) {
				return autoNavigationsProcesses.get(key).getPath();
			}
		}
		return "";
	}

	public void addPageToBlockingPages(String pagePath) {
		if (blockingPages.contains(pagePath) == false) {
			blockingPages.add(pagePath);
		}
	}

	public void removePageFromBlockingPages(String pagePath) {
		if (blockingPages.contains(pagePath)) {
			blockingPages.remove(pagePath);
		}
	}

	/**
	 * Result codes 0 and 99 reload the whole tree. Every other code leaves it unchanged. The
	 * listener is called in all cases with the summary.
	 */
	public void importTpzFile(File selectedFile, boolean shouldExportStatesAsWell, PageImportListener listener) {
		ImportPageSummary result = ApiUtils.importPageV2(selectedFile, shouldExportStatesAsWell, true, true, true, true);
		switch (result.getResultCode()) {
		case 0:
		case 99:
			load();
			break;
		default:

			break;

		}

		listener.onResult(result);
	}

	/**
	 * Builds pagesDir/<name>.tml on disk, so pageName must be relative and given without the
	 * extension.
	 */
	public boolean doesPageExist(String pageName) {
		return new File(Api.getPagesDir() + File.separator + pageName + EXTENSION_PAGES).exists();
	}

	/**
	 * First removes the page's previous default role and tokens, then registers it according to
	 * its activation type: 1 for process tokens, 2 for title tokens, 3 for default page. Any other
	 * type leaves it unregistered.
	 */
	public boolean updateNavigationSettingsFromPage(TemplatePage page) {
		if (defaultNavigateToPagePath.equalsIgnoreCase(page.getPath())) {
			defaultNavigateToPagePath = "";
		}
		removeAllAutoNavigationForPage(page);

		switch (page.getActivationType()) {
		case 1:

			if (page.getActivationToken() != null && !page.getActivationToken().trim().isEmpty()) {
				// Tokens are separated by ';'. Blank tokens are skipped, but non-blank ones are
				// stored untrimmed, so "a; b" registers " b" with its leading space.
				String[] tokens = page.getActivationToken().split(";");
				if (tokens != null && tokens.length > 0) {
					for (String token : tokens) {
						if (token != null && !token.trim().isEmpty()) {
							autoNavigationsProcesses.put(token, page);
						}
					}
				}
			}

			break;
		case 2:

			if (page.getActivationToken() != null && !page.getActivationToken().trim().isEmpty()) {
				String[] tokens = page.getActivationToken().split(";");
				if (tokens != null && tokens.length > 0) {
					for (String token : tokens) {
						if (token != null && !token.trim().isEmpty()) {
							autoNavigationsTitles.put(token, page);
						}
					}
				}
			}

			break;
		case 3:

			if (Tools.isNullOrEmpty(defaultNavigateToPagePath)) {
				defaultNavigateToPagePath = page.getPath();
			} else {
				// When a different default already exists, the user is asked. On yes, the old
				// default page is reset to type 0 and saved. On no, it returns false and the page
				// stays without a default role, since its earlier registration was already
				// cleared.
				if (MessageUtil.showYesNoMessage(Messages.getString("MainStage.page_navigation_default_page_already_set_msg"))) {
					removeDefaultPage(defaultNavigateToPagePath);
					defaultNavigateToPagePath = page.getPath();
				} else {
					return false;
				}
			}

			break;
		}

		return true;
	}

	/**
	 * Matches entries by case-insensitive page path and removes them through the iterator, so the
	 * maps are changed safely during iteration.
	 */
	private void removeAllAutoNavigationForPage(TemplatePage page) {
		Iterator<?> it = autoNavigationsProcesses.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			if (page.getPath().equalsIgnoreCase(((TemplatePage) pair.getValue()).getPath())) {
				it.remove();
			}
		}

		it = autoNavigationsTitles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			if (page.getPath().equalsIgnoreCase(((TemplatePage) pair.getValue()).getPath())) {
				it.remove();
			}
		}
	}

	/**
	 * Persists the change, so the former default page no longer claims the default role after the
	 * next load.
	 */
	private void removeDefaultPage(String pagePath) {
		TemplatePage page = getPage(pagePath);
		if (page != null) {
			page.setActivationType(0);
			page.save();
		}
	}

	/**
	 * Holds the connections list's monitor while scanning, so the list cannot change through code
	 * that locks it the same way. It checks both button and dial connectors on each connection's
	 * current page.
	 */
	public boolean hasConnectorWithId(String id) {
		synchronized (MultiConnectionManager.get().getConnections()) {
			for (MobileConnection m : MultiConnectionManager.get().getConnections()) {
				TemplatePage page = getPage(m.getCurrentPagePath());
				if (page != null) {
					if (page.hasConnectorWithId(id) == true || page.hasDialConnectorWithId(id) == true) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public boolean hasDialConnectorWithId(String id) {
		synchronized (MultiConnectionManager.get().getConnections()) {
			for (MobileConnection m : MultiConnectionManager.get().getConnections()) {
				TemplatePage page = getPage(m.getCurrentPagePath());
				if (page != null) {
					if (page.hasDialConnectorWithId(id)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Looks only at the main connection's current page. The result is a new list, empty when that
	 * page is unknown.
	 */
	public ArrayList<BaseAction> getConnectorsCurrentPageWithId(String id) {
		ArrayList<BaseAction> result = new ArrayList<>();
		String currentPagePath = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
		TemplatePage page = getPage(currentPagePath);
		if (page != null) {
			result.addAll(page.getConnectorsWithId(id));
		}
		return result;
	}

	public int getPageCount() {
		waitIfLoading();
		return pageCollection.getCount();
	}

	public PagesFolder getRootFolder() {
		waitIfLoading();
		return pageCollection;
	}

	/**
	 * Returns the last '/' segment with ".tml" removed. For example, "/folder/My Page.tml" gives
	 * "My Page". A path with no '/' is returned unchanged, extension included.
	 */
	public String getPageNameFromPath(String path) {
		int last = path.lastIndexOf("/");
		String prettyName = path;
		if (last > -1) {
			prettyName = path.substring(last + 1).replace(EXTENSION_PAGES, "");
		}

		return prettyName;
	}

	public void addPageBlocks(String path) {
		if (blockingPages.contains(path) == false) {
			blockingPages.add(path);
		}
	}

	public void setDefaultAutoNavigatePage(String path) {
		defaultNavigateToPagePath = path;
	}

	public void addAutoNavigationProcessToken(String token, TemplatePage page) {
		autoNavigationsProcesses.put(token, page);
	}

	public void addAutoNavigationWindowTitleToken(String token, TemplatePage page) {
		autoNavigationsTitles.put(token, page);
	}

	/**
	 * Counts image references across the tree, skipping excludePath, and reports whether any
	 * exist.
	 */
	public boolean isImageInUse(String imageName, String excludePath) {

		waitIfLoading();

		int uses = 0;

		uses += pageCollection.getImageUseCount(imageName, excludePath);

		if (uses > 0) {
			return true;
		}

		return false;

	}

	/**
	 * Creates only when the target file does not exist yet. Otherwise it logs and returns null, so
	 * callers must check for null.
	 */
	public TemplatePage createPage(String pageName, File fullPath) {

		waitIfLoading();

		TemplatePage newPage = null;

		if (fullPath.exists() == false) {

			newPage = new TemplatePage();
			newPage.create(pageName, fullPath, false);

		} else {
			Logger.get().logError("Pages", "Failed to create page " + pageName + ", it already exists.");
		}

		return newPage;

	}

	@Deprecated
	public ArrayList<String> getPagesFlatList() {
		return pageCollection.getPagesFlatList();
	}

	public boolean removePagePathReference(String pagePath) {
		return pageCollection.removePagePathReference(pagePath);
	}

	public void removePage(String pagePath) {
	}

	public boolean changePagePathReference(String pagePathOld, String pagePathNew) {
		return pageCollection.changePagePathReference(pagePathOld, pagePathNew);
	}

	public boolean tryRemoveFolder(String parentPath) {
		return getRootFolder().tryRemoveChild(parentPath);
	}

	/**
	 * A blank name or a name not found in the tree applies the state to every page holding the
	 * button. A found page without the button changes nothing.
	 */
	public void setStateButtonByPageTitle(String pageName, String buttonId, boolean newState) {
		waitIfLoading();
		ArrayList<PagesFile> foundPages = new ArrayList<>();
		if (pageName == null || pageName.isBlank()) {
			setStateButtonForAllPages(buttonId, newState);
		} else {
			TemplatePage p = getPage(pageName);
			if (p != null) {
				if (p.hasButtonWithId(buttonId)) {
					GridLocation buttonLoc = p.getButtonLocationById(buttonId);
					if (buttonLoc != null) {
						StateStore.getInstance().setBoolState(p.getPath(), buttonLoc, newState);
					}

				}
			} else {
				setStateButtonForAllPages(buttonId, newState);
			}
		}

	}

	private void setStateButtonForAllPages(String buttonId, boolean newState) {
		ArrayList<PagesFile> foundPages = new ArrayList<>();

		pageCollection.getAllPagesIncludingChildren(foundPages);

		// The state is keyed by page path and grid location, so each page holding the button id
		// gets its own entry.
		for (PagesFile page : foundPages) {

			if (page != null && page.getPage().hasButtonWithId(buttonId)) {
				GridLocation buttonLoc = page.getPage().getButtonLocationById(buttonId);
				if (buttonLoc != null) {
					StateStore.getInstance().setBoolState(page.getPath(), buttonLoc, newState);
				}
			}
		}
	}

	public boolean isPageBlockedForAutoNavigation(String path) {
		return blockingPages.contains(path);
	}

	public ArrayList<FindResult> findPagesWithValueId(Value value) {
		return pageCollection.findPagesWithValueId(value);
	}

	/**
	 * Searches every file under the folder recursively as UTF-8 text for a plain substring. Paths
	 * containing "null.tml" or "DS_Store" are skipped. A read error is printed and that file
	 * treated as not matching.
	 */
	public boolean hasReferenceInRawData(File folder, String token) {
		for (final File file : folder.listFiles()) {
			if (file.isDirectory()) {
				if (hasReferenceInRawData(file, token)) {
					return true;
				}
			} else {

				if (file.getAbsolutePath().contains("null.tml") == false && file.getAbsolutePath().contains("DS_Store") == false) {
					Path path = Paths.get(file.getAbsolutePath());
					try {

						String fileContent = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);

						if (fileContent.contains(token)) {
							return true;
						}

					} catch (IOException e) {
						System.err.println("Error in loading page file to string: " + e.getMessage());
					}
				}

			}
		}

		return false;
	}

	public boolean isValueInUse(Value value) {
		waitIfLoading();
		int uses = 0;

		return pageCollection.isValueIdInUse(value);
	}

	public ArrayList<FindResult> findFlowReferences(FlowTemplate value) {
		return pageCollection.findFlowReferences(value);
	}

	/**
	 * Stores the new mode, and in modes 2 and 3 immediately moves the device to the page open in
	 * the editor.
	 */
	public void switchAutoNavigateForEditing(int autoNavigateWhenEditingMode) {
		this.autoNavigateWhenEditingMode.set(autoNavigateWhenEditingMode);
		if (autoNavigateWhenEditingMode == 2 || autoNavigateWhenEditingMode == 3) {
			navigateToCurrentEditingPageIfOptionIsOn();
		}
	}

	public void navigateToCurrentEditingPageIfOptionIsOn() {

		int mode = autoNavigateWhenEditingMode.get();

		switch (mode) {
		case 0:
			// not active
			return;
		// Mode 3 switches only when the page currently shown does not set its block-navigation
		// flag. If the shown page is not in the tree, it switches anyway.
		case 3:

			// switch unless the page currently shown blocks navigation

			PagesFile pagesFile = pageCollection.findByPath(MainStage.ref.currentSelectedPageToEdit);
			if (pagesFile != null) {

				String cur = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
				if (cur != null && cur.equalsIgnoreCase(pagesFile.getPath())) {
					Logger.get().log("Page Navigation", "Auto Switch, Already on EDITING page: " + MainStage.ref.currentSelectedPageToEdit);
					return;
				}

				TemplatePage currentPage = getPage(cur);
				if (currentPage != null) {

					if (currentPage.isShouldBlockPageNavigation() == false) {
						MultiConnectionManager.get().sendPage(pagesFile.getPage(), true, null);
						Logger.get().log("Page Navigation", "Auto Switch, switching to EDITING page: " + MainStage.ref.currentSelectedPageToEdit);
					} else {
						Logger.get().log("Page Navigation", "Auto Switch, page is blocking navigation: " + MainStage.ref.currentSelectedPageToEdit);
					}

				} else {
					MultiConnectionManager.get().sendPage(pagesFile.getPage(), true, null);
					Logger.get().log("Page Navigation", "Auto Switch, switching to EDITING page: " + MainStage.ref.currentSelectedPageToEdit);
				}

			} else {
				Logger.get().log("Page Navigation", "Auto Switch, Unknown Editting page: " + MainStage.ref.currentSelectedPageToEdit);
			}

			break;

		// Modes 1 and 2, and any unknown value, switch unconditionally unless the editing page is
		// already shown or MainStage.ref is null.
		case 1:
		case 2:
		default:

			if (MainStage.ref != null) {
				PagesFile page = pageCollection.findByPath(MainStage.ref.currentSelectedPageToEdit);
				if (page != null) {

					String cur = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
					if (cur != null && cur.equalsIgnoreCase(page.getPath())) {
						Logger.get().log("Page Navigation", "Auto Switch, Already on EDITING page: " + MainStage.ref.currentSelectedPageToEdit);
						return;
					}

					MultiConnectionManager.get().sendPage(page.getPage(), true, null);
					Logger.get().log("Page Navigation", "Auto Switch, switching to EDITING page: " + MainStage.ref.currentSelectedPageToEdit);
				} else {
					Logger.get().log("Page Navigation", "Auto Switch, Unknown Editting page: " + MainStage.ref.currentSelectedPageToEdit);
				}
			}

			break;
		}

	}

	/**
	 * Checks only the root folder's direct files, matching by title case-insensitively. Pages in
	 * subfolders are ignored.
	 */
	public boolean doesPageExistInRoot(String title) {
		for (PagesFile page : pageCollection.getFiles()) {
			if (page.getPage().getTitle().equalsIgnoreCase(title)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tries suffixes from 1 upward until no page has that path. With "Name-1" and "Name-2"
	 * present, the result is "/Name-3.tml". The page object is updated but not saved.
	 */
	public String renameUniquely(TemplatePage page) {
		String pageName = page.getTitle();
		int counter = 1;
		String newPath;
		newPath = File.separator + pageName + "-" + counter + EXTENSION_PAGES;

		while (PageManager.get().getPage(newPath) != null) {
			counter++;
			newPath = File.separator + pageName + "-" + counter + EXTENSION_PAGES;
		}

		page.setPath(newPath);
		page.setTitle(Tools.PagePathToPageTitle(newPath));
		
		return newPath;
	}

	/**
	 * Same suffix search inside the given folder, then saves the page and reloads the whole tree
	 * so it appears in lookups.
	 */
	public void importPageAndRename(TemplatePage page, String path) {
		String pageName = page.getTitle();
		int counter = 1;
		String newPath;
		newPath = path + File.separator + pageName + "-" + counter + EXTENSION_PAGES;

		while (PageManager.get().getPage(newPath) != null) {
			counter++;
			newPath = path + File.separator + pageName + "-" + counter + EXTENSION_PAGES;
		}

		page.setPath(newPath);
		page.setTitle(Tools.PagePathToPageTitle(newPath));
		page.save();
		load();
	}

	/**
	 * Uses the title as the file name with no uniqueness check. save() writes to that path, and
	 * the tree is reloaded afterwards.
	 */
	public void importPage(TemplatePage page, String path) {
		page.setPath(path + File.separator + page.getTitle() + EXTENSION_PAGES);
		page.save();
		load();
	}

	public void overwritePage(TemplatePage page, String path) {
		page.setPath(path + File.separator + page.getTitle() + EXTENSION_PAGES);
		page.save();
		
		load();
	}
	
	public boolean isButtonIdInUse(String id) {
		return pageCollection.isControlIdInUse(id);
	}

	public void updateReferencesToButtonId(String oldId, String newId) {
		pageCollection.updateReferencesToButtonId(oldId, newId);
	}

	public void changeObsSceneNames(String oldName, String newName) {
		pageCollection.updateObsSceneNames(oldName, newName);
	}

	public TemplatePage getSystemsDefaultPage() {
		return get().getPage(Api.BASE_TEMPLATE_PATH);
	}

	public interface PageImportListener {
		void onResult(ImportPageSummary importPageSummary);
	}

	public String getPreviousProcess() {
		return previousProcess;
	}

	public String getPreviousProcessTitle() {
		return previousTitle;
	}

}
