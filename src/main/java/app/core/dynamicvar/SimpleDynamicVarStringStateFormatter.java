/*
 * Replaces a token in text with the current value of a named state. The value comes first from the
 * string state store. If the store answers with its "No state found..." marker, the value comes
 * from the state awareness manager's object instead. Any exception along the way makes the token
 * fall back to a default string.
 */
package app.core.dynamicvar;

import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.utils.StateStore;

public class SimpleDynamicVarStringStateFormatter implements DynamicVar.Formatter {

    private String stateId, token;
    /**
     * Used only when format throws; stays "-" unless the three-argument constructor is used.
     */
    private String defaultString = "-";

    public SimpleDynamicVarStringStateFormatter(String token, String stateId) {
        this.stateId = stateId;
        this.token = token;
    }

    public SimpleDynamicVarStringStateFormatter(String token, String stateId, String defaultString) {
        this.stateId = stateId;
        this.token = token;
        this.defaultString = defaultString;
    }

    @Override
    public String format(DynamicVar var, String text) {
        try{
            String state = StateStore.getInstance().getStringState(this.stateId);
            
            // A null state from the store throws here, and the outer catch then substitutes
            // defaultString.
            if(state.equalsIgnoreCase("No state found...")){
                StateAwareness<?> stateObject = StateAwarenessManager.getInstance().getStateById(this.stateId);
                
                if(stateObject == null){ // could not find object, so we return text as is to prevent data loss
                    return text;
                }

                // The casts are tried in the order String, Integer, Double, and a failed cast
                // falls through to the next one; for example, with token "{v}" and an Integer 5,
                // "Vol: {v}" becomes "Vol: 5".
                try{ // Try String
                    state = (String)stateObject.get();
                    return text.replace(token, state);
                }catch(Exception e){}

                try{ // Try Integer
                    state = ""+((Integer)stateObject.get()).intValue();
                    return text.replace(token, state);
                }catch(Exception e){}
                
                try{ // Try Double
                    state = ""+((Double)stateObject.get()).doubleValue();
                    return text.replace(token, state);
                }catch(Exception e){}
            }

            // If no cast matched, state still holds the not-found marker, so that marker text is
            // what replaces the token.
            return text.replace(token, state);
        }catch(Exception e){
            System.out.println("SimpleDynamicVarStringStateFormatter parsing error: "+e);
            return text.replace(token, defaultString);
        }
    }
    
}
