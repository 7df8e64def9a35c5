/*
 * Holds the single list of live mobile connections and the default-page settings for each device,
 * and sends page, button, image and webview updates out to the connections. createConnection adds
 * and starts one MobileConnection for each incoming socket. setConnectionStopped removes it,
 * rebuilds the default pages, posts a state-change message and recomputes pro status. Default
 * pages come from preferences, get blank entries added for each connected device and instance
 * name, and are written back only by saveDefaultPages. The pro flags combine a stored purchase
 * record with the state of current connections.
 */
package app.core.connection.multiv2;

import app.core.api.Api;
import app.core.api.images.ButtonImage;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.multiv2.msg.ConnectionStatesChangedMsg;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.upgrades.UpgradePurchaseInfo;
import app.utils.PubSub;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class MultiConnectionManager {

    private static volatile MultiConnectionManager instance;

    /**
     * Makes load skip if another load is already in progress.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    private ArrayList<MobileConnection> connections;
    private ArrayList<ConnectionDefaultPage> defaultPages;

    /**
     * Recomputed by updateProStatus from the current connections.
     */
    private boolean isConnectedToAtLeastOneProUpgrade = false;
    private boolean hasBeenConnectedToProInThePast = false;
    /**
     * Only ever set to true in this class, so it stays true for the rest of the process.
     */
    private boolean hasBeenConnectedToProThisSession = false;

    private MultiConnectionManager()
    {
        connections = new ArrayList<>();
        defaultPages = new ArrayList<>();

        // Seeds the past-use flag from the purchase record for identifier 1, the same record that
        // updateHasBeenUsingProState checks again.
        hasBeenConnectedToProInThePast = new UpgradePurchaseInfo(1).hasBeenUsed();
    }

    /**
     * Creation is double-checked under the class lock. load runs outside the lock for every caller
     * that saw null, and its own guard stops two loads from overlapping.
     */
    public static MultiConnectionManager get() {
        if (instance == null) {
            synchronized (MultiConnectionManager.class) {
                if (instance == null) {
                    instance = new MultiConnectionManager();
                }
            }
            if (instance != null)
                instance.load();
        }
        return instance;
    }

    public void load()
    {
        // compareAndSet makes an overlapping second call return at once instead of waiting.
        if (isLoading.compareAndSet(false, true))
        {
            reloadDefaultPageSettings();

            isLoading.set(false);
        }
    }

    /**
     * Replaces the list with the one stored in preferences, so in-memory edits that were not saved
     * are dropped. Blank entries for the live connections are then added back.
     */
    public void reloadDefaultPageSettings() {
        defaultPages = Pref.get().getConnectionDefaultPages();
        updateDefaultPagesCollection();
    }

    /**
     * Each connection offers two entries, one for its device name and one for its instance name.
     */
    private void updateDefaultPagesCollection()
    {
        for(MobileConnection connection : connections)
        {
            addDefaultPageOption(connection.getDeviceName(), ConnectionDefaultPage.DefaultPageConnectionType.CONNECTION_WITH_DEVICENAME);
            addDefaultPageOption(connection.getInstanceName(), ConnectionDefaultPage.DefaultPageConnectionType.CONNECTION_WITH_INSTANCENAME);
        }
    }

    /**
     * Matches names case-insensitively, whatever the entry type. A matching entry counts only if
     * its selected page is not blank, so when the only match has a blank page, another blank entry
     * is appended. For example, with ("Phone", device, "") already present, calling this with
     * "Phone" adds a second ("Phone", type, "").
     */
    private void addDefaultPageOption(String name, ConnectionDefaultPage.DefaultPageConnectionType type)
    {
        boolean alreadyPresent = false;
        for(ConnectionDefaultPage defaultPage : defaultPages)
        {
            if (defaultPage.getId().equalsIgnoreCase(name))
            {
                if (!defaultPage.getSelectedPage().isBlank())
                    alreadyPresent = true;
            }
        }
        if (!alreadyPresent)
        {
            ConnectionDefaultPage newDefaultPageObject = new ConnectionDefaultPage(name, type, "");
            defaultPages.add(newDefaultPageObject);
        }
    }

    public void createConnection(SSLSocket connectionSocket, ConnectionProtocol protocol)
    {
        Logger.get().log("MultipleConnection", "Incoming "+protocol.toString()+" connection, processing... "+connectionSocket.getInetAddress().getHostAddress());
        MobileConnection oldConnection = getConnectionWith(connectionSocket.getInetAddress().getHostAddress());
        if (oldConnection != null)
        {
            Logger.get().log("MultipleConnection", "Active Connection object found for device, attempt will be ignored...");
        }
        // The connection is listed before start, so it is already in the list when its thread
        // begins.
        MobileConnection connection = new MobileConnection(connectionSocket, protocol);
        connections.add(connection);
        connection.start();
    }

    /**
     * Returns the first connection whose IP matches case-insensitively, or null.
     */
    private MobileConnection getConnectionWith(String hostAddress) {
        for(MobileConnection ch: connections)
        {
            if (ch.getDeviceIp().equalsIgnoreCase(hostAddress))
                return ch;
        }
        return null;
    }

    /**
     * Returns the live list itself, so callers see and can change the manager's state.
     */
    public ArrayList<MobileConnection> getConnections() {
        return connections;
    }

    public void setConnectionStopped(MobileConnection mobileConnection) {
        // Rebuilding from preferences afterwards drops the stopped device's blank entries unless
        // they were saved.
        connections.remove(mobileConnection);

        reloadDefaultPageSettings();
        PubSub.get().post(new ConnectionStatesChangedMsg());

        // Recomputing here clears the current pro flag when the only connection with pro has just
        // gone.
        updateProStatus();
    }

    /**
     * Returns the live list; edits made through it persist only once saveDefaultPages runs.
     */
    public ArrayList<ConnectionDefaultPage> getConnectionDefaultPages() {
        return defaultPages;
    }

    public void saveDefaultPages()
    {
        Pref.get().setConnectionDefaultPages(defaultPages);
    }

    /**
     * Instance-name entries are searched before device-name entries, so an instance mapping wins
     * when a name appears as both. For example, ("Desk", device, "p1") and ("Desk", instance,
     * "p2") give "p2". The first match in list order is returned even if its page is blank, and ""
     * is returned when nothing matches.
     */
    public String getDefaultPageForInstanceOrDevice(String name)
    {
        String result = "";
        for(ConnectionDefaultPage pageConnection : defaultPages)
        {
            if (pageConnection.getType() == ConnectionDefaultPage.DefaultPageConnectionType.CONNECTION_WITH_INSTANCENAME)
            {
                if (pageConnection.getId().equalsIgnoreCase(name))
                {
                    return pageConnection.getSelectedPage();
                }
            }
        }
        for(ConnectionDefaultPage pageConnection : defaultPages)
        {
            if (pageConnection.getType() == ConnectionDefaultPage.DefaultPageConnectionType.CONNECTION_WITH_DEVICENAME)
            {
                if (pageConnection.getId().equalsIgnoreCase(name))
                {
                    return pageConnection.getSelectedPage();
                }
            }
        }
        return result;
    }

    /**
     * Fetch a collection of all active pages
     * @return active pages collection
     */
    public ArrayList<String> getActivePages() {
        ArrayList<String> result = new ArrayList<>();
        for (MobileConnection m : connections)
        {
            // Paths are deduplicated by exact, case-sensitive equality, keeping the order in which
            // they first appear.
            if (!result.contains(m.getCurrentPagePath()))
                result.add(m.getCurrentPagePath());
        }
        return result;
    }

    /**
     * Only the main connection can receive the page, so with sendToMain false or no main
     * connection, nothing is sent.
     */
    public void sendPage(TemplatePage page, boolean sendToMain, String id) {
        if (page == null)
            return;

        MobileConnection m = null;
        if (sendToMain)
        {
            m = getMainMobileConnection();
        }
        if (m != null)
        {
            m.openPageOnMobile(page);
        }
    }

    public MobileConnection getMainMobileConnection() {
        for (MobileConnection m : connections)
        {
            // connection type 1 marks the main device
            if (m.getConnectionType() == 1)
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns "" rather than null when no main connection exists.
     */
    public String getCurrentPagePathOfMainConnection() {
        MobileConnection m = getMainMobileConnection();
        if (m == null)
            return "";
        return m.getCurrentPagePath();
    }

    /**
     * Sends to every connection without checking its current page. The altered flag is true only
     * when the type equals ButtonImage.TYPE_ALTERED.
     */
    public void sendImage(int buttonImageType, String alteredImageName, File imageFile, int x, int y, String pagePath) {
        for (MobileConnection m : connections)
            m.sendImage(pagePath, x, y, imageFile, alteredImageName, buttonImageType == ButtonImage.TYPE_ALTERED);
    }

    /**
     * Every device showing the deleted path, compared case-insensitively, is moved to the base
     * template page.
     */
    public void notifyPageIsDeleted(String pagePath) {
        for (MobileConnection m : connections)
        {
            if (m.getCurrentPagePath().equalsIgnoreCase(pagePath))
            {
                TemplatePage p = PageManager.get().getPage(Api.BASE_TEMPLATE_PATH);
                m.openPageOnMobile(p);
            }
        }
    }

    /**
     * Sends the whole page again to the devices on that path; nothing is sent if the page is not
     * found.
     */
    public void notifyPageNeedsFullUpdate(String pagePath) {
        TemplatePage p = PageManager.get().getPage(pagePath);
        if (p != null) {
            for (MobileConnection m : connections) {
                if (m.getCurrentPagePath().equalsIgnoreCase(pagePath)) {
                    m.openPageOnMobile(p);
                }
            }
        }
    }

    /**
     * page must not be null, because its path is read for every connection.
     */
    public void updateButton(TemplatePage page, int x, int y) {
        for (MobileConnection m : connections)
        {
            if (m.getCurrentPagePath().equalsIgnoreCase(page.getPath()))
            {
                m.sendUpdateButton(page, x, y);
            }
        }
    }

    /**
     * Forwarded to all connections; this method does not filter by page.
     */
    public void renameFreePage(String oldPage, String newPage) {
        for (MobileConnection m : connections) {
            m.renameFreePage(oldPage, newPage);
        }
    }

    public void updatePageBackground(TemplatePage currentPage) {
        for (MobileConnection m : connections) {
            m.updatePageBackground(currentPage);
        }
    }

    public void resetPageSystemsFor(TemplatePage currentPage) {
        for (MobileConnection m : connections) {
            m.resetPageSystemsFor(currentPage);
        }
    }

    public boolean atLeastOneDeviceHasPro()
    {
        return isConnectedToAtLeastOneProUpgrade;
    }

    /**
     * Refreshes the past-use flag first. The current flag becomes true at the first connection
     * whose getCurrentState() is 3 and which has pro, and false if none does. The session flag is
     * not cleared here.
     */
    public void updateProStatus()
    {
        updateHasBeenUsingProState();
        for(MobileConnection m : connections)
        {
            if (m.getCurrentState() == 3)
            {
                if (m.hasPro())
                {
                    isConnectedToAtLeastOneProUpgrade = true;
                    hasBeenConnectedToProThisSession = true;
                    return;
                }
            }
        }
        isConnectedToAtLeastOneProUpgrade = false;
    }

    private void updateHasBeenUsingProState()
    {
        // Once the flag is true, the purchase record is not queried again.
        if (!hasBeenConnectedToProInThePast)
            hasBeenConnectedToProInThePast = new UpgradePurchaseInfo(1).hasBeenUsed();
    }

    /**
     * Overrides the past-use flag. A forced true stays true, while a forced false is checked
     * against the purchase record on the next updateProStatus.
     */
    public void forceUpdateBeenUsingProState(boolean isActive)
    {
        hasBeenConnectedToProInThePast = isActive;
    }

    public boolean hasBeenUsingProInThePast()
    {
        return hasBeenConnectedToProInThePast;
    }

    public boolean hasProThisSession() {
        return hasBeenConnectedToProThisSession;
    }

    /**
     * Builds a new purchase record on every call, so the result is never cached.
     */
    public boolean isUpgradeUsedInPast(int guId) {
        return new UpgradePurchaseInfo(guId).hasBeenUsed();
    }

    public int getMaxConnectionsEver()
    {
        return Pref.get().getHighestConnectionsAtOneTimeCount();
    }

    /**
     * Only connections that pass isValidConnection are counted, and preferences keep the highest
     * count ever seen. For example, three listed connections with two valid ones offer 2, which is
     * stored only if it beats the stored value.
     */
    public void updateMaxConnectionsEver()
    {
        int cnt = 0;
        for(MobileConnection connection : connections)
        {
            if (connection.isValidConnection())
                cnt++;
        }
        Pref.get().updateHighestConnectionsAtOneTimeCountIfHigher(cnt);
    }

    /**
     * For each connection whose current page holds a button with this id, a separate update thread
     * is started carrying one refreshWebview package with the button's grid position. Two devices
     * on the same page therefore each start their own thread.
     */
    public void doActionRefreshWebview(String webviewId) {
        for (MobileConnection m : connections)
        {
            TemplatePage p = PageManager.get().getPage(m.getCurrentPagePath());
            if (p != null)
            {
                GridLocation loc = p.getButtonLocationById(webviewId);
                if (loc != null)
                {
                    DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
                    updateThread.setPagePath(p.getPath());

                    JSONObject changeObject = new JSONObject();
                    changeObject.put("type", "refreshWebview");
                    changeObject.put("btnX", loc.x);
                    changeObject.put("btnY", loc.y);
                    changeObject.put("pageTitle", p.getPath());
                    updateThread.addPackage(changeObject);
                    updateThread.start();
                }
            }
        }
    }

    /**
     * Works like doActionRefreshWebview, except that the package type is loadUrlWebview and it
     * also carries the url.
     */
    public void doActionLoadUrlWebview(String webviewId, String url) {
        for (MobileConnection m : connections)
        {
            TemplatePage p = PageManager.get().getPage(m.getCurrentPagePath());
            if (p != null)
            {
                GridLocation loc = p.getButtonLocationById(webviewId);
                if (loc != null)
                {
                    DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
                    updateThread.setPagePath(p.getPath());

                    JSONObject changeObject = new JSONObject();
                    changeObject.put("type", "loadUrlWebview");
                    changeObject.put("btnX", loc.x);
                    changeObject.put("btnY", loc.y);
                    changeObject.put("webviewUrl", url);
                    changeObject.put("pageTitle", p.getPath());
                    updateThread.addPackage(changeObject);
                    updateThread.start();
                }
            }
        }
    }

    /**
     * Checks for an exact, case-sensitive match against the deduplicated paths from
     * getActivePages.
     */
    public boolean isPageActiveWithPath(String pagePath) {
        return getActivePages().contains(pagePath);
    }
}
