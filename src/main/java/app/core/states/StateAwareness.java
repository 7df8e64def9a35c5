/*
 * Holds one mutable state value together with its StateInfo, and reports whether an update
 * actually changed the value.
 */
package app.core.states;

public class StateAwareness<T> {
    
    private T state;
    private StateInfo info;

    public void set(T t) {
        state = t;
    }

    public T get() {
        return state;
    }

    public boolean isSame(T t) {
        // Strings are compared by content and everything else by reference, and two nulls count as
        // the same. For example, two separate Integer objects both holding 1000 count as
        // different, so update() stores the new one and returns true.
        if (state instanceof String && t instanceof String) {
            return ((String) state).equals((String) t);
        } else if (state == t) {
            return true;
        }

        return false;
    }

    /**
     * @return true if updated, false if state value is same as updateValue
     */
    public boolean update(T updateValue) {
        if (isSame(updateValue)) {
            return false;
        }
        state = updateValue;
        return true;
    }

    public void setStateInfo(StateInfo stateInfo) {
        this.info = stateInfo;
    }

    public StateInfo getStateInfo() {
        return info;
    }

}
