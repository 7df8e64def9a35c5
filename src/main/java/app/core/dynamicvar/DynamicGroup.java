/*
 * Builds a tree of named groups, each holding child groups and DynamicVar entries, and walks it
 * depth-first. Formatting, menu building and every lookup visit the child groups before the
 * group's own vars. As a result, a match found in a nested group wins over a direct one, and
 * nested formatters rewrite the text first. The getters and setters hand out and take the very
 * lists the group iterates, so callers and the group share them. The plugin owner name and id are
 * stored only as labels and play no part in any traversal.
 */
package app.core.dynamicvar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javafx.scene.control.Menu;

public class DynamicGroup {
	
	/**
	 * Child groups, searched recursively and always ahead of this group's own vars.
	 */
	private ArrayList<DynamicGroup> groups = new ArrayList<DynamicGroup>();
	private ArrayList<DynamicVar> vars = new ArrayList<DynamicVar>();
	private String name = "Unknown Group";
	private String pluginOwnerName = "";
	private String pluginOwnerId = "";
	
	public DynamicGroup(String name) {
		this.name = name;
	}
	
	/**
	 * The null check covers a list that was set to null through setDynamicVars; in that case the
	 * var is dropped silently.
	 */
	public void add(DynamicVar dynamicVar) {
		if (vars!=null) vars.add(dynamicVar);
	}
	
