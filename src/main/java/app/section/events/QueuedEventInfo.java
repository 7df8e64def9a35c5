/*
 * Mutable holder pairing a GlobalEventModel with a LocalStates value; both come from the
 * constructor and can be replaced through setters, including with null.
 */
package app.section.events;

import app.core.objects.LocalStates;

public class QueuedEventInfo {
	private GlobalEventModel ref = null;
	private LocalStates states = null;

	public QueuedEventInfo(GlobalEventModel ref, LocalStates states) {
		this.ref = ref;
		this.states = states;
	}

	public GlobalEventModel getRef() {
		return ref;
	}

	public void setRef(GlobalEventModel ref) {
		this.ref = ref;
	}

	public LocalStates getStates() {
		return states;
	}

	public void setStates(LocalStates states) {
		this.states = states;
	}
}
