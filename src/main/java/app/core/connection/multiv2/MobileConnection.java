/*
 * Represents one connected mobile device and runs its session over a socket from handshake to
 * close. A SingleConnectionThread does the socket I/O, and its listener callbacks drive everything
 * else. Typed control messages are handled here, and untyped ones go to Communication. The
 * CONNECTED state starts a ping watchdog and, after a short delay, loads the device's starting
 * page. Page navigation keeps a history and limits devices without the pro upgrade to one free
 * page besides (main). Outgoing data is queued as JSON strings through the same thread. The
 * constructor must be followed by start(). After cleanup, the thread and timer fields are null, so
 * an instance is not reused.
 */
package app.core.connection.multiv2;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.AddFileWatcherMsg;
import app.categories.fileio.msg.UpdateAllFileWatchersMsg;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.navigation.msg.OnPageChangedMsg;
import app.categories.visuals.KeepButtonImageLinkedToExternalFileEvent;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.connection.MobilePlatform;
import app.core.connection.localevents.UpdateVersionMessageEvent;
import app.core.connection.multiv2.msg.MainConnectedDeviceResolutionUpdateMsg;
import app.core.dynamictext.msg.PageHasUpdaterEvent;
import app.core.dynamictext.msg.RemoveTrackersEvent;
import app.core.dynamictext.msg.UpdateTrackersEvent;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.Message;
import app.core.objects.StringBooleanPair;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwarenessManager;
import app.core.tpcontrols.base.BaseControl;
import app.core.utilities.Pref;
import app.integrations.obs.msg.AddNewObsVideoListener;
import app.integrations.obs.msg.UpdateObsVideoUpdaters;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.sdk.Sdk;
import app.section.events.EventLocation;
import app.section.events.EventRegistry;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.upgrades.UpgradePurchaseInfo;
import app.utils.FileUtil;
import app.utils.ImageUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.StateUtils;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class MobileConnection {

    private static final String TAG = "MultipleConnection";

    /**
     * Interval in milliseconds of the ping watchdog. It is also used twice, plus one extra second,
     * as the silence limit that counts as a lost connection.
     */
    public static final long PING_TIME = 10000L;
    /**
     * Normal lifecycle states run 0 to 3 in handshake order. The 99x values are error states, so a
     * comparison like state < CONNECTION_STATE_CONNECTED does not separate good states from
     * failures.
     */
    public static final int CONNECTION_STATE_START = 0;
    public static final int CONNECTION_STATE_HANDSHAKE_START = 1;
    public static final int CONNECTION_STATE_HANDSHAKE_DONE = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_ERROR_PONG_DELAYED = 991;
    public static final int CONNECTION_STATE_ERROR_CONNECTION_LOST = 992;
    public static final int CONNECTION_STATE_ERROR_TIMEOUT = 993;

    /**
     * Role of the device: 0 until device info arrives, then main or secondary. Only a main device
     * broadcasts its resolution and falls back to the global default page.
     */
    public static final int DEVICE_CONNECTION_TYPE_UNINITIATED = 0;
    public static final int DEVICE_CONNECTION_TYPE_MAIN = 1;
    public static final int DEVICE_CONNECTION_TYPE_SECONDARY = 2;
    /**
     * One shared frame, built once in the static block below and sent as the reply to every ping
     * on every connection.
     */
    public static JSONObject pongMessage = new JSONObject();

    static {
        pongMessage.put("type", "pong");
    }

    /**
     * Prebuilt close frame with the message text and numeric reason set in the static block,
     * shared by all instances.
     */
    public static JSONObject timeoutMessage = new JSONObject();

    static {
        timeoutMessage.put("type", "close");
        timeoutMessage.put("msg", "Timeout");
        timeoutMessage.put("reason", 2);
    }

    /**
     * Shared by all connections in the process. It stays true until the first device reaches
     * CONNECTED, and triggerDeviceConnectedEvent reads it before it is cleared, so only that first
     * device reports "1".
     */
    private static AtomicBoolean isFirstConnection = new AtomicBoolean(true);
    private static AtomicBoolean isFirstProConnection = new AtomicBoolean(true);
    private ConnectionProtocol protocol = ConnectionProtocol.UNKNOWN;
    private SingleConnectionThread connectionThread;
    /**
     * Last state reported by the connection thread or set by closeConnection. The listener
     * compares against it so that side effects run only on a real transition.
     */
    private int currentState = CONNECTION_STATE_START;
    private String deviceName = "";
    private String instanceName = "";
    private String deviceIp = "";
    /**
     * Address taken from the socket itself, kept next to deviceIp, which is whatever address the
     * device reported about itself. The two can differ.
     */
    private String networkingIp = "";
    private MobilePlatform os = MobilePlatform.UNKNOWN;
    private int appCode = 1;

    private int connectionType = DEVICE_CONNECTION_TYPE_UNINITIATED;

    /**
     * Defaults used until the device supplies a resolution. They match the fallbacks used when a
     * supplyResolution message omits a field.
     */
    private int deviceWidth = 1000;
    private int deviceHeight = 667;
    /**
     * Time in milliseconds of the last inbound message of any kind, not only pings. The watchdog
     * compares it against the clock.
     */
    private long lastPing = System.currentTimeMillis();
    /**
     * Single-use timer: once cancelled in cleanup it can't schedule again, which is one reason an
     * instance isn't restarted.
     */
    private Timer pingponger = new Timer();
    private String currentPagePath = "";
    private String previousPagePath = "";
    /**
     * Path of the one non-(main) page a device without pro has opened. Once set, other pages are
     * refused unless they are titled (main).
     */
    private String freePage = "";
    /**
     * Navigation stack of page paths, newest last. Consecutive duplicates are collapsed when pages
     * are added.
     */
    private ArrayList<String> history = new ArrayList<>();
    /**
     * Optional page and request supplied before the handshake finished. They are consumed once
     * after connecting, and initialPagePath is cleared when a page refresh uses it.
     */
    private String initialPagePath = "";
    private String initialMessage = "";
    /**
     * Purchase state keyed by numeric upgrade id. It is filled with six fixed ids on the first
     * upgrade update and is empty before that, so hasPro is false until upgrade info arrives.
     */
    private HashMap<Integer, UpgradePurchaseInfo> upgrades = new HashMap<>();

    /**
     * Only wires up the connection thread and its listener. Nothing is read from the socket until
     * start() is called.
     */
    public MobileConnection(SSLSocket connectionSocket, ConnectionProtocol protocol) {
        this.protocol = protocol;

        if (connectionThread != null) {
            try {
                connectionThread.kill();
            } catch (Exception e) {
                Logger.get().logError(TAG, "Connection Thread still running, force killing it failed...");
            }
        }

        connectionThread = new SingleConnectionThread(connectionSocket, new SingleConnectionThread.SingleConnectionListener() {
            @Override
            public void onNewMessage(String message) {
                // Any inbound message counts as proof of life for the watchdog, so a chatty device
                // never needs explicit pings.
                lastPing = System.currentTimeMillis();
                JSONObject msg = new JSONObject(message);
                // Messages with a "type" field are connection control and handled here. Everything
                // else is an application request passed to Communication.
                if (msg.has("type")) {
                    switch (msg.getString("type")) {
                        case "ping":
                            // Sent as important so the reply can be queued ahead of ordinary
                            // traffic and keep the device's own liveness check satisfied.
                            sendMessage(pongMessage.toString(), true);
                            break;
                        case "close":
                            // The role is reset before closing so that the connection no longer
                            // reports itself as main or secondary while it is torn down.
                            connectionType = DEVICE_CONNECTION_TYPE_UNINITIATED;
                            closeConnection("Received Close Call from client");
                            break;
                        case "supplyResolution":
                            try {
                                JSONObject receivedMsg = new JSONObject(message);
                                if (receivedMsg != null) {
                                    // Only stores the size; unlike onNewDeviceInfo, no main-device
                                    // resolution broadcast is posted here. A missing field falls
                                    // back to 1000 or 667.
                                    setDeviceFieldResolution(receivedMsg.optInt("deviceWidth", 1000), receivedMsg.optInt("deviceHeight", 667));
                                }
                            } catch (Exception e) {
                                Logger.get().logError(TAG, "Could not read incoming message: " + e.getMessage());
                            }
                            break;
                        case "deviceRotation":
                            try {
                                JSONObject receivedMsg = new JSONObject(message);
                                if (receivedMsg != null) {
                                    triggerDeviceRotationEvent(receivedMsg);
                                }
                            } catch (Exception e) {
                                Logger.get().logError(TAG, "Could not read incoming message: " + e.getMessage());
                            }
                            break;
                        case "deviceIdUpdate":
                            try {
                                JSONObject receivedMsg = new JSONObject(message);
                                if (receivedMsg != null) {
                                    // Update device id
                                    String oldinstancename = getInstanceName();
                                    // If "value" is absent the current name is kept, so the log
                                    // line shows the same id twice. Default page settings are
                                    // reloaded because defaults can be keyed by instance name.
                                    setInstanceName(msg.optString("value", getInstanceName()));

                                    Logger.get().log(TAG, "Updated device id: " + oldinstancename + " -> " + getInstanceName());
                                    MultiConnectionManager.get().reloadDefaultPageSettings();
                                }
                            } catch (Exception e) {
                                Logger.get().logError(TAG, "Could not read incoming message: " + e.getMessage());
                            }
                            break;
                        case "supplyUpgradeInfo":
                            try {
                                JSONObject receivedMsg = new JSONObject(message);
                                // Reads the six known upgrade ids from the "upgrades" object into
                                // the map. Unlike onUpgradeInfo, this path does not post a
                                // pro-state event.
                                updateUpgradeInfo(receivedMsg);
                            } catch (Exception e) {
                                Logger.get().logError(TAG, "Could not read incoming message: " + e.getMessage());
                            }
                            break;
                    }
                } else {
                    // Untyped messages are parsed as Message objects and processed with this
                    // connection as the reply target.
                    Message messageObj = Message.fromJsonString(message);
                    Communication.processRequest(messageObj, MobileConnection.this);
                }
            }

            @Override
            public void onConnectionStateChange(int state) {
                // Side effects run only when the state actually changes. setCurrentState below
                // runs for every report, including repeats.
                if (currentState != state) {
                    if (state == CONNECTION_STATE_CONNECTED) {
                        lastPing = System.currentTimeMillis();
                        // Checks every 10 s after a 10 s delay and closes when silence exceeds 21
                        // s. Example: last message at 0 ms gives checks at 10,000 and 20,000 that
                        // pass, and at 30,000 the test 21,000 < 30,000 closes the connection.
                        pingponger.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (lastPing + PING_TIME + PING_TIME + 1000 < System.currentTimeMillis()) {
                                    setCurrentState(CONNECTION_STATE_ERROR_PONG_DELAYED);
                                    Logger.get().log(TAG, "State Changed: Due to Ping Pong failed...");
                                    closeConnectionAndCleanupObjects();
                                }
                            }
                        }, PING_TIME, PING_TIME);

                        // After handshake, send a refresh or the current template page
                        if (!initialPagePath.isBlank() && !initialMessage.isBlank()) {
                            // Initial message was given before connecting, run it after loading the default page
                            Tools.runDelayed(500, () -> {
                                // The 500 ms delay lets default page settings load first. The page
                                // is refreshed before the stored initial request runs, so that
                                // request acts on a loaded page; refreshPageOnMobile also consumes
                                // initialPagePath.
                                MultiConnectionManager.get().reloadDefaultPageSettings();
                                refreshPageOnMobile(null);
                                MultiConnectionManager.get().updateMaxConnectionsEver();

                                // Runs once per connection. initialMessage is not cleared here,
                                // but this branch is only taken on the transition into CONNECTED.
                                Message message = Message.fromJsonString(initialMessage);
                                Communication.processRequest(message, MobileConnection.this);
                            });
                        } else {
                            // Just delay to load default page
                            Tools.runDelayed(500, () -> {
                                // Without a stored initial request, only the default page settings
                                // are reloaded and the page is sent after the same 500 ms delay.
                                MultiConnectionManager.get().reloadDefaultPageSettings();
                                refreshPageOnMobile(null);
                                MultiConnectionManager.get().updateMaxConnectionsEver();
                            });
                        }

                        // The connected event is fired before the first-connection flag is cleared
                        // below, so it still sees the flag as true for the first device.
                        logConnectedDevice();
                        triggerDeviceConnectedEvent();

                        if (MobileConnection.isFirstConnection.get()) {
                            MobileConnection.isFirstConnection.set(false);
                        }
                        // A null argument here, unlike the boolean posted after upgrade info,
                        // announces the connection without a pro state.
                        PubSub.get().post(new UpdateVersionMessageEvent(null));
                    } else if (state == CONNECTION_STATE_ERROR_TIMEOUT) {
                        // Timeout reported by the connection thread, which tears the session down
                        // the same way as a failed ping.
                        Logger.get().log(TAG, "State Changed: Due to timeout");
                        closeConnectionAndCleanupObjects();
                    } else if (state == CONNECTION_STATE_START) {
                        // A report of START after another state means the thread went back to its
                        // initial state, which is treated as a disconnect.
                        Logger.get().log(TAG, "Cleaning up connections...");
                        closeConnectionAndCleanupObjects();
                    }
                }

                setCurrentState(state);
            }

            @Override
            public void onNewDeviceInfo(String deviceName, String instanceName, String deviceIp, MobilePlatform os,
                                        int appCode, int connectionType, int deviceWidth, int deviceHeight) {
                // Stores everything the device reported during the handshake. The device's own IP
                // and the socket's peer address are both kept because they can differ.
                setDeviceName(deviceName);
                setInstanceName(instanceName);
                setDeviceIp(deviceIp);
                setNetworkingIp(connectionSocket.getInetAddress().getHostAddress());
                setPlatform(os);
                setAppCode(appCode);
                setConnectionType(connectionType);
                setDeviceFieldResolution(deviceWidth, deviceHeight);

                // Only the main device's resolution is broadcast. Secondary devices just store
                // theirs.
                if (connectionType == DEVICE_CONNECTION_TYPE_MAIN) {
                    PubSub.get().post(new MainConnectedDeviceResolutionUpdateMsg(deviceWidth, deviceHeight));
                }
            }

            @Override
            public void onUpgradeInfo(ArrayList<StringBooleanPair> upgradeInfoList) {
                // Stores the purchase states first, then derives pro from id 1. If the list holds
                // id 1 more than once, the last pair wins; a null list leaves pro false.
                updateUpgradeInfo(upgradeInfoList);

                boolean proActive = false;
                if (upgradeInfoList != null) {
                    for (StringBooleanPair pair : upgradeInfoList) {
                        // Keys must be decimal integers, otherwise parseInt throws out of this
                        // callback.
                        int id = Integer.parseInt(pair.getKey());
                        if (id == 1) {
                            proActive = pair.isValue();
                        }
                    }
                }

                if (proActive) {
                    // Trigger update of multi connection manager to send out new pro state
                    MultiConnectionManager.get().forceUpdateBeenUsingProState(true);
                }

                PubSub.get().post(new UpdateVersionMessageEvent(proActive));
            }

            @Override
            public void onNewPageRequest() {
                // The device asked to redraw the current page, so stored visuals and connector
                // values are resent without resending the page layout.
                resendVisualsAndConnectors();
            }

            @Override
            public void onFinishedHandshake(String id) {
            }

            @Override
            public void onDeeplinkPage(String deeplink) {
                // Unknown deeplinks are logged and ignored, leaving whatever page loads by
                // default.
                TemplatePage page = PageManager.get().getPage(deeplink);
                if (page == null) {
                    Logger.get().log("Pages", "Connection was opened with a deeplink but the provided Page does not exist. Please ensure the path is correct.");
                    return;
                }

                // Goes through openPageOnMobile, so the free-page limit for devices without pro
                // still applies to deeplinks.
                openPageOnMobile(page);
            }

            @Override
            public void onInitialExecute(String pagePath, String message) {
                // Only stored here. It is consumed once the connection reaches CONNECTED, and it
                // only runs if both values are non-blank.
                initialPagePath = pagePath;
                initialMessage = message;
            }
        });
    }

    /**
     * Publishes the rotation as DEVICE_ROTATED_EVENT. All values are passed as strings, and
     * missing numbers become "0".
     */
    protected void triggerDeviceRotationEvent(JSONObject receivedMsg) {
        Logger.get().log("Utilities", "Device rotation detected, emitting Rotate Device Event.");

        LocalStates ls = new LocalStates();
        ls.add(LocalStatesManager.LOCAL_STATE_DEVICE_ROTATION_ORIENTATION.code, "" + receivedMsg.optInt("orientation", 0));
        ls.add(LocalStatesManager.LOCAL_STATE_DEVICE_ROTATION_SCREENWIDTH.code, "" + receivedMsg.optInt("screenWidth", 0));
        ls.add(LocalStatesManager.LOCAL_STATE_DEVICE_ROTATION_SCREENHEIGHT.code, "" + receivedMsg.optInt("screenHeight", 0));
        ls.add(LocalStatesManager.LOCAL_STATE_DEVICE_ROTATION_DEVICENAME.code, getDeviceName());
        ls.add(LocalStatesManager.LOCAL_STATE_DEVICE_ROTATION_INSTANCENAME.code, getInstanceName());
        // Read as a string, not an int, so whatever the device sends is passed on unchanged, with
        // "0" when absent.
        ls.add(LocalStatesManager.LOCAL_STATE_DEVICE_ROTATION_ISONLOAD.code, receivedMsg.optString("isOnLoad", "0"));

        EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg("DEVICE_ROTATED_EVENT");
        msg.setLocalStates(ls);
        EventRegistry.get().triggerEvents(msg);
    }

    /**
     * Publishes DEVICE_CONNECTED_EVENT with identity, protocol, role and both IP addresses. The
     * type is the readable label from getDeviceConnectionType, not the numeric code.
     */
    protected void triggerDeviceConnectedEvent() {
        Logger.get().log("Utilities", "Device connection detected, emitting Connected Device Event.");

        LocalStates ls = new LocalStates();
        ls.add(LocalStatesManager.LOCAL_STATE_CONNECTED_DEVICE_NAME.code, deviceName);
        ls.add(LocalStatesManager.LOCAL_STATE_CONNECTED_DEVICE_INSTANCE_NAME.code, instanceName);
        ls.add(LocalStatesManager.LOCAL_STATE_CONNECTED_DEVICE_PROTOCOL.code, protocol.toString());
        ls.add(LocalStatesManager.LOCAL_STATE_CONNECTED_DEVICE_TYPE.code, getDeviceConnectionType(connectionType));
        ls.add(LocalStatesManager.LOCAL_STATE_CONNECTED_DEVICE_PROVIDED_IP.code, deviceIp);
        ls.add(LocalStatesManager.LOCAL_STATE_CONNECTED_DEVICE_ACTUAL_IP.code, networkingIp);
        ls.add(LocalStatesManager.LOCAL_STATE_CONNECTED_DEVICE_IS_FIRST.code, isFirstConnection.get() ? "1" : "0");

        EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg("DEVICE_CONNECTED_EVENT");
        msg.setLocalStates(ls);
        EventRegistry.get().triggerEvents(msg);
    }

    /**
     * Replays stored visual state and connector values for every cell of the current page. It
     * returns silently if the current path names no known page. A 5×3 page gives 15 cells in each
     * of the two passes.
     */
    private void resendVisualsAndConnectors() {
        TemplatePage page = PageManager.get().getPage(currentPagePath);
        if (page == null) {
            return;
        }
        page.getPath();
        // Resend Visuals
        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                // Every visual change is redone before any connector value is sent, because the
                // two passes run one after the other over the whole grid.
                StateUtils.redoVisualStateChanges(page.getTouchObject(x, y), page, new GridLocation(x, y), this);
            }
        }
        // Resend Connectors
        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                // Sends each connector's current value to this device only.
                for (BaseAction connector : page.getTouchObject(x, y).getConnectors()) {
                    StateAwarenessManager.getInstance().sendCurrentStateToMobile(connector, this);
                }
            }
        }
    }

    /**
     * Logs the old and new states, marks the connection as START and then tears it down.
     */
    protected void closeConnection(String reason) {
        Logger.get().log(TAG, "State Changed: " + currentState + " -> " + CONNECTION_STATE_START + " (" + reason + ")");
        setCurrentState(CONNECTION_STATE_START);
        closeConnectionAndCleanupObjects();
    }

    /**
     * Deregisters from the manager, stops the thread and cancels the watchdog. It leaves both
     * fields null, so it must run at most once per instance, and sendMessage becomes a no-op
     * afterwards.
     */
    protected void closeConnectionAndCleanupObjects() {
        MultiConnectionManager.get().setConnectionStopped(this);
        connectionThread.kill();
        connectionThread = null;
        // Timer.cancel also stops the repeating watchdog task, so no further ping checks fire
        // after close.
        pingponger.cancel();
        pingponger = null;
    }

    /**
     * Stores the size only; it does not notify other components.
     */
    protected void setDeviceFieldResolution(int deviceWidth, int deviceHeight) {
        this.deviceWidth = deviceWidth;
        this.deviceHeight = deviceHeight;
    }

    protected void logConnectedDevice() {
        String ident = "                                            ";
        String log = "New Device Connected!\n" +
                ident + "Type:         " + getDeviceConnectionType(connectionType) + "\n" +
                ident + "Device Id:    " + instanceName + "\n" +
                ident + "Device Name:  " + deviceName + "\n" +
                ident + "Device ip:    " + deviceIp + "\n" +
                ident + "Actual ip:    " + networkingIp + "\n" +
                ident + "Protocol:     " + protocol.toString();
        Logger.get().log(TAG, log);
    }

    /**
     * Maps the numeric role to a label. Any value other than 1 or 2, including 0, reads
     * "Uninitialised".
     */
    public String getDeviceConnectionType(int type) {
        switch (type) {
            case DEVICE_CONNECTION_TYPE_MAIN:
                return "Main Connection";
            case DEVICE_CONNECTION_TYPE_SECONDARY:
                return "Secondary Connection";
            default:
                return "Uninitialised";
        }
    }

    /**
     * Converts the JSON form into StringBooleanPair entries for the six known ids and passes them
     * on. An id missing from "upgrades" is recorded as not purchased. A message without "upgrades"
     * changes nothing.
     */
    protected void updateUpgradeInfo(JSONObject receivedMsg) {
        if (receivedMsg != null) {
            if (receivedMsg.has("upgrades")) {
                JSONObject upgradesJson = receivedMsg.getJSONObject("upgrades");
                ArrayList<StringBooleanPair> result = new ArrayList<>();

                result.add(new StringBooleanPair("1", upgradesJson.optBoolean("1", false)));
                result.add(new StringBooleanPair("101", upgradesJson.optBoolean("101", false)));
                result.add(new StringBooleanPair("201", upgradesJson.optBoolean("201", false)));
                result.add(new StringBooleanPair("501", upgradesJson.optBoolean("501", false)));
                result.add(new StringBooleanPair("601", upgradesJson.optBoolean("601", false)));
                result.add(new StringBooleanPair("701", upgradesJson.optBoolean("701", false)));

                updateUpgradeInfo(result);
            }
            if (receivedMsg.has("anchor")) {
            }
        }
    }

    /**
     * The map is filled with the six known ids the first time it is empty. After that, only
     * entries already in the map are updated.
     */
    protected void updateUpgradeInfo(ArrayList<StringBooleanPair> upgradeInfoList) {
        if (upgrades.size() < 1) {
            upgrades.put(1, new UpgradePurchaseInfo(1));
            upgrades.put(101, new UpgradePurchaseInfo(101));
            upgrades.put(201, new UpgradePurchaseInfo(201));
            upgrades.put(601, new UpgradePurchaseInfo(601));
            upgrades.put(501, new UpgradePurchaseInfo(501));
            upgrades.put(701, new UpgradePurchaseInfo(701));
        }
        if (upgradeInfoList != null) {
            for (StringBooleanPair pair : upgradeInfoList) {
                // Keys are parsed as integers, so a non-numeric key throws NumberFormatException.
                int id = Integer.parseInt(pair.getKey());
                UpgradePurchaseInfo upgradeInfo = upgrades.get(id);
                // Ids outside the six seeded ones are ignored rather than added.
                if (upgradeInfo != null) {
                    upgradeInfo.setPurchaseState(pair.isValue());
                }
            }
        }
    }

    /**
     * Messages are queued on the connection thread, which keeps send order. After cleanup the
     * thread is null and the message is silently dropped.
     */
    public void sendMessage(String message, boolean isImportant) {
        if (connectionThread != null) {
            connectionThread.queueMessage(message, isImportant);
        }
    }

    /**
     * Uses the thread's separate low-priority queue, for video frame updates, and is also dropped
     * silently after close.
     */
    public void sendLowPrioMessage(VideoUpdateLowPrioMessage message, boolean isImportant) {
        if (connectionThread != null) {
            connectionThread.queueLowPrioMessage(message);
        }
    }

    /**
     * Must be called exactly once after construction. It fails once cleanup has nulled the thread.
     */
    public void start() {
        connectionThread.start();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public String getNetworkingIp() {
        return networkingIp;
    }

    public void setNetworkingIp(String networkingIp) {
        this.networkingIp = networkingIp;
    }

    public MobilePlatform getPlatform() {
        return os;
    }

    public void setPlatform(MobilePlatform os) {
        this.os = os;
    }

    public int getAppCode() {
        return appCode;
    }

    public void setAppCode(int appCode) {
        this.appCode = appCode;
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public int getDeviceHeight() {
        return deviceHeight;
    }

    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    /**
     * Every state write, changed or not, also makes the manager recompute pro status across
     * connections.
     */
    public void setCurrentState(int currentState) {
        this.currentState = currentState;
        MultiConnectionManager.get().updateProStatus();
    }

    /**
     * Picks the page to show, applies the free-page limit, sends it and sets up its systems. A
     * message whose pageId is not "getCurrentPage" selects that page. Otherwise the current path
     * is kept, or a default is chosen when it is blank. With a null message only the current or
     * default page is used.
     */
    public void refreshPageOnMobile(Message message) {
        // "getCurrentPage" is a request to resend the current page, so it doesn't overwrite
        // currentPagePath.
        if (message != null && message.getData().has("pageId") && !message.getData().getString("pageId").equalsIgnoreCase("getCurrentPage")) {
            previousPagePath = currentPagePath;
            currentPagePath = message.getData().getString("pageId");
        }
        // Fallback order when no page is known yet: a stored initial page, then for a main device
        // the global default, then a default for the instance name, then one for the device name,
        // then the base template.
        if (currentPagePath == null || currentPagePath.isBlank()) {
            // Load default page on device
            if (!initialPagePath.isBlank()) {
                // The initial page is used once and cleared, so later refreshes fall through to
                // the normal defaults.
                currentPagePath = initialPagePath;
                initialPagePath = "";
            }

            // Only the main device uses the global default page. Secondary devices go on to the
            // per-instance or per-device defaults.
            if (connectionType == DEVICE_CONNECTION_TYPE_MAIN && (currentPagePath == null || currentPagePath.isBlank())) {
                currentPagePath = Pref.get().getDefaultPage();
            }

            if (currentPagePath == null || currentPagePath.isBlank()) {
                currentPagePath = MultiConnectionManager.get().getDefaultPageForInstanceOrDevice(instanceName);
                if (currentPagePath == null || currentPagePath.isBlank()) {
                    currentPagePath = MultiConnectionManager.get().getDefaultPageForInstanceOrDevice(deviceName);
                }
                if (currentPagePath == null || currentPagePath.isBlank()) {
                    // Last fallback. The state store's page history is then seeded with the global
                    // default so page tracking starts from a known entry.
                    currentPagePath = Api.BASE_TEMPLATE_PATH;

                    // Reset statestore page tracker
                    StateStore.getInstance().addPageHistory(Pref.get().getDefaultPage());
                }
            }
        } else {
            // A pending initial page overrides even a page that is already set, so a deeplinked
            // start still wins on the first refresh.
            if (!initialPagePath.isBlank()) {
                currentPagePath = initialPagePath;
                initialPagePath = "";
            }
            // A current page path was provided, set it!
            if (message == null || !message.getData().has("pageId") || message.getData().getString("pageId").equalsIgnoreCase("getCurrentPage")) {
                // Without a new target, previous and current are set to the same path, so plugins
                // see no navigation.
                previousPagePath = currentPagePath;
            }
        }

        // If the path names no page, the system default page is shown instead.
        TemplatePage page = PageManager.get().getPage(currentPagePath);
        if (page == null) {
            page = PageManager.get().getSystemsDefaultPage();
        }

        if (page != null) {
            // The history gets the requested path before the free-page check below.
            addPageToHistory(currentPagePath);

            // Example: without pro, with freePage "A.tml", a request for "B.tml" titled "B" is
            // logged and stops here with nothing sent. A page titled (main) passes anyway.
            if (!hasPro() && freePage != null && !freePage.isBlank() && !freePage.equalsIgnoreCase(page.getPath())) {
                if (page.getTitle().equalsIgnoreCase("(main)")) {
                    // Allowed anyway
                } else {
                    Logger.get().logError("Page Navigation", "Not allowed to switch to page " + page.getTitle() + ". Your free pages are already in use. Maximum of 2 pages (including (main)) are accessible in the free base version of Touch Portal.");
                    return;
                }
            }

            // Paths containing (main) or (Previous Page) never take up the free slot. Any other
            // page that passed the check becomes the free page.
            if (!page.getPath().contains("(main)") && !page.getPath().contains("(Previous Page)")) {
                freePage = page.getPath();
            }

            // The stored path becomes the page's own path, which can differ from the request when
            // the system default was used. Page-changed listeners fire only if it differs
            // case-insensitively.
            setCurrentPagePath(page.getPath());

            Logger.get().log(TAG, "Refreshing Page on mobile (" + this.deviceIp + ")...");

            // Sent as an ordinary, not important, message, so it keeps its order with the image
            // and value messages queued after it.
            JSONObject msg = new JSONObject();
            msg.put("type", "loadPage");
            msg.put("pageJson", page.toJsonForMobile());
            sendMessage(msg.toString(), false);

            // Plugins are told about the change with the path from before this refresh. An empty
            // string is passed when there is no instance name.
            Sdk.get().notifyPluginsPageChanged(
                    page.getPath(),
                    previousPagePath,
                    getDeviceIp(),
                    getDeviceName(),
                    getInstanceName() != null ? getInstanceName() : "");

            // Events and connectors are set up first, then stored visuals and connector values are
            // resent. openPageOnMobile skips the resend step.
            handleAllSystemsToSetupForPageAndButtons(page);

            // Resend Visuals and Connectors
            resendVisualsAndConnectors();
        } else {
            Logger.get().logError(TAG, "Could not send page back, it does not exist. - " + currentPagePath);
        }
    }

    /**
     * Walks every cell of the page. It registers listeners, starts updaters, watchers and video
     * feeds, and pushes slider and dial values. The three update triggers are posted only after
     * the whole grid is registered, so each system refreshes once.
     */
    private void handleAllSystemsToSetupForPageAndButtons(TemplatePage page) {
        // Setup Auto Updates, init events
        for (int x = 0; x < page.getColumns(); x++) {
            for (int y = 0; y < page.getRows(); y++) {
                TouchObject touchObject = page.getTouchObject(x, y);
                for (BaseAction event : touchObject.getEvents()) {
                    if (event.usesEventRegistry()) {
                        // Listener location for a button: grid position plus page path, so events
                        // from different pages don't collide.
                        EventLocation eventLocation = new EventLocation(1);
                        eventLocation.setButtonLocation(new GridLocation(x, y));
                        eventLocation.setPagePath(page.getPath());
                        EventRegistry.get().addListener(eventLocation, event.getActionType());
                    }
                    // Disabled auto-updaters post RemoveTrackersEvent, so a tracker left over from
                    // an earlier load of this button is removed.
                    if (event instanceof AutoUpdaterEvent autoUpdater) {
                        if (autoUpdater.isEnabled()) {
                            PubSub.get().post(new PageHasUpdaterEvent(x, y, autoUpdater.getUpdaterText(), page.getPath(), true));
                        } else {
                            PubSub.get().post(new RemoveTrackersEvent(x, y, page.getPath()));
                        }
                    } else if (event instanceof OnSourceOutputToIconEvent onSourceVideoEvent) {
                        PubSub.get().post(new AddNewObsVideoListener(x, y, onSourceVideoEvent.getSourceName(), onSourceVideoEvent.getInterval(), onSourceVideoEvent.getQuality(), page.getPath()));
                    } else if (event instanceof OnFileChangesEvent onFileChangeEvent) {
                        // The watched path may contain state placeholders, which are resolved once
                        // here. Later state changes don't move the watcher.
                        PubSub.get().post(new AddFileWatcherMsg(page.getPath(), StateStore.formatWithStateReplacement(onFileChangeEvent.getFilePath(), null)));
                    } else if (event instanceof KeepButtonImageLinkedToExternalFileEvent onKeepIconLinked) {
                        PubSub.get().post(new AddFileWatcherMsg(page.getPath(), onKeepIconLinked.getFilePath()));
                        // Also sends the linked image right away, so the button shows it before
                        // the file next changes.
                        onKeepIconLinked.sendImage(page, x, y, this);
                    }
                }

                // Setup connectors
                for (BaseAction connector : touchObject.getConnectors()) {
                    // Only sliders and dials get an initial value, each from its own connector id.
                    // Connectors on other control types are skipped here.
                    if (touchObject.getControlType() == BaseControl.TYPE_SLIDER) {
                        String connectorId = connector.getSliderConnectorId();
                        double value = StateAwarenessManager.getInstance().getConnectorState(connectorId);
                        sendConnectorValue(connectorId, value);
                    } else if (touchObject.getControlType() == BaseControl.TYPE_DIAL) {
                        String connectorId = connector.getDialConnectorId();
                        double value = StateAwarenessManager.getInstance().getConnectorState(connectorId);
                        sendConnectorValue(connectorId, value);
                    }
                }
            }
        }

        // After all systems are setup the first time, fire a trigger to make the systems update:
        PubSub.get().post(new UpdateTrackersEvent());
        // These three posts come after the loop so that trackers, video updaters and file watchers
        // update with every button of the page already registered.
        PubSub.get().post(new UpdateObsVideoUpdaters());
        PubSub.get().post(new UpdateAllFileWatchersMsg());
    }

    /**
     * Sends one connector value as a "cval" message with the connector id and a double value.
     */
    public void sendConnectorValue(String id, double value) {
        JSONObject json = new JSONObject();
        json.put("type", "cval");
        json.put("id", id);
        json.put("val", value);
        sendMessage(json.toString(), false);
    }

    /**
     * Collapses only consecutive duplicates. Example: [A, B] plus B stays [A, B], while [A, B]
     * plus A becomes [A, B, A].
     */
    private void addPageToHistory(String pageToLoad) {
        // Filter duplicates
        if (history.size() > 0 && history.get(history.size() - 1).equals(pageToLoad)) {
            return;
        }
        // Add page to history
        history.add(pageToLoad);
    }

    /**
     * Removes the current page and returns the one before it, which stays in the list as the new
     * current entry. Example: [A, B, C] becomes [A, B] and returns B. With one entry or none it
     * returns null and changes nothing.
     */
    public String popPageFromHistory() {
        if (history.size() > 1) {
            // Pop actual page
            history.remove(history.size() - 1);
            // Pop and return previous page
            return history.get(history.size() - 1);
        }
        return null;
    }

    public String getCurrentPagePath() {
        return currentPagePath;
    }

    /**
     * Logs every call, but posts OnPageChangedMsg only when the path differs case-insensitively.
     * Re-sending the same page with different letter case doesn't count as navigation.
     */
    public void setCurrentPagePath(String pagePath) {
        Logger.get().logWarning("Pages", "Navigating to " + pagePath + " on device " + deviceIp);
        boolean shouldTrigger = !pagePath.equalsIgnoreCase(this.currentPagePath);
        if (shouldTrigger) {
            // The old name is computed before the field changes, because getNameFromPath derives
            // its result from currentPagePath.
            String oldPath = currentPagePath;
            String oldPageName = getNameFromPath(oldPath);

            this.currentPagePath = pagePath;

            // Page did change! Trigger the event.
            OnPageChangedMsg msg = new OnPageChangedMsg(currentPagePath);
            LocalStates ls = new LocalStates();

            // Figure out name from path
            String prettyName = getNameFromPath(currentPagePath);

            ls.add(LocalStatesManager.LOCAL_STATE_CURRENT_PAGE_NAME.code, prettyName);
            ls.add(LocalStatesManager.LOCAL_STATE_CURRENT_PAGE_PATH.code, currentPagePath);
            ls.add(LocalStatesManager.LOCAL_STATE_PREVIOUS_PAGE_NAME.code, oldPageName);
            ls.add(LocalStatesManager.LOCAL_STATE_PREVIOUS_PAGE_PATH.code, oldPath);
            ls.add(LocalStatesManager.LOCAL_STATE_DEVICE_ID.code, instanceName);

            msg.setLocalStates(ls);

            PubSub.get().post(msg);
        }
    }

    /**
     * Takes the part of currentPagePath after the last platform separator and removes ".tml". With
     * "/" as separator, "pages/Home.tml" gives "Home".
     */
    private String getNameFromPath(String oldPath) {
        int lastIndex = currentPagePath.lastIndexOf(File.separator);
        return currentPagePath.substring(lastIndex + 1).replace(".tml", "");
    }

    /**
     * Navigates to a page object directly. The free-page limit and free-slot rules match
     * refreshPageOnMobile, but stored visuals aren't resent afterwards. A null page only logs an
     * error.
     */
    public void openPageOnMobile(TemplatePage page) {
        if (page != null) {
            if (!hasPro() && freePage != null && !freePage.isBlank() && !freePage.equalsIgnoreCase(page.getPath())) {
                if (page.getTitle().equalsIgnoreCase("(main)")) {
                    // Allowed anyway
                } else {
                    Logger.get().logError("Page Navigation", "Not allowed to switch to page " + page.getTitle() + ". Your free pages are already in use. Maximum of 2 pages (including (main)) are accessible in the free base version of Touch Portal.");
                    return;
                }
            }
            if (!page.getPath().contains("(main)") && !page.getPath().contains("(Previous Page)")) {
                freePage = page.getPath();
            }

            // Previous is recorded before the change, so plugins get the page the device is
            // leaving.
            previousPagePath = currentPagePath;
            setCurrentPagePath(page.getPath());
            addPageToHistory(currentPagePath);
            Logger.get().log(TAG, "Sending page data to mobile (" + this.getDeviceIp() + ") for Page " + page.getTitle());

            JSONObject msg = new JSONObject();
            msg.put("type", "loadPage");
            msg.put("pageJson", page.toJsonForMobile());
            sendMessage(msg.toString(), false);

            Sdk.get().notifyPluginsPageChanged(
                    page.getPath(),
                    previousPagePath,
                    this.deviceIp,
                    deviceName,
                    instanceName != null ? instanceName : "");

            // Sets up events and connectors for the new page. Stored visuals are not replayed
            // here, unlike refreshPageOnMobile.
            handleAllSystemsToSetupForPageAndButtons(page);
        } else {
            Logger.get().logError(TAG, "Could not send page back, it does not exist. - " + currentPagePath);
        }
    }

    public String debugString() {
        return deviceName + " (" + deviceIp + ")";
    }

    /**
     * Sends the title change on its own update thread for the page, not on this connection's
     * queue. It also stores the title on the page object so a later page reload shows it.
     */
    public void sendNewButtonTitle(TemplatePage page, GridLocation loc, String text) {
        DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
        updateThread.setPagePath(page.getPath());
        JSONObject changeObject = new JSONObject();
        changeObject.put("type", "updateButtonTitle");
        changeObject.put("btnX", loc.x);
        changeObject.put("btnY", loc.y);
        changeObject.put("btnTitle", text);
        changeObject.put("pageTitle", page.getTitle());

        updateThread.addPackage(changeObject);
        updateThread.start();

        // Also set page object to reflect! Important for visual loading on mobile page reload!
        if (page != null) {
            // A grid location with no button is skipped, so only the device-side update is sent.
            TouchObject to = page.getTouchObject(loc);
            if (to != null) {
                to.setCurrentTitle(text);
            }
        }
    }

    /**
     * Encodes the whole image file as Base64 inside an "imageUpload" message. It is queued on the
     * connection thread so it arrives in order with the page layout that refers to it.
     */
    public void sendImage(String pagePath, int x, int y, File imageFile, String imageName, boolean isV2) {
        // Send Image over connection Thread to go in order
        JSONObject json = new JSONObject();
        json.put("type", "imageUpload");

        JSONObject data = new JSONObject();
        data.put("requiresIconEditorUpgrade", isV2);
        data.put("gridPositionX", x);
        data.put("gridPositionY", y);
        data.put("pagePath", pagePath);
        data.put("imageData", FileUtil.fileToBase64String(imageFile));

        // Example: with isV2, "star.png" is sent as "ia_star.png", while "ia_star.png" stays
        // unchanged. Without isV2 the name is sent as given.
        if (isV2) {
            if (imageName.startsWith("ia_")) {
                data.put("imageName", imageName);
            } else {
                data.put("imageName", "ia_" + imageName);
            }
        } else {
            data.put("imageName", imageName);
        }

        json.put("data", data);

        sendMessage(json.toString(), false);
    }

    /**
     * Sends the plain icon and, when upgrade 601 is active or has been used, the "ia_" variant
     * too. A name that already has the prefix only gets the variant, and only if that file exists.
     */
    public void sendBestImage(int x, int y, String imageName) {
        boolean isAlteredImageAllowed = false;
        // Before upgrade info arrives, 601 has no entry and altered images stay off.
        if (upgrades.get(601) != null) {
            isAlteredImageAllowed = upgrades.get(601).isActive() || upgrades.get(601).hasBeenUsed();
        }

        // Names with the prefix are never sent as plain icons, so without upgrade 601 nothing is
        // sent for them.
        if (imageName.startsWith("ia_")) {
            // Name already carries the altered image prefix
            if (isAlteredImageAllowed) {
                String iaPath = Api.getIconsDir() + File.separator + imageName;
                File imageFile = new File(iaPath);
                if (imageFile.exists()) {
                    // Send the Altered Image instead of this!
                    sendImage(currentPagePath, x, y, imageFile, imageName, true);
                }
            }
        } else {
            // Send basic icon now
            String path = Api.getIconsDir() + File.separator + imageName;
            File imageFile = new File(path);
            if (!imageFile.exists()) {
                // Fall back to hash lookup
                imageFile = ImageUtils.getImageFileFromHash(imageName.replace(".png", "").replace(".jpg", ""));
            }
            // Example: for "abc.png" missing from the icons directory, the hash "abc" is looked
            // up. If neither file exists, an error is logged, unless the name is blank.
            if (imageFile.exists()) {
                sendImage(currentPagePath, x, y, imageFile, imageName, false);
            } else {
                if (!imageName.isBlank()) {
                    Logger.get().logError(TAG, "Could not send image to mobile because it does not exist: " + imageFile.getAbsolutePath() + " (" + imageName + ")");
                }
            }

            if (isAlteredImageAllowed) {
                // The variant is sent after the plain image so the altered one arrives last. The
                // check for it runs even when the plain image was missing.
                String iaPath = Api.getIconsDir() + File.separator + "ia_" + imageName;
                File iaFile = new File(iaPath);
                if (iaFile.exists()) {
                    // Send the altered image additionally after the regular image!
                    sendImage(currentPagePath, x, y, iaFile, "ia_" + imageName, true);
                }
            }
        }
    }

    public HashMap<Integer, UpgradePurchaseInfo> getUpgrades() {
        return upgrades;
    }

    public void setUpgrades(HashMap<Integer, UpgradePurchaseInfo> upgrades) {
        this.upgrades = upgrades;
    }

    /**
     * Pro depends only on whether upgrade id 1 is active on this device; a past purchase that
     * isn't active doesn't count.
     */
    public boolean hasPro() {
        // Check if Pro is actually active on this mobile device
        if (upgrades.get(1) == null) {
            return false;
        }

        return upgrades.get(1).isActive();
    }

    /**
     * Pushes the full button data for one cell. The page is identified by its title, not its path.
     */
    public void sendUpdateButton(TemplatePage page, int x, int y) {
        JSONObject result = new JSONObject();
        result.put("type", "updateButton");
        result.put("pagename", page.getTitle());
        result.put("x", x);
        result.put("y", y);
        // Throws if no button exists at (x, y), because the touch object is used without a null
        // check.
        result.put("data", page.getTouchObject(x, y).toJsonForMobile());

        sendMessage(result.toString(), false);
    }

    /**
     * Keeps the free-page slot valid after a page rename. The comparison ignores letter case.
     */
    public void renameFreePage(String oldPage, String newPage) {
        if (freePage.equalsIgnoreCase(oldPage)) {
            freePage = newPage;
        }
    }

    /**
     * Only devices currently on that page are updated. btnX and btnY of -1 mark a page-level
     * change rather than a button.
     */
    public void updatePageBackground(TemplatePage currentPage) {
        if (currentPagePath.equalsIgnoreCase(currentPage.getPath())) {
            DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
            updateThread.setPagePath(currentPage.getPath());
            JSONObject changeObject = new JSONObject();
            changeObject.put("type", "updatePageBackground");
            changeObject.put("btnX", -1);
            changeObject.put("btnY", -1);
            changeObject.put("backgroundImageName", currentPage.getBackgroundName());
            changeObject.put("pageTitle", currentPage.getTitle());

            updateThread.addPackage(changeObject);
            updateThread.start();
        }
    }

    /**
     * Resets updaters and automatic systems only when this device is showing the given page. The
     * comparison ignores letter case.
     */
    public void resetPageSystemsFor(TemplatePage currentPage) {
        // Reset updaters and automatic systems
        if (currentPagePath.equalsIgnoreCase(currentPage.getPath())) {
            currentPage.resetObsVideoUpdaters();
            currentPage.resetTextUpdaters();
            currentPage.reInitAutomaticSystems();
        }
    }

    /**
     * Returns the same app code stored from the handshake as getAppCode.
     */
    public int getCurrentMobileAppVersion() {
        return appCode;
    }

    /**
     * A connection counts as valid only after the handshake has supplied a non-blank name and IP
     * and a known platform. Before that it is always false.
     */
    public boolean isValidConnection() {
        if (!deviceName.isBlank() && !deviceIp.isBlank() && os != MobilePlatform.UNKNOWN) {
            return true;
        }
        return false;
    }

    public ConnectionProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(ConnectionProtocol protocol) {
        this.protocol = protocol;
    }
}
