/*
 * Editor and matcher for an event tied to presses on a Hue controller button. getActionLayout lets
 * the user pick a bridge, one of its controllers, one of that controller's buttons and a press
 * kind. It stores the controller's v2 id, the button's control id and the key of the press kind.
 * reloadControllers and reloadButtonIndices keep the two dependent dropdowns in step, and evaluate
 * later compares incoming registry triggers against the stored values, while doAction does
 * nothing.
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
import app.integrations.hue.HueController;
import app.integrations.hue.HueControllerButton;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class HueButtonPressedEvent extends BaseAction {

	// #region Attributes

	public static String TYPE = "HUE_EVENT_BUTTON_ON_OFF";
	/**
	 * Filled once by the static block when the class loads, and shared by every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	private static final String KEY_BRIDGE = "kB";
	private static final String KEY_BUTTON_ID = "kBID";
	private static final String KEY_SOURCE = "kSOn";
	private static final String KEY_SOURCE_ID = "kSOi";
	private static final String KEY_STATE  = "ksta";
	private ArrayList<HueController> currentControllers = new ArrayList<>();
	private ComboBox<HueController> controllerCombobox = null;
	private ComboBox<HueControllerButton> buttonCombobox = null;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	// #endregion Attributes

	// #region Constructors

	public HueButtonPressedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Philips Hue Button is pressed");
		setInfo("kMN", Messages.getString("Hue.MenuItem_when_button_is_pressed"));
		setInfo("kCI", 15);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kUsesER", true);
		setInfo("link_ref", "hue-when-button-button-is-pressed");

		addData(KEY_BRIDGE, "");
		addData(KEY_SOURCE, "");
		addData(KEY_SOURCE_ID, "");
		// -1 stays stored until a button is picked; until then evaluate can only match a trigger
		// whose buttonIndex is -1.
		addData(KEY_BUTTON_ID, -1);
		// The default press kind 1 pairs with initial_press in evaluate.
		addData(KEY_STATE, 1);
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
				// All three listener values come from the dropdown choices, while the trigger
				// supplies the event name, deviceId and buttonIndex.
				int listenerPressType = (int)getData(KEY_STATE);
				String listenerControllerId = (String)getData(KEY_SOURCE_ID);
				int listenerIndex = (int)getData(KEY_BUTTON_ID);
				String eventName = (String)triggerEvent.getData("event");
				String deviceId = (String)triggerEvent.getData("deviceId");
				int buttonIndex = (int)triggerEvent.getData("buttonIndex");
				
				// 1 = evaluated true, 2 = evaluated false
				if(deviceId.equalsIgnoreCase(listenerControllerId) && buttonIndex == listenerIndex ) {
					// With stored kind 3 on the matching controller and button, a short_release
					// trigger returns 1, while initial_press on the same button falls through to
					// 2.
					if(listenerPressType == 1 && eventName.equalsIgnoreCase("initial_press") )return EVAL_TRIGGERED;
					if(listenerPressType == 2 && eventName.equalsIgnoreCase("repeat") )return EVAL_TRIGGERED;
					if(listenerPressType == 3 && eventName.equalsIgnoreCase("short_release") )return EVAL_TRIGGERED;
					if(listenerPressType == 4 && eventName.equalsIgnoreCase("long_release") )return EVAL_TRIGGERED;
					if(listenerPressType == 5 && eventName.equalsIgnoreCase("long_press") )return EVAL_TRIGGERED;
				}
			}
		}
		
		// A different trigger type, id, device, button or event name counts as not matched.
		return EVAL_NOT_TRIGGERED;
	}
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START,Messages.getString("HueButtonPressedEvent.prefix"));
		
		ArrayList<String> bridges = new ArrayList<String>();
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges)
			bridges.add(bridge.getIp());

		String currentBridgeName = (String) getData(KEY_BRIDGE);
		// A blank stored bridge preselects the first IP without saving it.
		if ((currentBridgeName == null || currentBridgeName.isBlank()) && bridges.size() > 0)
			currentBridgeName = bridges.get(0);

		PhilipsHueBridge currentBridge = PhilipsHueApi.getBridgeForIp(currentBridgeName);
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridgeName, bridges, newValue -> {

			updateData(KEY_BRIDGE, (String) newValue);
			reloadControllers();
		});

		String currentSourceId = (String) getData(KEY_SOURCE_ID);
		HueController currentController = null;
		// The saved controller is resolved only when the displayed bridge is known; otherwise
		// nothing is preselected.
		if(currentBridge != null)currentController = currentBridge.getControllerById(currentSourceId);
		
		controllerCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueController.class, currentController,
				currentControllers, newValue -> {
					HueController selectedSource = (HueController) newValue;
					if (selectedSource != null) {
						updateData(KEY_SOURCE, selectedSource.getName());
						// The v2 id is stored because evaluate compares it with the trigger's
						// deviceId; choosing a controller then refills the button list from that
						// controller.
						updateData(KEY_SOURCE_ID, selectedSource.getIdv2());
						reloadButtonIndices();
					}
				});

		HueControllerButton currentButton = null;
		// The saved button is found on the saved controller by its control id.
		if(currentController != null)currentButton = currentController.getButtonWithControlId((int)getData(KEY_BUTTON_ID));
		
		buttonCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueControllerButton.class, currentButton,
				new ArrayList<HueControllerButton>(),
				newValue -> {
					// The control id is the value evaluate compares with the trigger's
					// buttonIndex.
					if (newValue != null)
						updateData(KEY_BUTTON_ID, ((HueControllerButton) newValue).getControlId());
				});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE,Messages.getString("HueButtonPressedEvent.button_event"));
		
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_STATE), PhilipsHueApi.buttonEvents), PhilipsHueApi.buttonEvents,
				newvalue-> {updateData(KEY_STATE, ((IntStringPair)newvalue).getKey());});
		
		// Queued on the JavaFX thread: controllers load first, then buttons are read from
		// whichever controller is selected at that point.
		Platform.runLater(()-> {reloadControllers(); reloadButtonIndices();});

		return container;
	}

	private void reloadControllers() {
		String currentBridge = (String) getData(KEY_BRIDGE);
		PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);
		if (savedBridge == null)
			savedBridge = PhilipsHueApi.getFirstBridge();
		// With no bridge at all, the controller list is left untouched.
		if (savedBridge == null)
			return;

		controllerCombobox.getItems().clear();
		for (HueController controller : savedBridge.getControllers())
			controllerCombobox.getItems().add(controller);
	}
	private void reloadButtonIndices() {
		HueController current = controllerCombobox.getValue();
		// The list is cleared even when no controller is selected, so buttons from a previous
		// controller never remain.
		buttonCombobox.getItems().clear();
		if (current != null) {
			for (HueControllerButton button : current.getButtons())
				buttonCombobox.getItems().add(button);
		}
	}
	// #endregion Overridden Methods
}
