/*
 * Central access point for the Lightroom integration: a lazily created singleton that keeps one
 * communication thread and the integration's flags, plus static lookup tables that pair numeric
 * ids with the attribute keys and translated labels. Construction reads the enabled preference and
 * starts the thread only when enabled. After that, the settings callback and reconnect replace or
 * stop that thread, and sendMessage queues text on whichever thread is current. loadDynamicVars is
 * static and independent of the instance; it publishes the current-module, catalog and photo-info
 * states as global dynamic variables. getVersion reads the bundled plugin's version file and falls
 * back to fixed versions when it cannot.
 */
package app.integrations.lightroom;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.objects.TranslatableIntStringPair;
import app.core.states.StateInfo;
import app.core.update.Version;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.FileUtil;
import app.utils.PubSub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Lightroom {

	/**
	 * Fixed local port numbers for the two directions of traffic; they are public so other
	 * integration code can share the same values.
	 */
	public static final int PORT_TO_LR = 14157;
	public static final int PORT_FROM_LR = 14158;
	public static final String CONNECTOR_PREFIX_DEVELOP_STANDARD = "LR_DEVELOP_STANDARD_";
	/**
	 * Each table pairs an id, an attribute key and a label built from translated strings at
	 * class-load time, so labels follow the language loaded when the class first initialises. The
	 * tables are public and mutable, so any added entry is seen by every user.
	 */
	public static final ArrayList<TranslatableIntStringPair> modules = new ArrayList<>();
	/**
	 * These fields are final and assigned only in the static block below, so they are never null
	 * once the class is loaded.
	 */
	public static final ArrayList<TranslatableIntStringPair> developTools;
	public static final ArrayList<TranslatableIntStringPair> attributesRegion;
	public static final ArrayList<TranslatableIntStringPair> attributesColorMixer;
	public static final ArrayList<TranslatableIntStringPair> attributesColorGrading;
	public static final ArrayList<TranslatableIntStringPair> attributesDetails;
	/**
	 * Concatenation of the four adjustment tables; its ids run from 0 to 59 with no duplicates,
	 * but its order is region, colour mixer, grading, details rather than id order.
	 */
	public static final ArrayList<TranslatableIntStringPair> allAdjustments;
	
	/**
	 * Set once by get() and reused for the life of the process.
	 */
	private static volatile Lightroom instance;
	/**
	 * Null when the integration is disabled or stopped; sendMessage relies on this to detect that
	 * no thread is running.
	 */
	private LightroomCommunicationThread communicationThread;
	/**
	 * Cached copy of the usage preference, read once when the instance is created because field
	 * initialisers run before the constructor body calls init(). Later changes to the preference
	 * made outside saveIsUsed are not reflected here.
	 */
	public AtomicBoolean isUsed = new AtomicBoolean(isUsed());
	/**
	 * Mirrors the enabled setting so onSettingIsEnabledChanged can ignore calls that do not change
	 * anything.
	 */
	public AtomicBoolean isEnabled = new AtomicBoolean(false);

	static {
		// Module ids run 0 to 6 in list order, so the id equals the list index.
		modules.add(new TranslatableIntStringPair(0, "library", Messages.getString("Lightroom.module.library"))); 
		modules.add(new TranslatableIntStringPair(1, "develop", Messages.getString("Lightroom.module.develop"))); 
		modules.add(new TranslatableIntStringPair(2, "map", Messages.getString("Lightroom.module.map"))); 
		modules.add(new TranslatableIntStringPair(3, "book", Messages.getString("Lightroom.module.book"))); 
		modules.add(new TranslatableIntStringPair(4, "slideshow", Messages.getString("Lightroom.module.slideshow"))); 
		modules.add(new TranslatableIntStringPair(5, "print", Messages.getString("Lightroom.module.print"))); 
		modules.add(new TranslatableIntStringPair(6, "web", Messages.getString("Lightroom.module.web"))); 

		// Develop tool ids also start at 0 and equal their list index, overlapping the module ids;
		// the two tables are only meaningful apart.
		developTools = new ArrayList<>(); 
		developTools.add(new TranslatableIntStringPair(0, "loupe", Messages.getString("Lightroom.develop_tool.loupe")));
		developTools.add(new TranslatableIntStringPair(1, "crop", Messages.getString("Lightroom.develop_tool.crop")));
		developTools.add(new TranslatableIntStringPair(2, "dust", Messages.getString("Lightroom.develop_tool.dust")));
		developTools.add(new TranslatableIntStringPair(3, "redeye", Messages.getString("Lightroom.develop_tool.redeye")));
		developTools.add(new TranslatableIntStringPair(4, "masking", Messages.getString("Lightroom.develop_tool.masking")));
		developTools.add(new TranslatableIntStringPair(5, "upright", Messages.getString("Lightroom.develop_tool.upright")));

		attributesRegion = new ArrayList<>(); 
		// Region ids start at 32, after the 32 colour-mixer entries, so every adjustment id stays
		// unique once the tables are merged into allAdjustments.
		attributesRegion.add(new TranslatableIntStringPair(32, "ParametricHighlights", Messages.getString("Lightroom.color_tone_region.highlights")));
		attributesRegion.add(new TranslatableIntStringPair(33, "ParametricLights", Messages.getString("Lightroom.color_tone_region.lights")));
		attributesRegion.add(new TranslatableIntStringPair(34, "ParametricDarks", Messages.getString("Lightroom.color_tone_region.darks")));
		attributesRegion.add(new TranslatableIntStringPair(35, "ParametricShadows", Messages.getString("Lightroom.color_tone_region.shadows")));

		attributesColorMixer = new ArrayList<>(); 
		// Colour-mixer ids follow category * 8 + colour, with categories saturation 0, hue 1,
		// luminance 2, grey 3 and colours red 0 through magenta 7. For example, HueAdjustmentBlue
		// is 1 * 8 + 5 = 13. The label is the translated category, " - ", then the translated
		// colour.
		attributesColorMixer.add(new TranslatableIntStringPair(0, "SaturationAdjustmentRed", Messages.getString("Lightroom.colormixer_category_saturation") + " - " + Messages.getString("Lightroom.colormixer_color_red")));
		attributesColorMixer.add(new TranslatableIntStringPair(1, "SaturationAdjustmentOrange", Messages.getString("Lightroom.colormixer_category_saturation") + " - " + Messages.getString("Lightroom.colormixer_color_orange")));
		attributesColorMixer.add(new TranslatableIntStringPair(2, "SaturationAdjustmentYellow", Messages.getString("Lightroom.colormixer_category_saturation") + " - " + Messages.getString("Lightroom.colormixer_color_yellow")));
		attributesColorMixer.add(new TranslatableIntStringPair(3, "SaturationAdjustmentGreen", Messages.getString("Lightroom.colormixer_category_saturation") + " - " + Messages.getString("Lightroom.colormixer_color_green")));
		attributesColorMixer.add(new TranslatableIntStringPair(4, "SaturationAdjustmentAqua", Messages.getString("Lightroom.colormixer_category_saturation") + " - " + Messages.getString("Lightroom.colormixer_color_aqua")));
		attributesColorMixer.add(new TranslatableIntStringPair(5, "SaturationAdjustmentBlue", Messages.getString("Lightroom.colormixer_category_saturation") + " - " + Messages.getString("Lightroom.colormixer_color_blue")));
		attributesColorMixer.add(new TranslatableIntStringPair(6, "SaturationAdjustmentPurple", Messages.getString("Lightroom.colormixer_category_saturation") + " - " + Messages.getString("Lightroom.colormixer_color_purple")));
		attributesColorMixer.add(new TranslatableIntStringPair(7, "SaturationAdjustmentMagenta", Messages.getString("Lightroom.colormixer_category_saturation") + " - " + Messages.getString("Lightroom.colormixer_color_magenta")));
		attributesColorMixer.add(new TranslatableIntStringPair(8, "HueAdjustmentRed", Messages.getString("Lightroom.colormixer_category_hue") + " - " + Messages.getString("Lightroom.colormixer_color_red")));
		attributesColorMixer.add(new TranslatableIntStringPair(9, "HueAdjustmentOrange", Messages.getString("Lightroom.colormixer_category_hue") + " - " + Messages.getString("Lightroom.colormixer_color_orange")));
		attributesColorMixer.add(new TranslatableIntStringPair(10, "HueAdjustmentYellow", Messages.getString("Lightroom.colormixer_category_hue") + " - " + Messages.getString("Lightroom.colormixer_color_yellow")));
		attributesColorMixer.add(new TranslatableIntStringPair(11, "HueAdjustmentGreen", Messages.getString("Lightroom.colormixer_category_hue") + " - " + Messages.getString("Lightroom.colormixer_color_green")));
		attributesColorMixer.add(new TranslatableIntStringPair(12, "HueAdjustmentAqua", Messages.getString("Lightroom.colormixer_category_hue") + " - " + Messages.getString("Lightroom.colormixer_color_aqua")));
		attributesColorMixer.add(new TranslatableIntStringPair(13, "HueAdjustmentBlue", Messages.getString("Lightroom.colormixer_category_hue") + " - " + Messages.getString("Lightroom.colormixer_color_blue")));
		attributesColorMixer.add(new TranslatableIntStringPair(14, "HueAdjustmentPurple", Messages.getString("Lightroom.colormixer_category_hue") + " - " + Messages.getString("Lightroom.colormixer_color_purple")));
		attributesColorMixer.add(new TranslatableIntStringPair(15, "HueAdjustmentMagenta", Messages.getString("Lightroom.colormixer_category_hue") + " - " + Messages.getString("Lightroom.colormixer_color_magenta")));
		attributesColorMixer.add(new TranslatableIntStringPair(16, "LuminanceAdjustmentRed", Messages.getString("Lightroom.colormixer_category_luminance") + " - " + Messages.getString("Lightroom.colormixer_color_red")));
		attributesColorMixer.add(new TranslatableIntStringPair(17, "LuminanceAdjustmentOrange", Messages.getString("Lightroom.colormixer_category_luminance") + " - " + Messages.getString("Lightroom.colormixer_color_orange")));
		attributesColorMixer.add(new TranslatableIntStringPair(18, "LuminanceAdjustmentYellow", Messages.getString("Lightroom.colormixer_category_luminance") + " - " + Messages.getString("Lightroom.colormixer_color_yellow")));
		attributesColorMixer.add(new TranslatableIntStringPair(19, "LuminanceAdjustmentGreen", Messages.getString("Lightroom.colormixer_category_luminance") + " - " + Messages.getString("Lightroom.colormixer_color_green")));
		attributesColorMixer.add(new TranslatableIntStringPair(20, "LuminanceAdjustmentAqua", Messages.getString("Lightroom.colormixer_category_luminance") + " - " + Messages.getString("Lightroom.colormixer_color_aqua")));
		attributesColorMixer.add(new TranslatableIntStringPair(21, "LuminanceAdjustmentBlue", Messages.getString("Lightroom.colormixer_category_luminance") + " - " + Messages.getString("Lightroom.colormixer_color_blue")));
		attributesColorMixer.add(new TranslatableIntStringPair(22, "LuminanceAdjustmentPurple", Messages.getString("Lightroom.colormixer_category_luminance") + " - " + Messages.getString("Lightroom.colormixer_color_purple")));
		attributesColorMixer.add(new TranslatableIntStringPair(23, "LuminanceAdjustmentMagenta", Messages.getString("Lightroom.colormixer_category_luminance") + " - " + Messages.getString("Lightroom.colormixer_color_magenta")));
		attributesColorMixer.add(new TranslatableIntStringPair(24, "GrayMixerRed", Messages.getString("Lightroom.colormixer_category_grey") + " - " + Messages.getString("Lightroom.colormixer_color_red")));
		attributesColorMixer.add(new TranslatableIntStringPair(25, "GrayMixerOrange", Messages.getString("Lightroom.colormixer_category_grey") + " - " + Messages.getString("Lightroom.colormixer_color_orange")));
		attributesColorMixer.add(new TranslatableIntStringPair(26, "GrayMixerYellow", Messages.getString("Lightroom.colormixer_category_grey") + " - " + Messages.getString("Lightroom.colormixer_color_yellow")));
		attributesColorMixer.add(new TranslatableIntStringPair(27, "GrayMixerGreen", Messages.getString("Lightroom.colormixer_category_grey") + " - " + Messages.getString("Lightroom.colormixer_color_green")));
		attributesColorMixer.add(new TranslatableIntStringPair(28, "GrayMixerAqua", Messages.getString("Lightroom.colormixer_category_grey") + " - " + Messages.getString("Lightroom.colormixer_color_aqua")));
		attributesColorMixer.add(new TranslatableIntStringPair(29, "GrayMixerBlue", Messages.getString("Lightroom.colormixer_category_grey") + " - " + Messages.getString("Lightroom.colormixer_color_blue")));
		attributesColorMixer.add(new TranslatableIntStringPair(30, "GrayMixerPurple", Messages.getString("Lightroom.colormixer_category_grey") + " - " + Messages.getString("Lightroom.colormixer_color_purple")));
		attributesColorMixer.add(new TranslatableIntStringPair(31, "GrayMixerMagenta", Messages.getString("Lightroom.colormixer_category_grey") + " - " + Messages.getString("Lightroom.colormixer_color_magenta")));

		attributesColorGrading = new ArrayList<>(); 
		// Grading ids continue at 36 in shadow, highlight, midtone, global order, with three
		// entries each, followed by balance 48 and blending 49.
		attributesColorGrading.add(new TranslatableIntStringPair(36, "SplitToningShadowHue", Messages.getString("Lightroom.developer_adjustment_option.shadows") + " - " + Messages.getString("Lightroom.colormixer_category_hue")));
		attributesColorGrading.add(new TranslatableIntStringPair(37, "SplitToningShadowSaturation", Messages.getString("Lightroom.developer_adjustment_option.shadows") + " - " + Messages.getString("Lightroom.colormixer_category_saturation")));
		attributesColorGrading.add(new TranslatableIntStringPair(38, "ColorGradeShadowLum", Messages.getString("Lightroom.developer_adjustment_option.shadows") + " - " + Messages.getString("Lightroom.colormixer_category_luminance")));
		attributesColorGrading.add(new TranslatableIntStringPair(39, "SplitToningHighlightHue", Messages.getString("Lightroom.developer_adjustment_option.highlights") + " - " + Messages.getString("Lightroom.colormixer_category_hue")));
		attributesColorGrading.add(new TranslatableIntStringPair(40, "SplitToningHighlightSaturation", Messages.getString("Lightroom.developer_adjustment_option.highlights") + " - " + Messages.getString("Lightroom.colormixer_category_saturation")));
		attributesColorGrading.add(new TranslatableIntStringPair(41, "ColorGradeHighlightLum", Messages.getString("Lightroom.developer_adjustment_option.highlights") + " - " + Messages.getString("Lightroom.colormixer_category_luminance")));
		attributesColorGrading.add(new TranslatableIntStringPair(42, "ColorGradeMidtoneHue", Messages.getString("Lightroom.mid_tone") +" - "+ Messages.getString("Lightroom.colormixer_category_hue")));
		attributesColorGrading.add(new TranslatableIntStringPair(43, "ColorGradeMidtoneSat", Messages.getString("Lightroom.mid_tone") +" - "+ Messages.getString("Lightroom.colormixer_category_saturation")));
		attributesColorGrading.add(new TranslatableIntStringPair(44, "ColorGradeMidtoneLum", Messages.getString("Lightroom.mid_tone") +" - "+ Messages.getString("Lightroom.colormixer_category_luminance")));
		attributesColorGrading.add(new TranslatableIntStringPair(45, "ColorGradeGlobalHue", Messages.getString("General.global") +" - "+ Messages.getString("Lightroom.colormixer_category_hue")));
		attributesColorGrading.add(new TranslatableIntStringPair(46, "ColorGradeGlobalSat", Messages.getString("General.global") +" - "+ Messages.getString("Lightroom.colormixer_category_saturation")));
		attributesColorGrading.add(new TranslatableIntStringPair(47, "ColorGradeGlobalLum", Messages.getString("General.global") +" - "+ Messages.getString("Lightroom.colormixer_category_luminance")));
		attributesColorGrading.add(new TranslatableIntStringPair(48, "SplitToningBalance", Messages.getString("Lightroom.balance")));
		attributesColorGrading.add(new TranslatableIntStringPair(49, "ColorGradeBlending", Messages.getString("Lightroom.blending")));

		attributesDetails = new ArrayList<>(); 
		// Detail ids 50 to 59 finish the range, so allAdjustments covers 0 to 59 exactly once.
		attributesDetails.add(new TranslatableIntStringPair(50, "Sharpness", Messages.getString("Lightroom.category_details.sharpness") + " - " + Messages.getString("General.amount")));
		attributesDetails.add(new TranslatableIntStringPair(51, "SharpenRadius", Messages.getString("Lightroom.category_details.sharpness") + " - " + Messages.getString("General.radius")));
		attributesDetails.add(new TranslatableIntStringPair(52, "SharpenDetail", Messages.getString("Lightroom.category_details.sharpness") + " - " + Messages.getString("General.details")));
		attributesDetails.add(new TranslatableIntStringPair(53, "SharpenEdgeMasking", Messages.getString("Lightroom.category_details.sharpness") + " - " + Messages.getString("General.edge_masking")));
		attributesDetails.add(new TranslatableIntStringPair(54, "LuminanceSmoothing", Messages.getString("Lightroom.category_details.noise_reduction_luminance") + " - " + Messages.getString("General.amount")));
		attributesDetails.add(new TranslatableIntStringPair(55, "LuminanceNoiseReductionDetail", Messages.getString("Lightroom.category_details.noise_reduction_luminance") + " - " + Messages.getString("General.details")));
		attributesDetails.add(new TranslatableIntStringPair(56, "LuminanceNoiseReductionContrast", Messages.getString("Lightroom.category_details.noise_reduction_luminance") + " - " + Messages.getString("Lightroom.developer_adjustment_option.contrast")));
		attributesDetails.add(new TranslatableIntStringPair(57, "ColorNoiseReduction", Messages.getString("Lightroom.category_details.noise_reduction_color") + " - " + Messages.getString("General.amount")));
		attributesDetails.add(new TranslatableIntStringPair(58, "ColorNoiseReductionDetail", Messages.getString("Lightroom.category_details.noise_reduction_color") + " - " + Messages.getString("General.details")));
		attributesDetails.add(new TranslatableIntStringPair(59, "ColorNoiseReductionSmoothness", Messages.getString("Lightroom.category_details.noise_reduction_color") + " - " + Messages.getString("General.smoothness")));

		// Order of addAll decides positions. For example, index 0 holds region id 32, and the
		// colour-mixer entry with id 0 sits at index 4 because the four region entries come first.
		allAdjustments = new ArrayList<>();
		allAdjustments.addAll(attributesRegion);
		allAdjustments.addAll(attributesColorMixer);
		allAdjustments.addAll(attributesColorGrading);
		allAdjustments.addAll(attributesDetails);
	}

	/**
	 * Creates the instance on first use, with a second null check inside the class lock so two
	 * threads calling at once do not both construct it. Construction starts the communication
	 * thread when enabled, so the first get() call has that side effect.
	 */
	public static Lightroom get() {
		if (instance == null) {
			synchronized (Lightroom.class) {
				if (instance == null) {
					instance = new Lightroom();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Private so that get() is the only way to obtain an instance.
	 */
	private Lightroom() {
		init();
	}
	
	/**
	 * Registers with PubSub before starting the thread, so the instance is already subscribed when
	 * the thread begins. It reads the enabled flag from preferences. When that flag is false, no
	 * thread is created and communicationThread stays null.
	 */
	private void init() {
		PubSub.get().register(this);
		
		isEnabled.set(Pref.get().getLightroomEnabled());
		setupStates();

		if (isEnabled.get()) {
			communicationThread = new LightroomCommunicationThread();
			communicationThread.start();
		}
	}

	/**
	 * Kills and drops any existing thread before creating a new one, so only one thread is held at
	 * a time; if the old reference were overwritten first, it could no longer be killed. A new
	 * thread is started whatever isEnabled says.
	 */
	public void reconnect() {
		if (communicationThread != null) {
			communicationThread.kill();
			communicationThread = null;
		}
		communicationThread = new LightroomCommunicationThread();
		communicationThread.start();
	}

	/**
	 * Clears the reference even when it was already null, leaving the object in the same state
	 * that sendMessage treats as not started.
	 */
	private void stopConnection() {
		if (communicationThread != null) {
			communicationThread.kill();
		}
		communicationThread = null;
	}

	private void setupStates() {

	}
	
	/**
	 * Reads the preference on every call, unlike the isUsed field, which holds the value from
	 * construction time.
	 */
	public boolean isUsed() {
		return Pref.get().isLightroomUsed();
	}
	
	/**
	 * Writes the preference only on the first false-to-true transition of the cached flag, so
	 * repeated calls do not touch preferences again. Nothing here sets the flag back to false.
	 */
	public void saveIsUsed() {
		if (!isUsed.get()) {
			isUsed.set(true);
			Pref.get().setLightroomUsed(true);
		}
	}
	
	/**
	 * Returns the same result as isUsed(), taken from the stored preference.
	 */
	public boolean isSetupByUser() {
		if (isUsed()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Passes the message to the current thread's queue. When no thread exists, because the
	 * integration is disabled or stopped, the message is logged as an error and dropped, not kept
	 * for later.
	 */
	public void sendMessage(String msg) {
		if (communicationThread != null) {
			communicationThread.addMessage(msg);
		} else {
			Logger.get().logError("Lightroom", "Could not send message: Communication thread not started yet.");
		}
	}
	
	/**
	 * Acts only when the value differs from the cached flag, so repeating the same setting neither
	 * restarts nor stops anything. Enabling goes through reconnect, which also replaces any
	 * leftover thread; disabling kills the thread and clears the reference.
	 */
	public void onSettingIsEnabledChanged(boolean isEnabled) {
		if (this.isEnabled.get() != isEnabled) {
			this.isEnabled.set(isEnabled);
			if (isEnabled) {
				reconnect();
			} else {
				stopConnection();
			}
		}
	}
	
	/**
	 * Builds a group named "Adobe Lightroom" and registers each of its variables globally under
	 * the "lightroom" key. The method is static and needs no instance, so calling it does not
	 * start a connection.
	 */
	public static void loadDynamicVars() {

		DynamicGroup group = new DynamicGroup("Adobe Lightroom");
		
		// The module variable is the only one given a type and a choice list, the modules table.
		// The raw List cast lets the typed list pass where the builder expects a differently typed
		// list. Each entry is read back as a TranslatableIntStringPair.
		group.add(new DynamicVar.Builder()
				.id(LightroomStates.LIGHTROOM_CURRENT_MODULE.id)
				.name(LightroomStates.LIGHTROOM_CURRENT_MODULE.prettyName)
				.code(LightroomStates.LIGHTROOM_CURRENT_MODULE.code)
				.type(2)
				.choices((List) modules)
				.choiceClass(TranslatableIntStringPair.class)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(LightroomStates.LIGHTROOM_CURRENT_MODULE.code, LightroomStates.LIGHTROOM_CURRENT_MODULE.id))
				.excludeFromEvents()
				.build());
		
		// The catalog variable is built like the photo-info ones but written out inline; it has no
		// type or choices.
		group.add(new DynamicVar.Builder()
				.id(LightroomStates.LIGHTROOM_CURRENT_CATALOG.id)
				.name(LightroomStates.LIGHTROOM_CURRENT_CATALOG.prettyName)
				.code(LightroomStates.LIGHTROOM_CURRENT_CATALOG.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(LightroomStates.LIGHTROOM_CURRENT_CATALOG.code, LightroomStates.LIGHTROOM_CURRENT_CATALOG.id))
				.excludeFromEvents()
				.build());

		// Photo-info variables share one shape, so a helper builds each from its state's id, name
		// and code.
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_PATH));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_RATING));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_ISO));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL));
		group.add(createDynamicVarFromState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY));

		// Registration happens after the whole group is built and follows the group's insertion
		// order.
		for (DynamicVar var : group.getDynamicVars()) {
			DynamicVarManager.get().addGlobalVarForKey("lightroom", var, false);
		}
	}

	/**
	 * Uses the state's code and id for both the variable and its formatter, and excludes the
	 * variable from events, the same settings as the two inline variables above.
	 */
	private static DynamicVar createDynamicVarFromState(StateInfo state) {
		return new DynamicVar.Builder()
				.id(state.id)
				.name(state.prettyName)
				.code(state.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(state.code, state.id))
				.excludeFromEvents()
				.build();
	}
	
	/**
	 * Version of the Lightroom plugin bundled with the app. The app's current track id goes into
	 * the fourth component of every fallback version. The fallback's middle number shows which
	 * step failed: 0.1.0 means the file is missing, 0.2.0 means its content did not parse, and
	 * 0.3.0 means it could not be read. For example, with track id 7 and no file, the result is
	 * 0.1.0.7.0.
	 */
	public Version getVersion() {
		int buildIndicator = MainJavaFXApp.currentVersion.getTrackId();
		// Path is the internal plugin directory for "lightroom", then the tp_lightroom.lrplugin
		// folder, then version.txt.
		File versionFile = new File (Api.getInternalPluginDirFor("lightroom")+File.separator+"tp_lightroom.lrplugin"+File.separator+"version.txt");
		if (versionFile.exists()) {
			try {
				// Reads the file as UTF-8 and trims surrounding whitespace, such as a trailing
				// newline, before parsing.
				final String contentOfVersionFile = FileUtil.readFile(versionFile.getAbsolutePath(), Charset.forName("utf-8"));
				final Version version = Version.from(contentOfVersionFile.trim());
				// A null from Version.from means the content did not parse, which selects the
				// 0.2.0 fallback rather than an exception.
				if (version != null) {
					return version;
				} else {
					return Version.from("0.2.0."+buildIndicator+".0");
				}
			} catch (IOException e) {
				// Prints the stack trace instead of rethrowing, so callers always receive a
				// version object from this branch.
				e.printStackTrace();
				return Version.from("0.3.0."+buildIndicator+".0");
			}
		} else {
			return Version.from("0.1.0."+buildIndicator+".0");
		}
	}
}
