/*
 * The callback for the add-value dialog: a successful add reloads the global values views, and a
 * cancel leaves the screen untouched.
 */
package app.section.values;

import app.section.values.model.Value;
import app.section.values.stages.AddCustomStateStage;

class ValuesScreenAddListener implements AddCustomStateStage.OnResultListener {
    final ValuesScreen valuesScreen;

    ValuesScreenAddListener(ValuesScreen screen) {
        super();
        valuesScreen = screen;
    }


    @Override
    public void onSuccess(Value state) {
        valuesScreen.reloadGlobalStatesViews();
    }

    @Override
    public void onCanceled() {

    }
}