	public void add(DynamicGroup dynamicGroup) {
		if (groups!=null) groups.add(dynamicGroup);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPluginOwner() {
		return pluginOwnerName;
	}

	public void setPluginOwner(String pluginOwner) {
		this.pluginOwnerName = pluginOwner;
	}
	
	public String getPluginOwnerId() {
		return pluginOwnerId;
	}
	
	public void setPluginOwnerId(String id) {
		pluginOwnerId = id;
	}
	
	public ArrayList<DynamicVar> getDynamicVars() {
		return vars;
	}

	public void setDynamicVars(ArrayList<DynamicVar> dynamicVars) {
		this.vars = dynamicVars;
	}

	public ArrayList<DynamicGroup> getDynamicGroups() {
		return groups;
	}

	public void setDynamicGroups(ArrayList<DynamicGroup> dynamicGroups) {
		this.groups = dynamicGroups;
	}

	/**
	 * Compares names ignoring case, and checks direct children only; nested groups are not
	 * searched.
	 */
	public boolean hasGroupWithName(String groupName) {
		for (DynamicGroup group : groups) {
			if (group.getName().equalsIgnoreCase(groupName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removing through the iterator avoids the ConcurrentModificationException that a list removal
	 * inside a for-each would raise. The break means only the first case-insensitive match goes,
	 * so any duplicate names stay.
	 */
	public void removeGroup(String nameOfGroup) {
		Iterator<DynamicGroup> it = groups.iterator();
		while(it.hasNext()) {
			DynamicGroup dyngroup = it.next();
			if (dyngroup.getName().equalsIgnoreCase(nameOfGroup)) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * Each step gets the previous step's output: first every child group in turn, recursively,
	 * then each own var. With no groups or vars, the input comes back unchanged.
	 */
	public String format(String text) {
		String retVal = text;
		for (DynamicGroup group : groups) {
			retVal = group.format(retVal);
		}
		for (DynamicVar var : vars) {
			retVal = var.format(retVal);
		}
		return retVal;
	}

	/**
	 * Each child's submenu is attached only when the recursion put at least one item into it, so
	 * branches with no matching var vanish. The return value tells the caller whether parent now
	 * holds anything.
	 */
	public boolean addToMenu(Menu parent, DynamicVar.TagOptionListener listener, DynamicVarCriteria criteria) {
		for (DynamicGroup group : groups) {
			Menu subMenu = new Menu(group.getName());
			if (group.addToMenu(subMenu, listener, criteria)==true) {
				parent.getItems().add(subMenu);
			}
		}
		for (DynamicVar var : vars) {
			if (var.meetsCriteria(criteria)) {
				parent.getItems().add(var.getMenuItem(listener));
			}
		}
		// This counts items that were already in parent before the call, so a pre-filled parent
		// returns true even when nothing was added.
		if (parent.getItems().size()>0) {
			return true;
		}
		return false;
	}

	/**
	 * Return the DynamicVar with the code, null if it doesn't exists.
	 * @param dynamicVarCode
	 * @return DynamicVar or null if not found.
	 */
	public DynamicVar findDynamicVarByCode(String dynamicVarCode) {
		// A hit in any child group returns at once, ahead of this group's vars. Codes are compared
		// ignoring case through getCode, which may report a rewritten form of the stored code.
		DynamicVar result = null;
		
		for (DynamicGroup group : getDynamicGroups()) {
			result = group.findDynamicVarByCode(dynamicVarCode);
			if (result!=null) {
				return result;
			}
		}
		
		for (DynamicVar var : getDynamicVars()) {
			if (var.getCode().equalsIgnoreCase(dynamicVarCode)) {
				return var;
			}
		}
		
		return result;
	}

	/**
	 * Empties both lists in place, so anyone holding them from a getter sees them empty as well.
	 */
	public void clear() {
		groups.clear();
		vars.clear();		
	}

	public DynamicVar findDynamicVarById(String varId) {
		// Uses the same depth-first order as the code lookup, but matches on id ignoring case.
		DynamicVar result = null;
		
		for (DynamicGroup group : groups) {
			result = group.findDynamicVarById(varId);
			if (result!=null) {
				return result;
			}
		}
		
		for (DynamicVar var : getDynamicVars()) {
			if (var.getId().equalsIgnoreCase(varId)) {
				return var;
			}
		}
		
		return result;
	}
	
	/**
	 * Return the DynamicVar where the code starts and ends as expected, for example temperature numbers, Null if it doesn't exists.
	 * @param prefix
	 * @param postfix
	 * @return DynamicVar or null if not found.
	 */
	public DynamicVar findDynamicVarByCodePrefixAndPostfix(String prefix,String postfix) {
		// Unlike the code lookup, both tests are case-sensitive. For example, prefix "$a" with
		// postfix "}" matches a code "$abc}". The first hit in depth-first order wins.
		DynamicVar result = null;
		
		for (DynamicGroup group : getDynamicGroups()) {
			result = group.findDynamicVarByCodePrefixAndPostfix(prefix, postfix);
			if (result!=null) {
				return result;
			}
		}
		
		for (DynamicVar var : getDynamicVars()) {
			if (var.getCode().startsWith(prefix) && var.getCode().endsWith(postfix)) {
				return var;
			}
		}
		
		return result;
	}
	
	/**
	 * Sort a collection of items in a way that items with a name that matches a value in the priorityNames
	 * will be placed at the top. Any items other than that will be placed below. Each group/priority will
	 * be sorted alphabetically.
	 * @param priorityNames
	 */
	public void sortCollectionWithPriority(String ... priorityNames) {

		//These objects will be placed on top
		ArrayList<DynamicVar> priorityObjects = new ArrayList<DynamicVar>();
		
		//The rest will be placed in below sorted alphabetically.
		ArrayList<DynamicVar> otherObjects = new ArrayList<DynamicVar>();
		
		//Sort the 'objects' in the two groups as explained above.
		for (DynamicVar tmpVar : vars) {
			// Names must match exactly, including case. The break stops at the first matching
			// priority name, so each var lands in exactly one list.
			String name = tmpVar.getName();
			boolean isPriority = false;
			for (String priorityName : priorityNames) {
				if (name.equals(priorityName)) {
					priorityObjects.add(tmpVar);
					isPriority = true;
					break;
				}
			}
			if (!isPriority) {
				otherObjects.add(tmpVar);
			}
		}
		
		//Sort both lists alphabetically
		Collections.sort(priorityObjects, Comparator.comparing(DynamicVar::getName));
		// Collections.sort is stable, so vars with equal names keep their relative order. The
		// order of the priority names themselves plays no part.
		Collections.sort(otherObjects, Comparator.comparing(DynamicVar::getName));
		
		//Finally, clear the collection and add both lists.
		vars.clear();
		vars.addAll(priorityObjects);
		vars.addAll(otherObjects);
	}

	public boolean isNotEmpty() {
		// Counts direct children only, so a group holding only empty child groups still reports
		// itself as not empty.
		if (vars.size() + groups.size() > 0) {
			return true;
		}
		return false;
	}
}
