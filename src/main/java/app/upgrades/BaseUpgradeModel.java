/*
 * Holds a list of graphics upgrade options, one of which can be current, and builds the panel that
 * lets the user pick among the options for one section of the app. createSettingsVisuals fills a
 * combo box with the matching option names and adds a container that changeOption refills with the
 * chosen option's controls. Choosing a different option posts a save message for that option's
 * section. loadData and toJsonString carry the current option id and its setting values to and
 * from JSON, and updateVisuals pushes stored values back into every option's controls, while
 * subclasses supply the options, title and id.
 */
package app.upgrades;

import app.core.MainJavaFXApp;
import app.core.timeline.TimeLineManager;
import app.core.views.TouchButton;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.PubSub;

import java.util.ArrayList;

import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.json.JSONObject;

public abstract class BaseUpgradeModel {
    /**
     * Section codes compared by GraphicsUpgradeOption.isFor to decide which options a panel lists.
     */
    public static final int FOR_BUTTON = 1;
    public static final int FOR_PAGE = 2;
    public static final int FOR_PAGE_SWITCH = 3;
    public static final int FOR_FONT = 4;
    public static final int FOR_SLIDER = 5;
    public static final int FOR_MISC = 9;

    public abstract String getTitle();
    public abstract int getId();

    /**
     * Filled by subclasses; list order is the combo box order, and when names repeat changeOption
     * ends on the last match.
     */
    protected ArrayList<GraphicsUpgradeOption> options = new ArrayList<>();

    /**
     * Both are replaced on every createSettingsVisuals call, so changeOption and loadData always
     * act on the latest panel's controls.
     */
    private VBox settingsContainer = new VBox(5);
    private ComboBox<String> guType = new ComboBox<>();
    /**
     * Shared selection; null until picked, loaded or set, and again after clearSettings.
     */
    private GraphicsUpgradeOption currentOption = null;

