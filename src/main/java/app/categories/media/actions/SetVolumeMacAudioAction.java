/*
 * Sets the macOS default output volume. It inserts a level into a fixed command text and hands the
 * command to MacOs.addVolumeCommand. When the action runs, the level is the stored integer picked
 * in the editor. Slider connector values take a direct path and leave the stored data unchanged.
 * For example, the default of 30 yields "set volume without output muted output volume 30 --100%".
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

public class SetVolumeMacAudioAction extends BaseAction {
	private static final long serialVersionUID = 1497792276372233450L;

	public static final String TYPE = "SET_MAC_DEFAULT_VOLUME_ACTION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		// As with the mic action, 6 is included in this set, which the other media actions leave
		// out.
		IS_ALLOWED_IN.add(6);
	}
	
	private static final String KEY_VOLUME = "kV";
	
	public SetVolumeMacAudioAction() {
		super();
		setInfo("kActionType", SetVolumeMacAudioAction.TYPE);
		setInfo("kName", "Set Current MacOS Audio Volume");
		setInfo("kMN", Messages.getString("Action.media_set_volume_macos_default_audio"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 11);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("link_ref", "set_volume_output_macos");
		// The volume is held as an Integer, which the cast in doAction relies on. No state
		// replacement is applied to it.
		addData(KEY_VOLUME, 30);
	}

	@Override
	public void doAction(LocalStates localStates) {
		int volume = (int) getData(KEY_VOLUME);
		
		final String command = "set volume without output muted output volume " + volume + " --100%";
		MacOs.get().addVolumeCommand(command);
	}
	
	@Override
	public void processConnectorValue(int value) {
		// The connector value is inserted as given, with no clamping to 0 to 100 and no write to
		// KEY_VOLUME.
		final String command = "set volume without output muted output volume " + value + " --100%";
		MacOs.get().addVolumeCommand(command);
	}
	
	@Override
	public void processConnectorValue(double value) {
		// The cast drops the fraction, so 99.9 sends 99.
		final String command = "set volume without output muted output volume " + (int) value + " --100%";
		MacOs.get().addVolumeCommand(command);
	}
	
	@Override
	public String getSliderConnectorId() {
		// This connector id differs from the mic action's, so the two actions bind to separate
		// sliders.
		return "MAC_OS_VOLUME_CONNECTOR_ID";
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
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeMacAudioAction.prefix_set_macos_volume"), true);
		// The picker constrains edits to 0 to 100 in steps of 1. Values arriving from connectors
		// are not held to this range.
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_VOLUME), 0, 100, 1, newValue -> {
			updateData(KEY_VOLUME, newValue);
		});
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);
		return container;
	}
	
	@Override
	public Pane getSliderConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("SetVolumeMacAudioAction.prefix_control_macos_volume"), true);
		return container;
	}
}
