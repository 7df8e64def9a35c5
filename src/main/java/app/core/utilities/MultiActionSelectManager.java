/*
 * Keeps one process-wide selection of actions, a copied snapshot of it, and a separate list of
 * copied button JSON strings, for select, copy, paste, duplicate and delete in action lists. Each
 * selection stores a list position and the action's JSON. Paste and duplicate rebuild fresh
 * actions from that JSON through ActionFactory, filter them with Tools.isActionAllowed for the
 * target list variant and recreate images of ChangeButtonVisualsAction. Delete uses the stored
 * positions, so selections must still match the list they were made on. An index of -1 means
 * append, except in the three-argument flow paste.
 */
package app.core.utilities;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.enums.ActionListVariant;
import app.core.objects.SelectedAction;
import app.core.objects.TouchObject;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class MultiActionSelectManager {

	/**
	 * Entries count as equal when the position matches and the JSON matches ignoring case.
	 */
	private ArrayList<SelectedAction> selectedActions = new ArrayList<SelectedAction>();
	/**
	 * copyAllSelected fills this with the same SelectedAction objects, so changeSelected updates
	 * the entries of both lists.
	 */
	private ArrayList<SelectedAction> copiedActions = new ArrayList<SelectedAction>();

	/*Singleton design pattern*/
	private static volatile MultiActionSelectManager instance;
	  
	private MultiActionSelectManager() { }
	    
	public static MultiActionSelectManager getInstance() {
		    
		if (instance == null) {
			synchronized (MultiActionSelectManager.class) {
				if (instance == null) {
				    instance = new MultiActionSelectManager();
				}
			}
		}
		    
		return instance;
	}
	
	public void selectAll(int tabIndex, ArrayList<BaseAction> actions) {

		for (int i=0; i<actions.size(); i++) {
			// Entries already present with the same position and JSON are not added twice, so
			// repeated calls leave the selection unchanged.
			SelectedAction sa = new SelectedAction(i, actions.get(i).toJsonString());
			
			int foundIndex = -1;
			
			for (int j=0; j<selectedActions.size(); j++) {
        		if(selectedActions.get(j).getIndex()==sa.getIndex() && selectedActions.get(j).getActionJson().equalsIgnoreCase(sa.getActionJson())) {
        			foundIndex = i;
        			break;
        		}
        	}
                
			if(foundIndex==-1) {
				selectedActions.add(sa);
			}
		}

	}
	
	public void updateSelected(int index, BaseAction action, int tabIndex) {
		// Toggles: a matching entry is removed, otherwise the new one is added.
		switchSelected(selectedActions, new SelectedAction(index, action.toJsonString()));
	}
	
	private void switchSelected(ArrayList<SelectedAction> collection, SelectedAction newSelected) {
		
		int foundIndex = -1;
        for (int i=0; i<collection.size(); i++) {
        	if(collection.get(i).getIndex()==newSelected.getIndex() && collection.get(i).getActionJson().equalsIgnoreCase(newSelected.getActionJson())) {
        		foundIndex = i;
        		break;
        	}
        }
                
        if(foundIndex==-1) {
        	collection.add(newSelected);
        }else {
        	collection.remove(foundIndex);
        }
	}
	
	public void copyAllSelected() {
		copiedActions.clear();
		copiedActions.addAll(selectedActions);
	}
	
	public void deleteAllSelected(ArrayList<BaseAction> actions) {
		deleteSelected(actions, selectedActions);
	}
	
	public void deleteAllSelected(TouchObject currentTemporaryTouchObject, int tabIndex) {
        switch (tabIndex) {
	        case 0: 
	        	deleteSelected(currentTemporaryTouchObject.getActions(), selectedActions);
	        	break;
	        case 1:
	        	deleteSelected(currentTemporaryTouchObject.getEvents(), selectedActions);
	        	break;
	        default:
	        	break;
        }
	}
	
	private void deleteSelected(ArrayList<BaseAction> actions, ArrayList<SelectedAction> selected) {
	  
			// Removal by position needs higher positions first: with selections 1 and 3, removing
			// 3 then 1 hits both intended items, whereas removing 1 first would shift the old item
			// 3 to position 2.
			Collections.sort(selected, Collections.reverseOrder());
		
	        for (SelectedAction sel: selected) {
	        	System.out.println("Removing: " + sel.getIndex());
	        	actions.remove(sel.getIndex());
	        }
	    
	    // The selection is emptied afterwards, since its positions no longer describe the list.
	    clearSelected();
	}
	

	public void pasteInto(ArrayList<BaseAction> actions, int index) {

		if(index==-1) {
			// Pasting into a plain list always filters with FOR_BUTTON_PRESSED.
			actions.addAll(getActionsFrom(copiedActions, ActionListVariant.FOR_BUTTON_PRESSED));
		}else {
			actions.addAll(index, getActionsFrom(copiedActions, ActionListVariant.FOR_BUTTON_PRESSED));
		}
		
	}
	
	public void pasteInto(TouchObject currentTemporaryTouchObject, ActionListVariant listVariant, int index) {

		// Key 0 targets the actions list and key 1 the events list; any other key pastes nothing.
		switch (listVariant.getKey()) {
		case 0:
			if(index == -1) {
				currentTemporaryTouchObject.getActions().addAll(getActionsFrom(copiedActions, listVariant));
			}else {
				currentTemporaryTouchObject.getActions().addAll(index, getActionsFrom(copiedActions, listVariant));
			}
			break;
		case 1:
			if(index == -1) {
				currentTemporaryTouchObject.getEvents().addAll(getActionsFrom(copiedActions, listVariant));
			}else {
				currentTemporaryTouchObject.getEvents().addAll(index, getActionsFrom(copiedActions, listVariant));
			}
			break;
		}
	}
	
	public void pasteInto(ArrayList<BaseAction> flow, int index, ActionListVariant listVariant) {
		// Here -1 inserts at the start instead of appending.
		flow.addAll((index==-1?0:index), getActionsFrom(copiedActions, listVariant));
	}

	public void duplicateInto(SelectedAction actionToDuplicate, TouchObject currentTemporaryTouchObject, int tabIndex, int index) {

		BaseAction duplicate = ActionFactory.getActionFromJsonString(actionToDuplicate.getActionJson());

		// A single duplicate skips the isActionAllowed check but still gets its images recreated.
		if(duplicate instanceof ChangeButtonVisualsAction) { ((ChangeButtonVisualsAction)duplicate).recreateImages(); }
		
		switch (tabIndex) {
		case 0:
			if(index == -1) {
				currentTemporaryTouchObject.getActions().add(duplicate);
			}else {
				currentTemporaryTouchObject.getActions().add(index, duplicate);
			}
			break;
		case 1:
			if(index == -1) {
				currentTemporaryTouchObject.getEvents().add(duplicate);
			}else {
				currentTemporaryTouchObject.getEvents().add(index, duplicate);
			}
			break;
		}
	}
	
	public void duplicateSelected(TouchObject currentTemporaryTouchObject, ActionListVariant listVariant, int index) {

		switch (listVariant.getKey()) {
		case 0:
			if(index == -1) {
				currentTemporaryTouchObject.getActions().addAll(getActionsFrom(selectedActions, listVariant));
			}else {
				currentTemporaryTouchObject.getActions().addAll(index, getActionsFrom(selectedActions, listVariant));
			}
			break;
		case 1:
			if(index == -1) {
				currentTemporaryTouchObject.getEvents().addAll(getActionsFrom(selectedActions, listVariant));
			}else {
				currentTemporaryTouchObject.getEvents().addAll(index, getActionsFrom(selectedActions, listVariant));
			}
			break;
		}
	}
	
	public void duplicateSelected(ArrayList<BaseAction> flow, int index) {
		
		if(index==-1) {
			flow.addAll(getActionsFrom(selectedActions, ActionListVariant.FOR_BUTTON_PRESSED));
		}else {
			// Appending and inserting at an index both filter with
			// FOR_BUTTON_PRESSED.
			flow.addAll(index, getActionsFrom(selectedActions, ActionListVariant.FOR_BUTTON_PRESSED));
		}
		
	}
	
	public void duplicateInto(SelectedAction actionToDuplicate, ArrayList<BaseAction> flow, int index) {

		BaseAction duplicate = ActionFactory.getActionFromJsonString(actionToDuplicate.getActionJson());

		if(index==-1) {
			flow.add(duplicate);
		}else {
			flow.add(index, duplicate);
		}
	}
	
	
	private ArrayList<BaseAction> getActionsFrom(ArrayList<SelectedAction> collection, ActionListVariant listVariant) {
	
		ArrayList<BaseAction> result = new ArrayList<BaseAction>();
		    
			for (SelectedAction selection: collection) {
				// Each call builds new action objects, so pasting twice yields independent copies.
				BaseAction action = ActionFactory.getActionFromJsonString(selection.getActionJson());
				
				if(Tools.isActionAllowed(action, listVariant)) {
					if(action instanceof ChangeButtonVisualsAction) { ((ChangeButtonVisualsAction)action).recreateImages(); }
					result.add(action);
				}
			}
			
		return result;
	}
	
	
	public void clearSelected() {
				this.selectedActions.clear();
	}
	
	public void clearAll() {
		clearSelected();
		clearCopied();
	}
	
	public int getSelectedCount() {
		return this.selectedActions.size();
	}
	
	public int getCopiedCount() {
		return this.copiedActions.size();
	}
	
	public void changeSelected(int indexOfDraggingNode, int indexOfDropTarget) {
		
		for (SelectedAction sel: selectedActions) {
			// Only entries at the dragged position are moved to the drop position; other stored
			// positions are unchanged.
			if(sel.getIndex() == indexOfDraggingNode) {
				sel.setIndex(indexOfDropTarget);
			}
		}
		
	}
	
	/**
	 * Button JSON copies, kept apart from selectedActions and copiedActions; clearAll empties this
	 * list but leaves copiedActions as it is.
	 */
	private ArrayList<String> copies = new ArrayList<String>();
	
	public void addCopiedButton(String actionJson) {
		copies.add(actionJson);
	}
	
	/**
	 * Replaces any earlier copies with this one, whereas addCopiedButton adds to them.
	 */
	public void copy(String actionJson) {
		copies.clear();
		copies.add(actionJson);
	}
	
	public void clearCopied() {
		copies.clear();
	}
	
	/**
	 * Returns the live list, so changes made by callers affect the stored copies.
	 */
	public ArrayList<String> getCopies() {
		return copies;
	}
	
}
