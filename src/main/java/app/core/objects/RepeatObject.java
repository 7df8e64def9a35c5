/*
 * Tracks a loop's progress in one of two modes: a countdown set by setAmount, or an index walk
 * over a list of file paths set by setList. On each pass the caller calls doNext, which moves the
 * counter on and says whether to continue. updateFileLocalStates then copies details of the file
 * at the current index into a LocalStates.
 */
package app.core.objects;

import app.core.states.LocalStatesManager;

import java.io.File;
import java.util.ArrayList;

/**
 * This is used as a state variable for tracking how many times to repeat an action,
 * or for iterating over a list of files.
 */
public class RepeatObject {
	
	private int amount = 0;
	private int startIndex = -1;
	private int total = 0;
	
	private ArrayList<String> list = null;
	
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
		// total keeps the starting count, because doNext uses up amount.
		this.total = amount;
	}
	public int getTotal(){ return total; }
	
	
	/**
	 * This will check if we can continue to repeat, and also advance the counter for us
	 * @return
	 */
	public boolean doNext() {
		// If we're in the mode to iterate over a list, do that
		if (list != null) {
			// In list mode amount serves as the index. For a three-item list starting at 0, doNext
			// returns true at 1, true at 2 and false at 3.
			amount++;
			if (amount >= list.size()) {
				return false;
			}
			return true;
		}
		
		// Continue normally with the rest of the action steps
		amount--;
		if (amount <= 0) {
			return false;
		}
		return true;
	}
	
	public int getStartIndex() {
		return startIndex;
	}
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	
	public void setList(ArrayList<String> stringList) {
		this.list = stringList;
	}
	public ArrayList<String> getList() {
		return this.list;
	}
	
	
	/**
	 * This will update the local states as they relate to the file we're iterating on
	 * @param localStates
	 */
	public void updateFileLocalStates(LocalStates localStates) {
		// The size check means nothing is published once the index has run past the end of the
		// list.
		if (list != null && list.size() > amount) {
			File f = new File(list.get(amount));
			localStates.add(LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILEPATH.code, f.getAbsolutePath());
			localStates.add(LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILENAME.code, f.getName());
			// Takes the text after the last dot, so "a.tar.gz" gives "gz". A name with no dot
			// gives lastIndexOf -1, and the whole name is returned.
			localStates.add(LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILE_EXTENSION.code, f.getName().substring(f.getName().lastIndexOf(".")+1));
			// File.length gives the size in bytes, or 0 when the file does not exist.
			localStates.add(LocalStatesManager.LOCAL_STATE_FILE_ITERATION_FILESIZE.code, (f.length()+""));
		}
	}	
}