    /**
     * Rebuilds the panel inside root from scratch; the previous combo box and container are
     * dropped, not reused.
     */
    public void createSettingsVisuals(VBox root, int forSection, Stage parentStage) {
        settingsContainer.getChildren().clear();
        root.getChildren().clear();

        guType = new ComboBox<>();
        guType.getStyleClass().add("StandardComboBox");
        guType.setPrefWidth(160);
        guType.setMaxWidth(160);
        guType.setMinWidth(160);

        for (GraphicsUpgradeOption option : options) {
            if(!option.isFor(forSection)) {
                continue;
            }
            guType.getItems().add(option.getName());
        }

        // Set before the listener below exists, so restoring the value here never triggers
        // changeOption.
        if (currentOption != null) {
            guType.setValue(currentOption.getName());
        } else {
            guType.setValue("");
        }

        // oldValue is null on the first pick, so the first selection always reaches changeOption;
        // re-picking the same name in another case is ignored.
        guType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue == null || !oldValue.equalsIgnoreCase(newValue)) {
                changeOption(newValue, parentStage);
            }
        });

        root.getChildren().add(guType);

        // Assigned before the call below so that changeOption renders into the container just
        // added to root.
        settingsContainer = new VBox(5);
        root.getChildren().add(settingsContainer);

        VBox.setMargin(guType, new Insets(0, 0, 0, 10));

        // Redraws the current option's controls; the name matches currentOption, so this is a soft
        // update that posts no save.
        if (currentOption != null) {
            changeOption(currentOption.getName(), parentStage);
        }
    }

    /**
     * softUpdate is true when the name equals the current option's ignoring case, so e.g.
     * re-showing the same option redraws its controls without posting a save message. Defaults are
     * filled in before getLayout so new controls never start from a null value.
     */
    private void changeOption(String optionName, Stage parentStage) {

        boolean softUpdate = false;
        if (currentOption != null && currentOption.getName().equalsIgnoreCase(optionName)) {
            softUpdate = true;
        }

        settingsContainer.getChildren().clear();

        for (GraphicsUpgradeOption option : options) {
            if(option.getName().equalsIgnoreCase(optionName)) {
                currentOption = option;
                option.preloadWithDefaults();
                settingsContainer.getChildren().add(option.getLayout(parentStage));
            }
        }

        if (!softUpdate && currentOption != null) {
            PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage(currentOption.getSection()));
        }
    }

    /**
     * Empty input returns at once, leaving the current option unchanged. Otherwise the option
     * whose id equals optionId becomes current, its name is shown and its stored values are copied
     * in; an unknown id selects nothing.
     */
    public void loadData(String jsonData) {
        if(jsonData.isEmpty()) {
            return;
        }

        JSONObject data = new JSONObject(jsonData);

        if (data.has("optionId")) {
            for (GraphicsUpgradeOption option : options) {
                if(option.getId() == data.getInt("optionId")) {
                    // Set before setValue, so if the panel's listener fires it sees the same name
                    // and only redraws; values from data arrive after that redraw and reach the
                    // controls through updateVisuals.
                    currentOption = option;
                    guType.setValue(option.getName());

                    if(data.has("data")) {
                        option.fromJson(data.getJSONObject("data"));
                    }
                }
            }
            return;
        }
    }

    /**
     * Writes e.g. {"optionId":3,"data":{"array":[...]}}, the shape loadData reads back; a current
     * option must be set.
     */
    public String toJsonString() {
        JSONObject result = new JSONObject();
        result.put("optionId", currentOption.getId());
        result.put("data", currentOption.toJson());
        return result.toString();
    }

    /**
     * Refreshes every option, not only the current one; each option skips settings whose controls
     * were never built.
     */
    public void updateVisuals() {
        for (GraphicsUpgradeOption option : options) {
            option.updateVisuals();
        }
    }

    /**
     * Checks if there are built in GU Model Options that should be shown in a certain section of the app
     *
     * @param forSection
     * @return
     */
    public boolean hasOptionsForApplicationSection(int forSection) {
        // Stops at the first match; an empty options list gives false.
        for(GraphicsUpgradeOption option : options) {
            if(option.isFor(forSection)) {
                return true;
            }
        }

        return false;
    }

    public GraphicsUpgradeOption getCurrentOption() {
        return currentOption;
    }

    public void setCurrentOption(GraphicsUpgradeOption currentOption) {
        this.currentOption = currentOption;
    }

    /**
     *
     * Clears all the stored settings for this GU Model.
     *
     */
    public void clearSettings() {
        // Only drops the selection; values already held in each option's settings stay as they
        // are.
        currentOption = null;
    }


    /**
     * Return new instance of the GU model
     *
     * @return
     */
    public BaseUpgradeModel newInstance() {
        return null;
    }

    /**
     * Convert the GU model to a string
     *
     * @return
     */
    public String toString() {
        // Gives e.g. "GU Model -> Id:4, option id: Not Set" when no option is current.
        String optionId = "Not Set";
        if (this.getCurrentOption() != null) {
            optionId = this.getCurrentOption().getId() + "";
        }

        return "GU Model -> Id:" + this.getId() + ", option id: " + optionId;
    }

    public UpgradeWarningInfo getUpgradeWarningInfo() {
        return new UpgradeWarningInfo(-1, -1, "Pro Upgrade Required","You can buy this Graphics Upgrade through the mobile app.",
                "/resources/promo_page_pro_upgrade.png", MainJavaFXApp.touchPortalUrl + "/faq.php?faqId=what-are-upgrades");
    }

    /**
     * Add timeline to manager
     *
     * @param background
     * @param timeline
     */
    protected static void addTimelineToManager(StackPane background, Timeline timeline) {
        // Only a background placed directly inside a TouchButton is registered; -1 on either grid
        // axis means the button has no slot, so the timeline is not added.
        if (background.getParent() instanceof TouchButton) {
            TouchButton parent = (TouchButton)background.getParent();

            int x = parent.getGridX();
            int y = parent.getGridY();

            if (x != -1 && y != -1) {
                TimeLineManager.getInstance().addButtonTimeline(x, y, timeline);
            }
        }
    }
}
