/*
 * Connects the app to Photoshop through one lazily created instance. Building it registers the
 * instance with the pub/sub bus, loads the IP and password from preferences, registers the
 * Photoshop states with their defaults, and starts a background connection thread. Callers send
 * scripts through doAction, which puts them on that thread's queue, and updateAll requests brush
 * and layer-opacity data once the user has turned the integration on. The static loadDynamicVars
 * works on its own and publishes text variables whose formatters read the registered states. A
 * "used" flag is kept in preferences and mirrored in an AtomicBoolean.
 */
package app.integrations.photoshop;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("ALL")
public class Photoshop {
    /**
     * Public port constant; nothing in this class reads it.
     */
    public static final int PORT = 49494;

    public static final String GROUP_NAME = "Photoshop";

    /**
     * These four strings are both the allowed options and the defaults of the visibility and
     * locked states in setupStates, so renaming one changes the registered option set too.
     */
    public static final String LAYER_VISIBLE = "Visible"; //used for ps_current_layer_visibility state
    public static final String LAYER_HIDDEN = "Hidden"; //used for ps_current_layer_visibility state
    public static final String LAYER_LOCKED = "Locked"; //used for ps_current_layer_lockedstate state
    public static final String LAYER_NOT_LOCKED = "Not Locked"; //used for ps_current_layer_lockedstate state

    //event types
    public static final String EVENT_SUBSCRIBED_SUCCESS = "subSuccess";
    public static final String EVENT_TOOL_CHANGED = "toolChanged";
    public static final String EVENT_TOOL_SET = "toolSet";
    public static final String EVENT_BRUSH_SIZE_SET = "brushSizeSet";
    public static final String EVENT_BRUSH_INFO = "brushInfo";
    public static final String EVENT_BRUSH_HARDNESS_SET = "brushHardnessSet";
    public static final String EVENT_LAYER_INFO = "layerInfo";
    public static final String EVENT_BUILD_INFO = "layerInfo";

    //card states
    public static final String STATE_ID_CURRENT_TOOL = "ps_current_tool";
    public static final String STATE_ID_BRUSH_RADIUS = "ps_brush_radius";
    public static final String STATE_ID_BRUSH_HARDNESS = "ps_brush_hardness";
    public static final String STATE_ID_BRUSH_SPACING = "ps_brush_spacing";
    public static final String STATE_ID_CURRENT_LAYER_OPACITY = "ps_current_layer_opacity";
    public static final String STATE_ID_CURRENT_LAYER_FILL = "ps_current_layer_fill";
    public static final String STATE_ID_CURRENT_LAYER_VISIBILITY = "ps_current_layer_visibility";
    public static final String STATE_ID_CURRENT_LAYER_LOCKED_STATE = "ps_current_layer_lockedstate";
    public static final String STATE_ID_CURRENT_LAYER_NAME = "ps_current_layer_name"; //state should contain a String with the layer name

    /**
     * setupStates registers these two value IDs, not STATE_ID_BRUSH_RADIUS or
     * STATE_ID_BRUSH_HARDNESS, and loadDynamicVars exposes them as text variables.
     */
    public static final String STATE_ID_BRUSH_RADIUS_VALUE = "ps_brush_radius_value";
    public static final String STATE_ID_BRUSH_HARDNESS_VALUE = "ps_brush_hardness_value";

    /**
     * Only get() assigns this field, and only once.
     */
    private static volatile Photoshop instance;

    /**
     * reconnect replaces this field, and doAction checks it for null before queuing.
     */
    private PhotoshopConnectionThread communicationThread;

    /**
     * The defaults for password and ip last only until init overwrites both from preferences.
     */
    private String password = "";
    private String ip = "127.0.0.1";
    /**
     * Field initializers run before the constructor body, so this copies the stored preference
     * before init runs, and saveIsUsed later flips it at most once.
     */
    public AtomicBoolean isUsed = new AtomicBoolean(isUsed()); //To check if user save pref for photoshop


