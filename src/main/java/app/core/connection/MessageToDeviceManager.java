/*
 * Holds a FIFO queue of strings waiting to go to the mobile device, behind one lazily created
 * shared instance. add appends, pop removes and returns the oldest or null when the queue is
 * empty, and hasMessages tells whether a pop would return anything.
 */
package app.core.connection;

import java.util.ArrayList;

public class MessageToDeviceManager {
		
    //This Manager is used for temporary messages to be send to the mobile device.
    private static volatile MessageToDeviceManager instance;
        
    private ArrayList<String> messages = new ArrayList<String>();
    
	private MessageToDeviceManager(){}

	/**
	 * Double-checked creation: only the first caller, inside the class lock, builds the instance.
	 */
	public static MessageToDeviceManager getInstance() {
        if (instance == null) {
            synchronized (MessageToDeviceManager.class) {
                if (instance == null) {
                	instance = new MessageToDeviceManager();
                }
            }
        }
        return instance;
    }
	
	public void add (String msgToSend) {
		messages.add(msgToSend);
	}
	
	public String pop () {
		if (messages.size() > 0) {
			return messages.remove(0);
		}
		return null;
	}

	public boolean hasMessages () {
		if (messages == null) { return false; }
		if (messages.size() > 0) {
			return true;
		}
		return false;
	}
}
