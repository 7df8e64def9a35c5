/*
 * Bare concrete action with no info entries; running it does nothing.
 */
package app.core.api.actions;

import app.core.objects.LocalStates;

public class EpicAction extends BaseAction {


    public EpicAction() {
        super();

    }


    public void doAction(LocalStates localStates) {

    }

}
