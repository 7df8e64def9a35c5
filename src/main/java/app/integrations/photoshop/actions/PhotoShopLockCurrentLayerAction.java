/*
 * Sets or clears the lock on the current Photoshop layer from one stored boolean. The constructor
 * seeds that boolean as false under KEY_SHOULD_LOCK_VALUE. getActionLayout shows it as a
 * Disable/Enable list and writes the choice back. doAction sends the lock script with that flag
 * under id 1007, then records "Locked" or "Not Locked" in the "ps_current_layer_lockedstate"
 * state.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopLockCurrentLayerAction extends BaseAction {

	private static final long serialVersionUID = 1491393266472244450L;
	public static final String TYPE = "PS_LOCK_CURRENT_LAYER";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
    /**
     * Data key for the lock flag; doAction and getActionLayout both cast its value to boolean, so
     * only booleans may be stored under it.
     */
    private static final String KEY_SHOULD_LOCK_VALUE = "kSB";
	
    public PhotoShopLockCurrentLayerAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Lock Layer");    	
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_lock_current_layer"));    	
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7); 
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);        
        setInfo("link_ref", "photoshop-set-lock");
        
        // Create placeholder data for settings
        addData(KEY_SHOULD_LOCK_VALUE, false);
    }
	
	
	@Override
	public void doAction(LocalStates localStates) {
		// Fetch value to assign
		boolean shouldBeLocked = (boolean)getData(KEY_SHOULD_LOCK_VALUE);
		
		// Now, add actual button press
		Photoshop.get().doAction(
				1007,
				PhotoshopScriptBank.getScriptLockCurrentLayer(shouldBeLocked));
		
		// Now assign state
		if (shouldBeLocked == true) {
			StateAwarenessManager.getInstance().updateState(
					"ps_current_layer_lockedstate", 
					"Locked");
		} else {
			StateAwarenessManager.getInstance().updateState(
					"ps_current_layer_lockedstate", 
					"Not Locked");
		}
	}
	
	@Override
	public HBox getActionLayout(int allowedWidth,
			int minActionHeight,
			int maxActionHeight,
			int actionHeight,
			int cornerRadius) {
		
		
		// Generate options
		ArrayList<IntStringPair> options = new ArrayList<>();
		// Keys 0 and 1 map to false and true: the change handler stores key == 1, and
		// getOptionType builds the pair back from the flag.
		options.add(new IntStringPair(0, Messages.getString("General_disable")));
		options.add(new IntStringPair(1, Messages.getString("General_enable")));
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addList(
				InlineActionContainer.SECTION_START, 
				IntStringPair.class, 
				getOptionType((boolean)getData(KEY_SHOULD_LOCK_VALUE)), 
				options, 
				newValue -> updateData(KEY_SHOULD_LOCK_VALUE, ((IntStringPair)newValue).getKey() == 1));
		
		// The postfix label goes in slot 3, after the list in slot 1.
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("PhotoShopLockCurrentLayerAction.postfix"), true);
		return container;
	}
	
	/**
	 * Rebuilds the list entry for the stored flag: true gives key 1 with the enable text, false
	 * gives key 0 with the disable text, matching the two options built in getActionLayout.
	 */
	private IntStringPair getOptionType(boolean toLoad) {
		if (toLoad==true) {
			return new IntStringPair(1, Messages.getString("General_enable"));
		} else {
			return new IntStringPair(0, Messages.getString("General_disable"));
		}
	}
	
}
