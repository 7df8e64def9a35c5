/*
 * Defines an action that tells Lightroom to zoom by a chosen step. The step is stored as an
 * integer id under the data key kV. The inline list built in getActionLayout writes that id, and
 * doAction reads it back, maps it to a text code and sends "ZIO|" plus that code through the
 * Lightroom connection. The id-to-label switch, the option list and the id-to-code switch are kept
 * separately, so ids 0 to 4 must mean the same step in all three.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomZoomInOrOutAction extends BaseAction {
	private static final long serialVersionUID = 1496522266472244450L;
	
	public static final String TYPE = "LR_ZOOM_IN_OUT_ACTION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	/**
	 * Data key for the selected zoom id. It defaults to 1 in the constructor, so a new action
	 * sends zoominsome until the user picks another option.
	 */
	private static final String KEY_VALUE = "kV";
	
	
	static {		
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}	
	
	public LightroomZoomInOrOutAction() {
		super();
		
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.menu_item_zoom_in_or_out")); //$NON-NLS-1$
		setInfo("kMN", Messages.getString("Lightroom.menu_item_zoom_in_or_out")); //$NON-NLS-1$
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		setInfo("link_ref", "lightroom-zoom-in-out");
		
		addData(KEY_VALUE, 1);
	}
	
	/**
	 * Rebuilds the list entry for the stored id so the dropdown can show the current choice. Any
	 * id other than 1 to 4, including 0, falls to the default and shows as id 0.
	 */
	private IntStringPair getPairFromId(int id) {
		switch(id) {
			case 1:
				return new IntStringPair(1, Messages.getString("Lightroom.zoom_option.zoom_in_some"));
			case 2:
				return new IntStringPair(2, Messages.getString("Lightroom.zoom_option.zoom_out_normal"));
			case 3:
				return new IntStringPair(3, Messages.getString("Lightroom.zoom_option.zoom_out_some"));
			case 4:
				return new IntStringPair(4, "100%");
			default:
				return new IntStringPair(0, Messages.getString("Lightroom.zoom_option.zoom_in_normal"));
		}
	}
	
	private ArrayList<IntStringPair> getOptions() {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("Lightroom.zoom_option.zoom_in_normal")));
		options.add(new IntStringPair(1, Messages.getString("Lightroom.zoom_option.zoom_in_some")));
		options.add(new IntStringPair(2, Messages.getString("Lightroom.zoom_option.zoom_out_normal")));
		options.add(new IntStringPair(3, Messages.getString("Lightroom.zoom_option.zoom_out_some")));
		options.add(new IntStringPair(4, "100%"));
		
		return options;
	}
	
	/**
	 * An id outside 0 to 4 yields an empty code, so the message sent would be just "ZIO|".
	 */
	private String getCodeFromId(int data) {
		switch(data) {
			case 1:
				return "zoominsome";
			case 2:
				return "zoomoutnormal";
			case 3:
				return "zoomoutsome";
			case 4:
				return "100";
			case 0:
				return "zoominnormal";
			default:
				return "";
		}
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		String code = getCodeFromId((int)getData(KEY_VALUE));
		Lightroom.get().sendMessage("ZIO|" + code);
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomZoomInOrOutAction.prefix_zoom_action"), true);
		// The callback stores only the pair's key, which is the id that getCodeFromId and
		// getPairFromId read back.
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int)getData(KEY_VALUE)), getOptions(), newValue -> {
            updateData(KEY_VALUE, ((IntStringPair)newValue).getKey());
        });
		
		return container;
	}
}
