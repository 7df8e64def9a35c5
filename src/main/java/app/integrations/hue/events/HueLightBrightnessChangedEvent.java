/*
 * Editor and matcher for an event tied to one chosen Hue light, room or zone. getActionLayout lets
 * the user choose a bridge, a source type and a source, and stores the source's id. reloadSources
 * refills the source dropdown from the chosen bridge according to the type. evaluate matches
 * registry triggers of this event's type only by comparing their id with the stored id,
 * getSourceId exposes that stored id, and doAction does nothing.
 */
package app.integrations.hue.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class HueLightBrightnessChangedEvent extends BaseAction {

	// #region Attributes

	public static String TYPE = "HUE_EVENT_LIGHT_BRIGHTNESS";
	/**
	 * Filled once by the static block when the class loads, and shared by every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	private static final String KEY_BRIDGE = "kB";
	private static final String KEY_SOURCE_TYPE = "kST";
	private static final String KEY_SOURCE = "kSOn";
	private static final String KEY_SOURCE_ID = "kSOi";
	private ArrayList<HueSource> currentSources = new ArrayList<>();
	private ComboBox<HueSource> sourcesCombobox = null;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	// #endregion Attributes

	// #region Constructors

	public HueLightBrightnessChangedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Philips Hue Light Brightness Change ");
		setInfo("kMN", Messages.getString("Hue.MenuItem_when_lights_change_brightness"));
		setInfo("kCI", 15);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kUsesER", true);
		setInfo("link_ref", "hue-when-lights-change-brightness");

		addData(KEY_BRIDGE, "");
		addData(KEY_SOURCE, "");
		// Type 1 lists lights; reloadSources also handles 2 (rooms) and 3 (zones).
		addData(KEY_SOURCE_TYPE, HueSource.SOURCE_TYPE_LIGHT);
		addData(KEY_SOURCE_ID, "");
	}

	// #endregion Constructors

	// #region Overridden Methods

	@Override
	public void doAction(LocalStates localStates) {
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		if (trigger instanceof EventRegistryTriggerMsg) {
			EventRegistryTriggerMsg triggerEvent = (EventRegistryTriggerMsg) trigger;
			if (triggerEvent.getId() == TYPE) {
				// The match ignores case and uses only the source id, so a trigger id "ABC"
				// matches a stored "abc"; the stored bridge and source type play no part.
				String id = (String)triggerEvent.getData("id");
				String listenerId = (String)getData(KEY_SOURCE_ID);
				
				// 1 = evaluated true, 2 = evaluated false
				if(id.equalsIgnoreCase(listenerId))
					return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START,Messages.getString("HueLightBrightnessChangedEvent.prefix"));
		
		ArrayList<String> bridges = new ArrayList<String>();
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges)
			bridges.add(bridge.getIp());

		String currentBridge = (String) getData(KEY_BRIDGE);
		// A blank stored bridge preselects the first IP without saving it.
		if ((currentBridge == null || currentBridge.isBlank()) && bridges.size() > 0)
			currentBridge = bridges.get(0);

		// Sources are read per bridge and per type, so changing either one rebuilds the source
		// list.
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridge, bridges, newValue -> {

			updateData(KEY_BRIDGE, (String) newValue);
			reloadSources();
		});

		int sourceType = (int) getData(KEY_SOURCE_TYPE);
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class,
				IntStringPair.getFromIntValue(sourceType, PhilipsHueApi.sourceTypes), PhilipsHueApi.sourceTypes,
				newValue -> {
					updateData(KEY_SOURCE_TYPE, ((IntStringPair) newValue).getKey());
					reloadSources();
				});

		String currentSourceId = (String) getData(KEY_SOURCE_ID);
		// The saved source is preselected by its id before the list has been populated.
		HueSource currentSource = PhilipsHueApi.getSourceFromId(currentSourceId);
		sourcesCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, currentSource,
				currentSources, newValue -> {
					HueSource selectedSource = (HueSource) newValue;
					if (selectedSource != null) {
						// A null selection is ignored; the stored id is the value evaluate
						// compares with the trigger's id.
						updateData(KEY_SOURCE, selectedSource.name);
						updateData(KEY_SOURCE_ID, selectedSource.id);
					}
				});

		// Called directly rather than queued; this call must stay after sourcesCombobox is
		// assigned, because reloadSources dereferences it.
		reloadSources();

		return container;
	}

	private void reloadSources() {
		String currentBridge = (String) getData(KEY_BRIDGE);
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);
		if (savedBridge == null)
			savedBridge = PhilipsHueApi.getFirstBridge();
		// With no bridge at all, the existing list is left as it is rather than cleared.
		if (savedBridge == null)
			return;

		// The list is cleared before refilling so old entries never mix in; a type other than 1 to
		// 3 leaves it empty.
		sourcesCombobox.getItems().clear();

		int sourceType = (int) getData(KEY_SOURCE_TYPE);

		switch (sourceType) {
		case HueSource.SOURCE_TYPE_LIGHT: {
			for (HueSource light : savedBridge.getLights())
				sourcesCombobox.getItems().add(light);
			break;
		}
		case HueSource.SOURCE_TYPE_ROOM: {
			for (HueSource room : savedBridge.getRooms())
				sourcesCombobox.getItems().add(room);
			break;
		}
		case HueSource.SOURCE_TYPE_ZONE: {
			for (HueSource zone : savedBridge.getZones())
				sourcesCombobox.getItems().add(zone);
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Returns the stored source id, or null when no value is stored under the key.
	 */
	public String getSourceId() {
		Object result = getData(KEY_SOURCE_ID);
		if(result!=null)
			return (String) result;
		return null;
	}
	// #endregion Overridden Methods
}