    /**
     * The first call builds the instance and, through init, starts the connection thread.
     * Re-checking inside the synchronized block stops two racing threads from both building it.
     */
    public static Photoshop get() {
        if (instance == null) {
            synchronized (Photoshop.class) {
                if (instance == null) {
                    instance = new Photoshop();
                }
            }
        }
        return instance;
    }


    private Photoshop() {
        init();
    }


    /**
     * The states are registered before the thread starts, so they already hold their defaults when
     * the thread begins running.
     */
    private void init() {

        PubSub.get().register(this);
        this.ip = Pref.get().getPhotoshopIp();
        this.password = Pref.get().getPhotoshopPassword();

        setupStates();

        communicationThread = new PhotoshopConnectionThread();
        communicationThread.start();

    }


    /**
     * Any existing thread is killed before its replacement starts, so two threads never share this
     * field. The IP and password are reread from preferences before it starts, so it uses them.
     */
    public void reconnect() {
        if (communicationThread != null) {
            communicationThread.kill();
        }

        this.ip = Pref.get().getPhotoshopIp();
        this.password = Pref.get().getPhotoshopPassword();

        communicationThread = new PhotoshopConnectionThread();
        communicationThread.start();

    }


    /**
     * Registers six states with these defaults: tool "", radius "1", hardness "100", visibility
     * Visible, locked Not Locked, and layer name "". Only the visibility and locked states get a
     * fixed option set.
     */
    private void setupStates() {

        StateInfo stateInfo = new StateInfo(STATE_ID_CURRENT_TOOL, Messages.getString("Photoshop.state_current_selected_tool"));
        stateInfo.type = 1;
        stateInfo.setGroup(GROUP_NAME);
        StateAwarenessManager.getInstance().registerState(stateInfo, "");

        stateInfo = new StateInfo(STATE_ID_BRUSH_RADIUS_VALUE, Messages.getString("PhotoshopStates.current_brush_radius"));
        stateInfo.setGroup(GROUP_NAME);
        StateAwarenessManager.getInstance().registerState(stateInfo, "1");


        stateInfo = new StateInfo(STATE_ID_BRUSH_HARDNESS_VALUE, Messages.getString("PhotoshopStates.current_brush_hardness"));
        stateInfo.setGroup(GROUP_NAME);
        StateAwarenessManager.getInstance().registerState(stateInfo, "100");

        stateInfo = new StateInfo(STATE_ID_CURRENT_LAYER_VISIBILITY, Messages.getString("PhotoshopStates.current_layer_visibility"));
        stateInfo.addOptions(LAYER_VISIBLE, LAYER_HIDDEN);
        stateInfo.setGroup(GROUP_NAME);
        StateAwarenessManager.getInstance().registerState(stateInfo, LAYER_VISIBLE);

        stateInfo = new StateInfo(STATE_ID_CURRENT_LAYER_LOCKED_STATE, Messages.getString("PhotoshopStates.current_layer_locked_state"));
        stateInfo.addOptions(LAYER_LOCKED, LAYER_NOT_LOCKED);
        stateInfo.setGroup(GROUP_NAME);
        StateAwarenessManager.getInstance().registerState(stateInfo, LAYER_NOT_LOCKED);

        stateInfo = new StateInfo(STATE_ID_CURRENT_LAYER_NAME, Messages.getString("PhotoshopStates.current_layer_name"));
        stateInfo.type = 1;
        stateInfo.setGroup(GROUP_NAME);
        StateAwarenessManager.getInstance().registerState(stateInfo, "");

    }


    /**
     * If no thread exists, the message is dropped without any notice. Otherwise the code and
     * script are passed on unchanged.
     */
    public void doAction(int messageCode, String script) {

        if (communicationThread != null) {
            communicationThread.queueMessage(messageCode, script);
        }

    }


    /**
     * Does nothing until the preference says Photoshop is used. After that it queues two requests,
     * one for current brush info and one for the selected layer's opacity.
     */
    public void updateAll() {

        if (isSetupByUser()) {
            Logger.get().log(GROUP_NAME, "Photoshop got activated, updating all settings");

            doAction(505, PhotoshopScriptBank.getScriptGetCurrentBrushInfo());
            doAction(508, PhotoshopScriptBank.getScriptGetOpacityCurrentSelectedLayer());
        }

    }


