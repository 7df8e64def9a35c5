/*
 * Keeps one shared, ordered list of tutorial steps and shows them one at a time inside a StackPane
 * supplied by the caller. Steps are queued with addStep. Each showNextStep call clears the pane,
 * advances the index and adds a TutorialStepView for the new step. The call after the last step
 * ends the tutorial, which empties the list, resets the index and hides the pane until the next
 * step is shown. The pane from the first non-null call is remembered, so later calls, such as the
 * one from the view's button, may pass null.
 */
package app.onboarding.tutorials;

import app.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;

public class TutorialManager {

    /**
     * Flag polled by waitIfLoading; load sets it and clears it again within the same call.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    private static volatile TutorialManager instance;
    private ArrayList<TutorialStep> steps = new ArrayList<>();

    /**
     * -1 means no step is shown yet; showNextStep increments before reading, so the first step
     * shown is index 0.
     */
    private int currentStep = -1;
    private StackPane parent = null;

    private TutorialManager() {
    }

    /**
     * Creates the instance lazily behind a double-checked lock, and runs load only on a call that
     * found no instance.
     */
    public static TutorialManager get() {
        if (instance == null) {
            synchronized (TutorialManager.class) {
                if (instance == null) {
                    instance = new TutorialManager();
                }
            }

            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }
    
    public void load( ) {
        if (isLoading.compareAndSet(false, true)) {
            isLoading.set(false);
        }
    }

    public void waitIfLoading( ) {
        while (isLoading.get( )) {
            Tools.sleep(100);
        }
    }

    public void addStep(TutorialStep step) {
        this.steps.add(step);
    }

    /**
     * Throws IndexOutOfBoundsException while currentStep is -1 or past the end of the list, for
     * example before the first showNextStep.
     */
    public TutorialStep getCurrentStep() {
        return this.steps.get(currentStep);
    }

    public void incrementStep() {
        currentStep++;
    }
    public void resetSteps() {
        currentStep = -1;
    }

    public void showNextStep(StackPane parent) {
        if (this.parent == null && parent != null) {
            this.parent  = parent;
        }

        if (this.parent != null) {

            // With 3 steps, index -1, 0 and 1 each advance and show a step; at index 2 (equal to
            // size-1) the call ends the tutorial instead. With an empty list, -1 >= -1 ends it at
            // once.
            if (currentStep >= (steps.size()-1)) {
                endTutorials();
            } else {

                // Clearing before adding keeps only one step view in the pane at a time.
                this.parent.getChildren().clear();
                this.parent.setMouseTransparent(false);
                this.parent.setVisible(true);
                incrementStep();
                addCurrentStepView();

            }
        }

    }


    private void addCurrentStepView() {

        TutorialStep step = getCurrentStep();
        TutorialStepView view = new TutorialStepView(step);

        parent.getChildren().add(view);

        // A negative coordinate leaves the view at the StackPane's default alignment; otherwise
        // the location becomes a top-left offset through the margin, cast to int.
        if (step.getLocation().getX() > -1 && step.getLocation().getY() > -1) {
            StackPane.setAlignment(view, Pos.TOP_LEFT);
            StackPane.setMargin(view, new Insets((int)step.getLocation().getY(), 0, 0, (int)step.getLocation().getX()));
        }
    }


    /**
     * Also discards every step, so a new tutorial must add its steps again; the parent pane
     * reference is kept.
     */
    public void endTutorials() {
        steps.clear();
        currentStep = -1;

        if (parent != null) {
            parent.getChildren().clear();

            parent.setMouseTransparent(true);
            parent.setVisible(false);
            parent.setManaged(true);
        }
    }


}
