/*
 * Sets the macOS default input volume by handing a "set volume input volume N" command string to
 * MacOs.addVolumeCommand. The level comes from one of two places. When the action runs, it uses
 * the stored integer, which is chosen with a 0 to 100 picker. When a slider connector drives it,
 * the connector value is used directly and the stored data is neither read nor changed.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.os.macos.MacOs;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetMicVolumeMacAudioAction extends BaseAction {
	private static final long serialVersionUID = 1497792276372233450L;

	public static final String TYPE = "SET_MAC_DEFAULT_MIC_VOLUME_ACTION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		// This action and the output volume action include 6 in the set, which the other media
		// actions do not.
		IS_ALLOWED_IN.add(6);
	}
	
	private static final String KEY_VOLUME = "kV";
	
	public SetMicVolumeMacAudioAction() {
		super();
		setInfo("kActionType", SetMicVolumeMacAudioAction.TYPE);
		setInfo("kName", "Set Current MacOS Mic Volume");
		setInfo("kMN", Messages.getString("Action.media_set_mic_volume_macos_default_audio"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 11);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("link_ref", "set_volume_mic_macos");
		// The volume is stored as an Integer rather than a String, so doAction casts it straight
		// to int without any state replacement. With the default of 30, the command is "set volume
		// input volume 30".
		addData(KEY_VOLUME, 30);
	}

	@Override
	public void doAction(LocalStates localStates) {
		int volume = (int) getData(KEY_VOLUME);
		
		final String command = "set volume input volume " + volume;
		MacOs.get().addVolumeCommand(command);
	}
	
	@Override
	public void processConnectorValue(int value) {
		// Connector values go straight into the command, unclamped and without updating
		// KEY_VOLUME.
		final String command = "set volume input volume " + value;
		MacOs.get().addVolumeCommand(command);
	}
	
	@Override
	public void processConnectorValue(double value) {
		// The cast truncates, so a slider value of 42.8 sends 42.
		final String command = "set volume input volume " + (int) value;
		MacOs.get().addVolumeCommand(command);
	}
	
	@Override
	public String getSliderConnectorId() {
		// This fixed id links the action to its slider connector; the output volume action uses a
		// different one.
		return "MAC_OS_MIC_VOLUME_CONNECTOR_ID";
	}

	@Override
	public void doButtonDown() {
		// not used
	}

	@Override
	public void doButtonUp() {
		// not used
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeMacAudioAction.prefix_set_macos_mic_volume"), true);
		// The picker limits edits to 0 to 100 in steps of 1. That is the only range check this
		// action has.
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_VOLUME), 0, 100, 1, newValue -> {
			updateData(KEY_VOLUME, newValue);
		});
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);
		return container;
	}
	
	@Override
	public Pane getSliderConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("SetVolumeMacAudioAction.prefix_control_macos_mic_volume"), true);
		return container;
	}
}