    public String getPassword() {
        return password;
    }


    public String getIp() {
        return ip;
    }


    /**
     * A static method that needs no instance. It builds four variables and registers each under
     * the key "photoshop", passing false as the flag.
     */
    public static void loadDynamicVars() {

        DynamicGroup group = new DynamicGroup("Adobe Photoshop");

        group.add(new DynamicVar.Builder().id(STATE_ID_CURRENT_TOOL)
                .name(Messages.getString("Photoshop.dynamic_text_current_tool"))
                .code("$ps_current_tool")
                .setFormatter((variable, text) -> {
                    // Looks up the tool state and maps its stored ID to a display name with
                    // PhotoshopTool. Every occurrence of the variable code in the text is then
                    // replaced, so "Tool: $ps_current_tool" becomes "Tool: " plus that name.
                    try {
                        StateAwareness<?> currentState = StateAwarenessManager.getInstance().getStateById(STATE_ID_CURRENT_TOOL);
                        // If the tool state was never registered, the text comes back with the
                        // code still in it.
                        if (currentState == null) return text;

                        String toolNiceName = "";

                        String id = (String) currentState.get();
                        toolNiceName = PhotoshopTool.getToolPrettyNameFromId(id);
                        text = text.replace(variable.getCode(), toolNiceName);

                        return text;

                    } catch (Exception e) {
                        // Any failure, such as a state value that is not a String and fails the
                        // cast, leaves the text unchanged instead of throwing.
                        return text;
                    }
                })
                .type(2)
                .choices((List) PhotoshopTool.toolsList)
                .choiceClass(PhotoshopTool.class)
                .excludeFromEvents()
                .build());


        group.add(new DynamicVar.Builder().id(STATE_ID_CURRENT_LAYER_NAME)
                .name(Messages.getString("PhotoshopStates.current_layer_name"))
                .code("$ps_current_layer_name")
                .setFormatter(new SimpleDynamicVarStringStateFormatter("$ps_current_layer_name", STATE_ID_CURRENT_LAYER_NAME))
                .excludeFromEvents()
                .build());

        group.add(new DynamicVar.Builder().id(STATE_ID_BRUSH_RADIUS_VALUE)
                .name(Messages.getString("PhotoshopStates.current_brush_radius"))
                .code("$ps_brush_radius_value")
                .setFormatter(new SimpleDynamicVarStringStateFormatter("$ps_brush_radius_value", STATE_ID_BRUSH_RADIUS_VALUE))
                .type(1)
                .excludeFromEvents()
                .build());

        group.add(new DynamicVar.Builder().id(STATE_ID_BRUSH_HARDNESS_VALUE)
                .name(Messages.getString("PhotoshopStates.current_brush_hardness"))
                .code("$ps_brush_hardness_value")
                .setFormatter(new SimpleDynamicVarStringStateFormatter("$ps_brush_hardness_value", STATE_ID_BRUSH_HARDNESS_VALUE))
                .type(1)
                .excludeFromEvents()
                .build());


        // Registers every variable built above, the tool variable included, under the same key.
        for (DynamicVar var : group.getDynamicVars()) {
            DynamicVarManager.get().addGlobalVarForKey("photoshop", var, false);
        }

    }

    /**
     * Reads the preference on every call instead of using the cached AtomicBoolean, so it reflects
     * changes saved elsewhere.
     */
    public boolean isUsed() {
        return Pref.get().isPhotoshopUsed();
    }

    /**
     * The preference is written only on the first false-to-true change. If the preference was
     * already true at construction, the field starts true and no write happens.
     */
    public void saveIsUsed() {
        if (!isUsed.get()) {
            isUsed.set(true);
            Pref.get().setPhotoshopUsed(true);
        }
    }

    /**
     * Returns exactly what isUsed() returns, so it also reads the preference live.
     */
    public boolean isSetupByUser() {
        if (isUsed()) {
            return true;
        }
        return false;
    }

}
