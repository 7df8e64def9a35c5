/*
 * Controls a named OBS source's volume in percent from three kinds of input. A press runs
 * doAction, which sets the stored level. Connector and dial values set the level directly from
 * whatever number arrives. While the button is held, the stored value is instead added again and
 * again as a step until release. The source name is shared by all paths and by the connector ids.
 * Every layout method writes into the one container field and returns it once it exists.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSource;
import app.utils.Tools;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ObsSetSourceVolumeV2Action extends BaseAction {

    /**
     * Joined with the source name to form both the dial and slider connector ids, so a source
     * named "Mic" gives "obs_source_volume_Mic".
     */
    public static final String PREFIX_CONNECTOR = "obs_source_volume_";
    private static final long serialVersionUID = 1499492212372233450L;
    public final static String TYPE = "OBS_SET_SOURCE_VOLUME_V2_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN;
    private static final String KEY_VOLUME = "kV";
    private static final String KEY_SOURCE = "kS";

    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(6);
        IS_ALLOWED_IN.add(8);
    }

    public ObsSetSourceVolumeV2Action() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "OBS Set Source Volume");
        setInfo("kMN", Messages.getString("Action.obs_set_source_volume"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", true);
        setInfo("kISC", true);
        setInfo("kIKC", true);
        setInfo("orderNr", 28);
        setInfo("link_ref", "obs-set-volume-source");

        addData(KEY_SOURCE, "");
        // The volume is stored as an int and read back with an int cast everywhere. The range
        // values below give connectors a 0 to 100 scale with factor 1.0.
        addData(KEY_VOLUME, 100);
        updateData("kRangeScale", 1.0);
        updateData("kRangeStart", 0.0);
        updateData("kRangeEnd", 100.0);
    }

    @Override
    public void doAction(LocalStates localState) {
        String source = (String) getData(KEY_SOURCE);
        // The stored int is widened to double, so the default 100 is sent as 100.0.
        double volume = (int) getData(KEY_VOLUME);
        Obs.get().getSourceByName(source).setVolumeWithPercentage(volume);
    }

    @Override
    public void processConnectorValue(int value) {
        String source = (String) getData(KEY_SOURCE);
        Obs.get().getSourceByName(source).setVolumeWithPercentage(value);
    }

    @Override
    public void processConnectorValue(double value) {
        String source = (String) getData(KEY_SOURCE);
        Obs.get().getSourceByName(source).setVolumeWithPercentage(value);
    }

    @Override
    public void processDialValue(double value, int precision) {
        String source = (String) getData(KEY_SOURCE);
        Obs.get().getSourceByName(source).setVolumeWithPercentage(value);
    }

    @Override
    public String getDialConnectorId() {
        String source = (String) getData(KEY_SOURCE);
        return PREFIX_CONNECTOR + source;
    }

    @Override
    public String getSliderConnectorId() {
        String source = (String) getData(KEY_SOURCE);
        return PREFIX_CONNECTOR + source;
    }

    //Holding Down -----------------------------------------------------------------------------------------------------------------------------

    private AtomicBoolean isPressing = new AtomicBoolean(false);

    @Override
    public void doButtonUp() {
        // Clearing the flag first ends the loop in doButtonDown on its next check.
        isPressing.set(false);
        super.doButtonUp();
    }

    @Override
    public void doButtonDown() {
        String source = (String) getData(KEY_SOURCE);
        int value = (int) getData(KEY_VOLUME);
        isPressing.set(true);
        // Blocks the calling thread until doButtonUp clears the flag. For example, a step of 5
        // held for one second adds 5 about 20 times, once every 50 ms. The source name and step
        // are read once, before the loop starts.
        while (isPressing.get()) {
            Obs.get().getSourceByName(source).incVolumeWithPercentage(value);
            Tools.sleep(50L);
        }
        super.doButtonDown();
    }

    //Editor -----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);

        // Once a container exists, any of the four layout methods returns it as built.
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OBSActions.label_set_volume_of_source"), true);

        container.addSearchableList(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SOURCE), Obs.get().getSourcesStrings(), (newValue) -> {
            // A null selection is ignored, so the last chosen source stays.
            if(newValue != null) {
                updateData(KEY_SOURCE, (String) newValue);
            }
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("OBSActions.set_volume"), true);

        // The editor limits a fixed press level to 0 through 100.
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> {
            updateData(KEY_VOLUME, (int) newValue);
        });

        container.addLabel(InlineActionContainer.SECTION_END, "%", true);

        return container;
    }

    //Slider Connector Editor ------------------------------------------------------------------------------------------------------------------

    @Override
    public Pane getSliderConnectorLayout() {
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OBSActions.label_control_volume_of_source"));
        // These lists hold source objects, not names. The current source is looked up by its
        // stored name, and a choice is saved back as its name.
        container.addList(InlineActionContainer.SECTION_END, ObsSource.class, Obs.get().getSourceByName((String) getData(KEY_SOURCE)), Obs.get().getSources(), (newSource) -> {
            if(newSource != null) {
                updateData(KEY_SOURCE, ((ObsSource) newSource).getName());
            }
        });

        return container;
    }

    //Dial Connector Editor --------------------------------------------------------------------------------------------------------------------

    @Override
    public Pane getDialConnectorLayout() {
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OBSActions.label_control_volume_of_source"));
        container.addList(InlineActionContainer.SECTION_END, ObsSource.class, Obs.get().getSourceByName((String) getData(KEY_SOURCE)), Obs.get().getSources(), (newSource) -> {
            if(newSource != null) {
                updateData(KEY_SOURCE, ((ObsSource) newSource).getName());
            }
        });

        return container;
    }

    //Hold Editor ------------------------------------------------------------------------------------------------------------------------------

    @Override
    public Pane getHoldLayout() {
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OBSActions.label_set_volume_of_source"), false);
        container.addList(InlineActionContainer.SECTION_MIDDLE, ObsSource.class, Obs.get().getSourceByName((String) getData(KEY_SOURCE)), Obs.get().getSources(), (newSource) -> {
            if(newSource != null) {
                updateData(KEY_SOURCE, ((ObsSource) newSource).getName());
            }
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TouchObjectFrame.MenuItem_obs_increase_volume"), true);

        // The hold editor allows -20 to 20, so the same stored value can act as a per-tick step
        // that lowers or raises the volume. A value set here also becomes the level doAction sends
        // on a press.
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_VOLUME), -20, 20, 1, (newValue) -> {
            updateData(KEY_VOLUME, (int) newValue);
        });

        container.addLabel(InlineActionContainer.SECTION_END, "%", true);

        return container;
    }

}
